/*
 * Saves the audiobook position of a book to the web service from a background thread and notifies
 * an ISaveAudiobookPositionListener. The book is supplied through setBook before execute.
 * doInBackground calls RESTClient.saveAudiobookPosition, keeping the response or the exception in
 * fields, and onPostExecute picks saveSuccess or saveFailed from them.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.listeners.ISaveAudiobookPositionListener;

import org.springframework.http.ResponseEntity;

public class SaveAudiobookPositionTask extends AsyncTask<String, Integer, ResponseEntity<WSBaseResponse> > {
	@SuppressWarnings("unused")
	private static final String						TAG			= SaveAudiobookPositionTask.class.getName();
	/**
	 * Read by the background step, so setBook must run before execute.
	 */
	private Book book;
	private Exception								mException	= null;
	private ISaveAudiobookPositionListener			listener	= null;
	private ResponseEntity<WSBaseResponse>           result		= null;
	private Activity								act;

	public SaveAudiobookPositionTask(ISaveAudiobookPositionListener ll, Activity act) {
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
	protected ResponseEntity<WSBaseResponse> doInBackground(String... params) {
		ResponseEntity<WSBaseResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			result = rc.saveAudiobookPosition(book);
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}		
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSBaseResponse> result) { 
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else if (result != null && result.getStatusCode() != null) {
			Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
			// A non-200 status, say 503, is treated as a failed save: saveFailed gets a null
			// exception and the response.
			if (result.getStatusCode().value() != 200) {
				this.result = result;
				onError(null);
			} else {
				onResult(result);
			}
		} else {
			// A missing response or status code without an exception is reported through
			// saveSuccess, so the listener should not assume a body exists.
			onResult(result);
		}
	}

	protected void onResult(ResponseEntity<WSBaseResponse> result) {
		if (listener != null) {
			listener.saveSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.saveFailed(e, result);
		}
	}
}
