package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSGetDownloadUrlResponse;
import com.jalnolix.mondo.webservices.listeners.IGetDownloadUrlListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * AsyncTask used for GetDownloadBookUrl webservice calls
 * 
 *
 */
public class GetDownloadUrlTask extends AsyncTask<String, Integer, ResponseEntity<WSGetDownloadUrlResponse>> {

	private static final String TAG = GetDownloadUrlTask.class.getName();

	private Book book = null;

	private Exception mException = null;

	private IGetDownloadUrlListener listener = null;

	private ResponseEntity<WSGetDownloadUrlResponse> result = null;
	
	private Activity act = null;

	/**
	 * Constructor
	 * @param ll instance of an implementing IGetDownloadUrlListener
	 */
	public GetDownloadUrlTask(IGetDownloadUrlListener ll, Activity act) {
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
		// Must be set before execute. A null book makes doInBackground throw, and the failure
		// callback then gets a null book.
		this.book = book;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ResponseEntity<WSGetDownloadUrlResponse> doInBackground(String... params) {
		ResponseEntity<WSGetDownloadUrlResponse> entity = null;
		try {
			List<String> wantedFormats = new ArrayList<String>();
			IRestApi rc = new RESTClient(act);
			Log.d(TAG, "book library status " + this.book.getLibraryStatus());
			// wanted formats are only requested for library status 0; otherwise the list stays empty
			if (this.book.getLibraryStatus().intValue() == DomainConstants.LIBRARY_STATUS_SinglePurchase) {
				// Physical format 4 gets the two MP3 format names. All other formats get the epub
				// and pdf names, in this order.
				if(this.book.getPhysicalFormat().intValue() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
					wantedFormats.add("OldSingleMP3File");
					wantedFormats.add("MP3SingleFile");
				}else {
					wantedFormats.add("EpubWatermark");
					wantedFormats.add("PDFWatermark");
					wantedFormats.add("AdobePdf1");
				}
			}
			// An empty format list is still sent when library status is not 0.
			result = rc.getDownloadBookUrlForBook(this.book.getEAN(), wantedFormats);
			mException = null;
			entity = result;
		} catch (Exception e) {
			mException = e;
			Log.d(TAG, "webservice exception", e);
		}
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity<WSGetDownloadUrlResponse> result) {
		if (mException != null) {
			this.result = result;
			onError(mException);
		} else {
			if (result != null && result.getStatusCode() != null) {
				Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
				// Only 200 is success. Other codes reach the failure callback with a null
				// exception, and the response is kept.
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
	 * This will call the getDownloadUrlSuccess method of any registered listener
	 * @param result the unmarshalled result of the webservice call
	 */
	protected void onResult(ResponseEntity<WSGetDownloadUrlResponse> result) {
		if (listener != null) {
			// The book passed back is the one set before execute, so the listener can match the
			// outcome to it.
			listener.getDownloadUrlSuccess(this.book, result);
		}
	}

	/**
	 * Called on when webservice call fails.
	 * This will call the getDownloadUrlFailed method of any registered listener
	 * @param e the exception causing the error state, or null if an incorrect status is received
	 */
	protected void onError(Exception e) {
		if (listener != null) {
			listener.getDownloadUrlFailed(this.book, e, result);
		}
	}
}
