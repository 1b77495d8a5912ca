package com.jalnolix.mondo.webservices.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSAddBookResponse;
import com.jalnolix.mondo.webservices.listeners.IAddBookListener;

import org.springframework.http.ResponseEntity;

/**
 * AsyncTask used for AddBook webservice calls
 * 
 *
 */
public class AddBookTask extends AsyncTask<String, Integer, ResponseEntity<WSAddBookResponse>> {

	private static final String TAG = AddBookTask.class.getName();

	private Exception mException = null;

	private IAddBookListener listener = null;

	private ResponseEntity<WSAddBookResponse> result = null;
	
	private String prodId;

	/**
	 * Constructor
	 * @param ll instance of an implementing IAddBookListener
	 * @param prodIdToRemove the prodId to add
	 */
	public AddBookTask(IAddBookListener ll, String prodIdToRemove) {
		// The id comes only from the constructor. Arguments passed to execute are ignored.
		listener = ll;
		prodId = prodIdToRemove;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ResponseEntity<WSAddBookResponse> doInBackground(String... params) {
		ResponseEntity<WSAddBookResponse> entity = null;
		try {
            // This client is built without an Activity, unlike in the other tasks.
            IRestApi rc = new RESTClient();
            result = rc.addBookToUserLibrary(prodId);
            mException = null;
			entity = result;
		} catch (Exception e) {
			this.mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		// This stays null whenever the call threw, so the failure listener then gets a null
		// result.
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSAddBookResponse> result) {
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else {
			// A null response, or one without a status code, skips the check and is reported as
			// success.
			if (result != null && result.getStatusCode() != null) {
				Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
				// Only exactly 200 counts as success. Any other code goes to the failure callback
				// with a null exception.
				if (result.getStatusCode().value() != 200) {
					this.result = result;
					onError(null);
					return;
				}
			}
			onResult(result);
		}
	}

	/**
	 * Called on successful webservice call.
	 * This will call the addBookSuccess method of any registered listener
	 * @param result the unmarshalled result of the webservice call
	 */
	protected void onResult(ResponseEntity<WSAddBookResponse> result) {
		if (listener != null) {
			listener.addBookSuccess(result);
		}
	}

	/**
	 * Called on when webservice call fails.
	 * This will call the addBookFailed method of any registered listener
	 * @param e the exception causing the error state, or null if an incorrect status is received
	 */
	protected void onError(Exception e) {
		if (listener != null) {
			listener.addBookFailed(e, result);
		}
	}
}
