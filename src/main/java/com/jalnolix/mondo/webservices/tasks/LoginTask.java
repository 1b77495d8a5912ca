/*
 * Sends a user name and password to the web service on a background thread and tells an
 * ILoginListener whether login worked. The credentials are set through setters before execute and
 * read by doInBackground, which passes them to RESTClient.login. onPostExecute then maps the
 * outcome to loginSuccess or loginFailed.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSLoginResponse;
import com.jalnolix.mondo.webservices.listeners.ILoginListener;

import org.springframework.http.ResponseEntity;

public class LoginTask extends AsyncTask<String, Integer, ResponseEntity<WSLoginResponse>> {
	private static final String	TAG			= LoginTask.class.getName();
	private Exception					mException	= null;
	private ILoginListener				listener	= null;
	private ResponseEntity<WSLoginResponse>		result		= null;
	private Activity					act			= null;
	/**
	 * Both credentials stay null until their setters run, and are passed to login as they are.
	 */
	private String                      userName    = null;
	private String                      password    = null;

	public LoginTask(ILoginListener ll, Activity activity) {
		this.listener = ll;
		this.act = activity;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	protected ResponseEntity<WSLoginResponse> doInBackground(String... params) {
		ResponseEntity<WSLoginResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			result = rc.login(userName, password);
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			// The exception is logged at debug level and kept for onPostExecute, which runs on the
			// UI thread after this method returns.
			Log.d(TAG, "webservice exception", e);
		}		
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSLoginResponse> result) { 
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else if (result != null && result.getStatusCode() != null) {
			Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
			// A 401, for example, lands here: loginFailed gets a null exception and the response,
			// so the listener can inspect the status.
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

	protected void onResult(ResponseEntity<WSLoginResponse> result) {
		if (listener != null) {
			listener.loginSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.loginFailed(e, result);
		}
	}
}
