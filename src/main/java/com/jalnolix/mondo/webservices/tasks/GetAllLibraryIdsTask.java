package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSAllLibraryIdsResponse;
import com.jalnolix.mondo.webservices.listeners.IGetAllLibraryIdsListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * AsyncTask used for GetAllLibraryIds webservice calls
 * 
 * 
 */
public class GetAllLibraryIdsTask extends AsyncTask<String, Integer, ResponseEntity<WSAllLibraryIdsResponse>> {

	private static final String TAG = GetAllLibraryIdsTask.class.getName();

	private Exception mException = null;

	private IGetAllLibraryIdsListener listener = null;

	private ResponseEntity<WSAllLibraryIdsResponse> result = null;
	
	/**
	 * Defaults to an empty list. The setter keeps the caller's list itself, so edits made before
	 * the call runs reach the request.
	 */
	private List<String> wantedFormats = new ArrayList<String>();
	
	private Activity act = null;

	/**
	 * Constructor
	 */
	public GetAllLibraryIdsTask(Activity act) {
		this.act = act;
	}

	/**
	 * Sets the GetAllLibraryIdsTask listener
	 * @param ll an instance of an implementing IGetAllLibraryIdsListener
	 */
	public void setGetAllLibraryIdsTaskListener(IGetAllLibraryIdsListener ll) {
		this.listener = ll;
	}

	/**
	 * Removes the GetAllLibraryIdsTask listener
	 */
	public void removeGetAllLibraryIdsTaskListener() {
		// With no listener, the outcome of a running call is dropped silently.
		this.listener = null;
	}
	
	/**
	 * Sets the list of wanted format titles
	 * 
	 * @param wantedFormats list of format titles
	 */
	public void setWantedFormats(List<String> wantedFormats) {
		this.wantedFormats = wantedFormats;
	}
	
	/**
	 * Returns the list of wanted format titles
	 * 
	 * @return List of format titles
	 */
	public List<String> getWantedFormats() {
		return wantedFormats;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ResponseEntity<WSAllLibraryIdsResponse> doInBackground(String... params) {
		ResponseEntity<WSAllLibraryIdsResponse> entity = null;
		try {
			// Inputs come from fields set before execute. Arguments passed to execute are ignored.
			IRestApi rc = new RESTClient(act);
			result = rc.getAllLibraryIds(wantedFormats);
			mException = null;
			entity = result;
		} catch (Exception e) {
			this.mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSAllLibraryIdsResponse> result) {
		// On exception the result argument is null, since entity is only assigned after the call
		// returns.
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else {
			// A null response, or one without a status code, falls through to the success
			// callback.
			if (result != null && result.getStatusCode() != null) {
				Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
				// Any status other than 200, including other 2xx codes, is a failure. The response
				// is kept so the listener can inspect it.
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
	 * Called on successful webservice call. This will call the
	 * getAllLibraryIdsSuccess method of any registered listener
	 * 
	 * @param result
	 *            the unmarshalled result of the webservice call
	 */
	protected void onResult(ResponseEntity<WSAllLibraryIdsResponse> result) {
		if (this.listener != null) {
			this.listener.getAllLibraryIdsSuccess(result);
		}
	}

	/**
	 * Called on when webservice call fails. This will call the
	 * getAllLibraryIdsFailed method of any registered listener
	 * 
	 * @param e
	 *            the exception causing the error state, or null if an incorrect
	 *            status is received
	 */
	protected void onError(Exception e) {
		if (this.listener != null) {
			this.listener.getAllLibraryIdsFailed(e, result);
		}
	}
}
