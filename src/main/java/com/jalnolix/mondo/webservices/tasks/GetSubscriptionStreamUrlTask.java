package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSGetSubscriptionStreamUrlResponse;
import com.jalnolix.mondo.webservices.listeners.IGetStreamUrlListener;

import java.util.Arrays;

import org.springframework.http.ResponseEntity;

/**
 * AsyncTask used for subscription stream url webservice calls, beside GetPurchasedStreamUrlTask:
 * the same stream formats, its answer handed to the subscription callbacks of the listener.
 */
public class GetSubscriptionStreamUrlTask extends AsyncTask<String, Integer, ResponseEntity<WSGetSubscriptionStreamUrlResponse>> {

	private static final String TAG = GetSubscriptionStreamUrlTask.class.getName();

	private Book book = null;

	private Exception mException = null;

	private IGetStreamUrlListener listener = null;

	private Activity act = null;

	public GetSubscriptionStreamUrlTask(IGetStreamUrlListener ll, Activity act) {
		this.listener = ll;
		this.act = act;
	}

	/** Must be set before execute. */
	public void setBook(Book book) {
		this.book = book;
	}

	@Override
	protected ResponseEntity<WSGetSubscriptionStreamUrlResponse> doInBackground(String... params) {
		try {
			return new RESTClient(act).getSubscriptionStreamUrlForBook(book.getEAN(), Arrays.asList("TSStream", "HttpStream"));
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
			return null;
		}
	}

	/** Only status 200 counts as success; other codes call the failure callback with a null exception. */
	@Override
	protected void onPostExecute(ResponseEntity<WSGetSubscriptionStreamUrlResponse> result) {
		if (mException != null || (result != null && result.getStatusCode() != null && result.getStatusCode().value() != 200)) {
			listener.getSubscriptionStreamUrlFailed(mException, result);
		} else {
			listener.getSubscriptionStreamUrlSuccess(result);
		}
	}
}
