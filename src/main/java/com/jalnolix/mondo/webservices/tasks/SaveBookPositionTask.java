/*
 * Sends a book's reading position to the web service off the UI thread and reports the outcome to
 * an ISaveBookPositionListener. doInBackground makes the REST call on a worker thread and records
 * any thrown exception. onPostExecute runs back on the UI thread and routes to onResult or onError
 * based on that exception and the HTTP status.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.listeners.ISaveBookPositionListener;

import org.springframework.http.ResponseEntity;

public class SaveBookPositionTask extends AsyncTask<String, Integer, ResponseEntity<WSBaseResponse>>{

	private static final String TAG = SaveBookPositionTask.class.getName();
	private Book book;

	/**
	 * Set by doInBackground when the REST call throws, and read in onPostExecute to choose the
	 * failure path.
	 */
	private Exception mException = null;
	private ISaveBookPositionListener listener = null;
	private Activity act;
	/**
	 * The response handed to the failure callback; after an exception it is null, because
	 * onPostExecute copies in the null that the background step returned.
	 */
	private ResponseEntity<WSBaseResponse> result = null;

    public SaveBookPositionTask(ISaveBookPositionListener listener, Activity act) {
        this.listener = listener;
        this.act = act;
    }

	public Book getBook() {
		return book;
	}

	/**
	 * Must be called before execute, since doInBackground sends whatever book is stored here.
	 */
	public void setBook(Book book) {
		this.book = book;
	}

	@Override
	protected ResponseEntity<WSBaseResponse> doInBackground(String... params) {
		ResponseEntity<WSBaseResponse> result = null;
		try{
			IRestApi rc = new RESTClient(act);
			this.result = rc.saveBookPosition(book);
			mException = null;
            result = this.result;
		}catch(Exception e){
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		return result;
	}

	@Override
    protected void onPostExecute(ResponseEntity<WSBaseResponse> result) {
        if (mException != null) {
        	this.result = result;
            onError( mException );
        } else if (result != null && result.getStatusCode() != null) {
        	Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
	        if (result.getStatusCode().value() != 200) {
	        	this.result = result;
	            onError( null );
	        } else {
	            onResult(result);
	        }
		}else{
            onResult(result);
        }
	}

	protected void onResult(ResponseEntity<WSBaseResponse> result) {
		if(listener != null){
			listener.saveBookPosSuccess(result);
		}
	}

	protected void onError(Exception exception) {
		if(listener != null){
			listener.saveBookPosFailed(exception, result);
		}
	}


}
