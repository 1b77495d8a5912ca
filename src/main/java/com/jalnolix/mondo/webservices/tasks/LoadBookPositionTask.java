/*
 * Loads a book position from the web service on a background thread and delivers it to an
 * ILoadBookPositionListener on the UI thread. setBook supplies the input before execute.
 * doInBackground stores either the response or the thrown exception in fields, and onPostExecute
 * picks loadBookSuccess or loadBookFailed from those.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSLoadBookPositionResponse;
import com.jalnolix.mondo.webservices.listeners.ILoadBookPositionListener;

import org.springframework.http.ResponseEntity;

public class LoadBookPositionTask extends AsyncTask<String, Integer, ResponseEntity<WSLoadBookPositionResponse> > {
	@SuppressWarnings("unused")
	private static final String						TAG			= LoadBookPositionTask.class.getName();
	private Book									book		= null;
	private Exception								mException	= null;
	private ILoadBookPositionListener				listener	= null;
	private ResponseEntity<WSLoadBookPositionResponse>	result		= null;
	private Activity								act			= null;

	public LoadBookPositionTask(ILoadBookPositionListener ll, Activity act) {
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
	protected ResponseEntity<WSLoadBookPositionResponse> doInBackground(String... params) {
		ResponseEntity<WSLoadBookPositionResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			result = rc.loadBookPosition(book);
			// Clearing the exception marks this run as succeeded, which onPostExecute checks
			// first.
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}		
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSLoadBookPositionResponse> result) { 
		if (mException != null) {
			// After an exception the background step returned null, so the failure callback
			// receives a null response alongside the exception.
			this.result = result;
			onError(mException);
		} else if (result != null && result.getStatusCode() != null) {
			Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
			if (result.getStatusCode().value() != 200) {
				this.result = result;
				onError(null);
			} else {
				onResult(result);
			}
		} else {
			// A null response with no exception, or one without a status code, is still passed to
			// loadBookSuccess, so the listener must accept a null entity.
			onResult(result);
		}
	}

	protected void onResult(ResponseEntity<WSLoadBookPositionResponse> result) {
		if (listener != null) {
			listener.loadBookSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.loadBookFailed(e, result);
		}
	}
}
