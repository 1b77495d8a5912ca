/*
 * Requests the bookmark of a book from the web service in the background and reports to an
 * ILoadBookmarkListener. The book comes from setBook. doInBackground calls RESTClient.loadBookmark
 * and records any exception. onPostExecute, running on the UI thread after it, chooses
 * loadBookmarkSuccess for a 200 response and loadBookmarkFailed otherwise.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSLoadBookmarkResponse;
import com.jalnolix.mondo.webservices.listeners.ILoadBookmarkListener;

import org.springframework.http.ResponseEntity;

public class LoadBookmarkTask extends AsyncTask<String, Integer, ResponseEntity<WSLoadBookmarkResponse> > {
	@SuppressWarnings("unused")
	private static final String						TAG			= LoadBookmarkTask.class.getName();
	private Book book = null;
	private Exception								mException	= null;
	private ILoadBookmarkListener					listener	= null;
	private ResponseEntity<WSLoadBookmarkResponse>	result		= null;
	private Activity								act			= null;

	public LoadBookmarkTask(ILoadBookmarkListener ll, Activity act) {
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
	protected ResponseEntity<WSLoadBookmarkResponse> doInBackground(String... params) {
		ResponseEntity<WSLoadBookmarkResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			result = rc.loadBookmark(book);
			mException = null;
			entity = result;
		} catch (Exception e) {
			// Any exception from building the client or making the call is caught here and
			// replayed as loadBookmarkFailed instead of escaping the worker thread.
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}		
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSLoadBookmarkResponse> result) { 
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else if (result != null && result.getStatusCode() != null) {
			Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
			if (result.getStatusCode().value() != 200) {
				// The field must be set before onError, because onError reads the field rather
				// than taking the response as an argument.
				this.result = result;
				onError(null);
			} else {
				onResult(result);
			}
		} else {
			onResult(result);
		}
	}

	protected void onResult(ResponseEntity<WSLoadBookmarkResponse> result) {
		if (listener != null) {
			// Called with the response that onPostExecute received, which may be null.
			listener.loadBookmarkSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.loadBookmarkFailed(e, result);
		}
	}
}
