/*
 * Calls notifyLocale on the web service in the background and reports the result to an
 * INotifyLocaleListener. It needs no input besides the activity. doInBackground records the
 * response or the exception, and onPostExecute decides between notifyLocaleSuccess and
 * notifyLocaleFailed.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.listeners.INotifyLocaleListener;

import org.springframework.http.ResponseEntity;

public class NotifyLocaleTask extends
		AsyncTask<String, Integer, ResponseEntity<WSBaseResponse>> {
	private static final String TAG = NotifyLocaleTask.class.getName();
	private Exception mException = null;
	private INotifyLocaleListener listener = null;
	/**
	 * Carries the response into notifyLocaleFailed; onPostExecute writes it before each failure
	 * call.
	 */
	private ResponseEntity<WSBaseResponse> mresult = null;
	private Activity act;

	public NotifyLocaleTask(INotifyLocaleListener ll, Activity act) {
		this.listener = ll;
		this.act = act;
	}

	@Override
	protected ResponseEntity<WSBaseResponse> doInBackground(String... params) {
		ResponseEntity<WSBaseResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			mresult = rc.notifyLocale();
			mException = null;
			entity = mresult;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSBaseResponse> result) {
		if (mException != null) {
			this.mresult = result;
			onError(mException);
		} else if (result != null && result.getStatusCode() != null) {
			Log.d(TAG, "webservice call statuscode: "
					+ result.getStatusCode().value());
			// Only 200 is success; any other code, for instance 500, calls notifyLocaleFailed with
			// a null exception.
			if (result.getStatusCode().value() != 200) {
				this.mresult = result;
				onError(null);
			} else {
				onResult(result);
			}
		} else {
			onResult(result);
		}
	}

	protected void onResult(ResponseEntity<WSBaseResponse> result) {
		if (listener != null) {
			// Also reached with a null entity when the call returned nothing without throwing.
			listener.notifyLocaleSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.notifyLocaleFailed(e, mresult);
		}
	}
}
