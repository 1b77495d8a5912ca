package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSSubscriptionInfoResponse;
import com.jalnolix.mondo.webservices.listeners.IGetSubscriptionInfoListener;

import java.util.HashSet;
import java.util.Set;

import org.springframework.http.ResponseEntity;

/**
 * AsyncTask used for GetSubscriptionInfo webservice calls
 * 
 *
 */
public class GetSubscriptionInfoTask extends AsyncTask<String, Integer, ResponseEntity<WSSubscriptionInfoResponse>> {

	private static final String TAG = GetSubscriptionInfoTask.class.getName();

	private Exception mException = null;

	/**
	 * A set, so adding the same listener twice registers it only once. The order of callbacks is
	 * not defined.
	 */
	private final Set<IGetSubscriptionInfoListener> listeners = new HashSet<IGetSubscriptionInfoListener>();

	private ResponseEntity<WSSubscriptionInfoResponse> result = null;	
	
	private Activity act = null;

	/**
	 * Constructor
	 */
	public GetSubscriptionInfoTask(Activity act) {
		this.act = act;
	}

	/**
	 * Add a listener
	 * @param listener an instance of an implementing IGetSubscriptionInfoListener
	 */
	public void addListener(IGetSubscriptionInfoListener listener) {	
		synchronized (this.listeners) {
			this.listeners.add(listener);
			Log.d(TAG, "added IGetSubscriptionInfoListener. size: " + this.listeners.size());
		}
	}

	/**
	 * Add a set of listeners
	 * @param listener a set of implementing IGetSubscriptionInfoListener instances
	 */
	public void addListener(Set<IGetSubscriptionInfoListener> listener) {	
		synchronized (this.listeners) {
			// A null set throws here, and the listeners already present are kept.
			this.listeners.addAll(listener);
			Log.d(TAG, "added IGetSubscriptionInfoListener. size: " + this.listeners.size());
		}
	}

	/**
	 * Remove a listener
	 * @param listener an instance of a previously implementing IGetSubscriptionInfoListener
	 */
	public void removeListener(IGetSubscriptionInfoListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
			Log.d(TAG, "removed IGetSubscriptionInfoListener. size: " + this.listeners.size());
		}
	}

	/**
	 * Remove all listeners
	 */
	public void removeAllListeners() {
		synchronized (this.listeners) {
			this.listeners.clear();
		}
	}

	/**
	 * Returns the backing set itself, not a copy. Its contents change as listeners are added or
	 * removed.
	 */
	public Set<IGetSubscriptionInfoListener> getListeners() {
		return this.listeners;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ResponseEntity<WSSubscriptionInfoResponse> doInBackground(String... params) {
		ResponseEntity<WSSubscriptionInfoResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			// Assigned on the background thread. onPostExecute overwrites it on both failure paths
			// before listeners read it.
			this.result = rc.getSubscriptionInfo();
			mException = null;
			entity = this.result;
		} catch (Exception e) {
			this.mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSSubscriptionInfoResponse> result) {
		// On exception the result argument is null, and this.result is cleared to match before the
		// listeners run.
		if (this.mException != null) {
			this.result = result;
			onError(mException);
		} else {
			if (result != null && result.getStatusCode() != null) {
				Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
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
	 * This will call the getSubscriptionInfoSuccess method of any registered listener
	 * @param result the unmarshaled result of the webservice call
	 */
	protected void onResult(ResponseEntity<WSSubscriptionInfoResponse> result) {
		synchronized (this.listeners) {
			// Iterating a copy lets a listener remove itself during its callback. The lock is
			// reentrant, so removeListener from the same thread does not block.
			Set<IGetSubscriptionInfoListener> tempLoopList = new HashSet<IGetSubscriptionInfoListener>(this.listeners);
			for (IGetSubscriptionInfoListener listener : tempLoopList) {
				listener.getSubscriptionInfoSuccess(result);
			}
		}		
	}

	/**
	 * Called on when webservice call fails.
	 * This will call the getSubscriptionInfoFailed method of any registered listener
	 * @param e the exception causing the error state, or null if an incorrect status is received
	 */
	protected void onError(Exception e) {
		synchronized (this.listeners) {
			// Every failure callback receives the response stored in this.result, which is null
			// when the call threw.
			Set<IGetSubscriptionInfoListener> tempLoopList = new HashSet<IGetSubscriptionInfoListener>(this.listeners);
			for (IGetSubscriptionInfoListener listener : tempLoopList) {
				listener.getSubscriptionInfoFailed(e, this.result);
			}
		}
	}
}
