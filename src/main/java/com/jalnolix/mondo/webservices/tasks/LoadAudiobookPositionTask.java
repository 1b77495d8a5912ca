/*
 * Loads the audiobook position for a book from the web service off the UI thread and reports the
 * outcome to an ILoadAudiobookPositionListener. The caller sets the book with setBook and then
 * calls execute. doInBackground asks a RESTClient built from the activity, and onPostExecute sorts
 * the response into loadSuccess or loadFailed. The exception and the response are kept in fields
 * so that the UI-thread callbacks can read what the background step produced.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSLoadAudiobookPositionResponse;
import com.jalnolix.mondo.webservices.listeners.ILoadAudiobookPositionListener;

import org.springframework.http.ResponseEntity;

public class LoadAudiobookPositionTask extends AsyncTask<String, Integer, ResponseEntity<WSLoadAudiobookPositionResponse> > {
	@SuppressWarnings("unused")
	private static final String						TAG			= LoadAudiobookPositionTask.class.getName();
	private Book									book		= null;
	private Exception								mException	= null;
	private ILoadAudiobookPositionListener			listener	= null;
	/**
	 * Response handed to loadFailed; onPostExecute writes it just before calling onError.
	 */
	private ResponseEntity<WSLoadAudiobookPositionResponse>	result		= null;
	private Activity								act			= null;

	public LoadAudiobookPositionTask(ILoadAudiobookPositionListener ll, Activity act) {
		this.listener = ll;
		this.act = act;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	@Override
	protected ResponseEntity<WSLoadAudiobookPositionResponse> doInBackground(String... params) {
		ResponseEntity<WSLoadAudiobookPositionResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			// The request takes the book from the field, so setBook must run before execute.
			result = rc.loadAudiobookPosition(book);
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}		
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSLoadAudiobookPositionResponse> result) { 
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else if (result != null && result.getStatusCode() != null) {
			Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
			// Only exactly 200 counts as success: a 204, for example, goes to loadFailed with a
			// null exception and the response attached.
			if (result.getStatusCode().value() != 200) {
				this.result = result;
				onError(null);
			} else {
				onResult(result);
			}
		} else {
			onResult(result);
		}
	}

	protected void onResult(ResponseEntity<WSLoadAudiobookPositionResponse> result) {
		if (listener != null) {
			listener.loadSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.loadFailed(e, result);
		}
	}
}
