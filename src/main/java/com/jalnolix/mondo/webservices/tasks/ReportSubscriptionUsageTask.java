/*
 * Uploads a list of sessions to the web service in the background and tells an
 * IReportSubscriptionUsageListener whether the report was accepted. The caller sets the sessions
 * with setSessionList before execute. doInBackground passes them to
 * RESTClient.reportSubscriptionUsage. onPostExecute checks the exception, then the status code,
 * then the body before choosing reportUsageSuccess or reportUsageFailed.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSSubscriptionUsageReportResponse;
import com.jalnolix.mondo.webservices.listeners.IReportSubscriptionUsageListener;

import java.util.List;

import org.springframework.http.ResponseEntity;

public class ReportSubscriptionUsageTask extends
		AsyncTask<String, Integer, ResponseEntity<WSSubscriptionUsageReportResponse>> {
	@SuppressWarnings("unused")
	private static final String TAG = ReportSubscriptionUsageTask.class
			.getName();
	/**
	 * Starts null; the background step sends whatever list is set at that point.
	 */
	private List<Object> sessionList;
	private Exception mException = null;
	private IReportSubscriptionUsageListener listener = null;
	private ResponseEntity<WSSubscriptionUsageReportResponse> result = null;
	private Activity act;

	public ReportSubscriptionUsageTask(IReportSubscriptionUsageListener ll,
			Activity act) {
		this.listener = ll;
		this.act = act;
	}

	public List<Object> getSessionList() {
		return sessionList;
	}

	public void setSessionList(List<Object> sessionList) {
		this.sessionList = sessionList;
	}

	@Override
	protected ResponseEntity<WSSubscriptionUsageReportResponse> doInBackground(
			String... params) {
		ResponseEntity<WSSubscriptionUsageReportResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			result = rc.reportSubscriptionUsage(sessionList);
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		return entity;
	}

	@Override
	protected void onPostExecute(
			ResponseEntity<WSSubscriptionUsageReportResponse> result) {
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else if (result != null && result.getStatusCode() != null) {
			Log.d(TAG, "webservice call statuscode: "
					+ result.getStatusCode().value());
			if (result.getStatusCode().value() != 200) {
				this.result = result;
				onError(null);
			} else {
				onResult(result);
			}
		} else if (result==null||result.getBody()==null||result.getBody().getResult()==null){
			this.result = result;
			onError(null);
		} else {
			// Only a response without a status code but with a body and a non-null result ends up
			// here.
			onResult(result);
		}
	}

	protected void onResult(ResponseEntity<WSSubscriptionUsageReportResponse> result) {
		if (listener != null) {
			listener.reportUsageSuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.reportUsageFailed(e, result);
		}
	}
}
