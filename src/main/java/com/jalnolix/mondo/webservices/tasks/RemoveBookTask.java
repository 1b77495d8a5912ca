/*
 * Asks the web service to remove a book from the user library and reports back to an
 * IRemoveBookListener. The book is fixed at construction. doInBackground calls
 * RESTClient.removeBookFromUserLibrary and attaches the book to the response body. onPostExecute
 * sends the outcome to removeBookSuccess or removeBookFailed.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSRemoveBookResponse;
import com.jalnolix.mondo.webservices.listeners.IRemoveBookListener;

import org.springframework.http.ResponseEntity;

public class RemoveBookTask extends AsyncTask<String, Integer, ResponseEntity<WSRemoveBookResponse>> {
	@SuppressWarnings("unused")
	private static final String					TAG			= RemoveBookTask.class.getName();
	private Exception							mException	= null;
	private IRemoveBookListener					listener	= null;
	private ResponseEntity<WSRemoveBookResponse>	result		= null;
	private Book								book		= null;

	public RemoveBookTask(IRemoveBookListener ll, Book bookToRemove) {
		this.listener = ll;
		book = bookToRemove;
	}

	@Override
	protected ResponseEntity<WSRemoveBookResponse> doInBackground(String... params) {
		ResponseEntity<WSRemoveBookResponse> result = null;
		try {
			// No activity is held, so the client is built without one.
			IRestApi rc = new RESTClient();
			this.result = rc.removeBookFromUserLibrary(book);
			// Attaching the removed book to the body lets the listener tell which book the
			// response refers to. The check skips this when the call returned no response or no
			// body.
			if(this.result != null && this.result.getBody() !=null) { 
				this.result.getBody().setDeletedBook(book);
			}
			mException = null;
			result = this.result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}		
		// Returns the local copy, which stays null when the call threw.
		return result;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSRemoveBookResponse> result) { 
		if (mException != null) {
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
			onResult(result);
		}
	}

	protected void onResult(ResponseEntity<WSRemoveBookResponse> result) {
		if (listener != null) {
			listener.removeBookSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.removeBookFailed(e, result);
		}
	}
}
