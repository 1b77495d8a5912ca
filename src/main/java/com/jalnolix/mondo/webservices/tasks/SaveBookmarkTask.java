/*
 * Saves a bookmark for a book through the web service in the background and tells an
 * ISaveBookmarkListener whether it worked. The REST call runs in doInBackground on a worker
 * thread, which records any thrown exception. onPostExecute runs on the UI thread and picks the
 * success or failure callback from that exception and the response's HTTP status.
 */
package com.jalnolix.mondo.webservices.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.IRestApi;
import com.jalnolix.mondo.webservices.RESTClient;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.listeners.ISaveBookmarkListener;

import org.springframework.http.ResponseEntity;

public class SaveBookmarkTask extends AsyncTask<String, Integer, ResponseEntity<WSBaseResponse>> {

    private static final String TAG = SaveBookmarkTask.class.getName();
    private Book book;

    private Exception mException = null;
    private ISaveBookmarkListener mListener = null;
    private Activity act;
    /**
     * Passed to saveBookmarkFailed together with the exception; it holds null when the call threw.
     */
    private ResponseEntity<WSBaseResponse> mResult = null;

    public SaveBookmarkTask(ISaveBookmarkListener listener, Activity act) {
        mListener = listener;
        this.act = act;
    }

    public Book getBook() {
        return book;
    }

    /**
     * The book must be set before execute, because doInBackground sends the stored book.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    protected ResponseEntity<WSBaseResponse> doInBackground(String... params) {
        ResponseEntity<WSBaseResponse> result = null;
        try{
            IRestApi rc = new RESTClient(act);
            mResult = rc.saveBookmark(book);
            mException = null;
            result = mResult;
        }catch(Exception e){
            mException = e;
            Log.d(TAG, "webservice exception", e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ResponseEntity<WSBaseResponse> result) {
        // There are three outcomes. An exception calls onError with that exception and no
        // response. A status other than 200, say 500, calls onError(null) with the response kept
        // in mResult. Anything else, including a null response or a null status code, calls
        // onResult.
        if (mException != null) {
            mResult = result;
            onError( mException );
        } else if (result != null && result.getStatusCode() != null) {
            Log.d(TAG, "webservice call statuscode: " + result.getStatusCode().value());
            if (result.getStatusCode().value() != 200) {
                mResult = result;
                onError( null );
            } else {
                onResult(result);
            }
        } else {
            onResult(result);
        }
    }

    protected void onResult(ResponseEntity<WSBaseResponse> result) {
        if(mListener != null){
            mListener.saveBookmarkSuccess(result);
        }
    }

    protected void onError(Exception exception) {
        if(mListener != null){
            mListener.saveBookmarkFailed(exception, mResult);
        }
    }

}
