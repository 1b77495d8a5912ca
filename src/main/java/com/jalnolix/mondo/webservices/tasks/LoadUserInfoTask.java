/*
 * Retrieves user information from the web service in the background and reports it to an
 * ILoadUserInfoListener. It needs no input beyond the listener and the activity. doInBackground
 * calls RESTClient.loadUserInfo, keeping the response or the exception in fields, and
 * onPostExecute turns them into loadUserInfoSuccess or loadUserInfoFailed.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSUserInfoResponse;
import com.jalnolix.mondo.webservices.listeners.ILoadUserInfoListener;

import org.springframework.http.ResponseEntity;

public class LoadUserInfoTask extends AsyncTask<String, Integer, ResponseEntity<WSUserInfoResponse>> {
	@SuppressWarnings("unused")
	private static final String	TAG			= LoadUserInfoTask.class.getName();
	
	private Exception					mException	= null;
	private ILoadUserInfoListener		listener	= null;
	private ResponseEntity<WSUserInfoResponse>	result		= null;
	/**
	 * Handed to RESTClient on each run of the background step.
	 */
	private Activity					callingActivity = null;

	public LoadUserInfoTask(ILoadUserInfoListener ll, Activity act) {
		this.listener = ll;
		this.callingActivity = act;
	}

	@Override
	protected ResponseEntity<WSUserInfoResponse> doInBackground(String... params) {
		ResponseEntity<WSUserInfoResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(callingActivity);
			result = rc.loadUserInfo();
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}		
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSUserInfoResponse> result) { 
		if (mException != null) {
			this.result = result;
			// An exception takes precedence over any status check: the callback gets the exception
			// and the null response the background step returned.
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

	protected void onResult(ResponseEntity<WSUserInfoResponse> result) {
		if (listener != null) {
			// Receives either a 200 response or, when nothing was thrown but the response or its
			// status code is missing, that response as it is.
			listener.loadUserInfoSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.loadUserInfoFailed(e, result);
		}
	}
}
