package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSGetPurchasedStreamUrlResponse;
import com.jalnolix.mondo.webservices.listeners.IGetStreamUrlListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * AsyncTask used for purchased stream url webservice calls
 * 
 *
 */
public class GetPurchasedStreamUrlTask extends AsyncTask<String, Integer, ResponseEntity<WSGetPurchasedStreamUrlResponse>> {

	private static final String TAG = GetPurchasedStreamUrlTask.class.getName();

	private Book book = null;

	private Exception mException = null;

	private IGetStreamUrlListener listener = null;

	private ResponseEntity<WSGetPurchasedStreamUrlResponse> result = null;
	
	private Activity act = null;

	/**
	 * Constructor
	 * @param ll instance of an implementing IGetStreamUrlListener
	 */
	public GetPurchasedStreamUrlTask(IGetStreamUrlListener ll, Activity act) {
		this.listener = ll;
		this.act = act;
	}

	/**
	 * Gets the book instance associated with this webservice call
	 * @return the book
	 */
	public Book getBook() {
		return book;
	}

	/**
	 * Sets the book instance associated with this webservice call
	 * @param book
	 */
	public void setBook(Book book) {
		// Must be set before execute. doInBackground reads it, and a null book ends in the failure
		// callback.
		this.book = book;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ResponseEntity<WSGetPurchasedStreamUrlResponse> doInBackground(String... params) {
		ResponseEntity<WSGetPurchasedStreamUrlResponse> entity = null;
		try {
			List<String> wantedFormats = new ArrayList<String>();
			IRestApi rc = new RESTClient(act);
			// This log line already dereferences the book, so a null book fails here before any
			// request is made.
			Log.d(TAG, "book library status " + this.book.getLibraryStatus());
			// The same two stream formats are requested for every book, whatever its library
			// status.
			wantedFormats.add("TSStream");
			wantedFormats.add("HttpStream");
			result = rc.getPurchaseStreamUrlForBook(this.book.getEAN(), wantedFormats);
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSGetPurchasedStreamUrlResponse> result) {
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else {
			if (result != null && result.getStatusCode() != null) {
				Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
				// Only status 200 counts as success. Other codes call the failure callback with a
				// null exception.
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
	 * This will call the getPurchasedStreamUrlSuccess method of any registered listener
	 * @param result the unmarshalled result of the webservice call
	 */
	protected void onResult(ResponseEntity<WSGetPurchasedStreamUrlResponse> result) {
		if (listener != null) {
			// Unlike the download task, the book is not passed to the listener.
			listener.getPurchasedStreamUrlSuccess(result);
		}
	}

	/**
	 * Called on when webservice call fails.
	 * This will call the getPurchasedStreamUrlFailed method of any registered listener
	 * @param e the exception causing the error state, or null if an incorrect status is received
	 */
	protected void onError(Exception e) {
		if (listener != null) {
			listener.getPurchasedStreamUrlFailed(e, result);
		}
	}
}
