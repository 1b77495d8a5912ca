/*
 * Fetches one page of the library from the web service and returns it to an ILoadLibraryListener.
 * Callers tune page, page size and wanted formats through the setters before execute.
 * doInBackground passes them to RESTClient.loadLibrary, and onPostExecute routes the response to
 * loadLibrarySuccess or loadLibraryFailed by exception and status code.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSLibraryResponse;
import com.jalnolix.mondo.webservices.listeners.ILoadLibraryListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;

public class LoadLibraryTask extends
		AsyncTask<String, Integer, ResponseEntity<WSLibraryResponse>> {
	@SuppressWarnings("unused")
	private static final String TAG = LoadLibraryTask.class.getName();
	/**
	 * The defaults ask for the first page of ten entries with an empty format list. The setters
	 * replace them, and the values are read only when the background step runs.
	 */
	private int page = 1;
	private int pageSize = 10;
	private List<String> wantedFormats = new ArrayList<String>();
	private Exception mException = null;
	private ILoadLibraryListener listener = null;
	private ResponseEntity<WSLibraryResponse> result = null;
	private Activity act = null;

	public LoadLibraryTask(ILoadLibraryListener ll, Activity act) {
		this.listener = ll;
		this.act = act;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<String> getWantedFormats() {
		return wantedFormats;
	}

	/**
	 * The list is stored by reference, so changes the caller makes to it before the background
	 * step runs reach the request.
	 */
	public void setWantedFormats(List<String> wantedFormats) {
		this.wantedFormats = wantedFormats;
	}

	@Override
	protected ResponseEntity<WSLibraryResponse> doInBackground(String... params) {
		ResponseEntity<WSLibraryResponse> entity = null;
		try {
			IRestApi rc = new RESTClient(act);
			result = rc.loadLibrary(page, pageSize, wantedFormats);
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSLibraryResponse> result) {
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else if (result != null && result.getStatusCode() != null) {
			Log.d(TAG, "webservice call statuscode: "
					+ result.getStatusCode().value());
			// Non-200 codes such as 404 become loadLibraryFailed with a null exception; the
			// listener tells this case apart by the null first argument.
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

	protected void onResult(ResponseEntity<WSLibraryResponse> result) {
		if (listener != null) {
			listener.loadLibrarySuccess(result);
		}
	}

	protected void onError(Exception e) {
		if (listener != null) {
			listener.loadLibraryFailed(e, result);
		}
	}
}
