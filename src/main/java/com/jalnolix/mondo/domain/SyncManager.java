/*
 * Keeps two optional listener slots: audiobook position load and save results go to the audio
 * listener, while ebook position and bookmark results go to the book listener. Each backend method
 * stores the book and builds the matching task with this manager, or for audiobook loads a copy of
 * it, as the callback, then executes the task. Results arrive later through the callback methods.
 * updateAudioBookPosToDB is the one local step, writing the position straight into the library
 * database with no network call. Audiobook position data arrives as a comma-separated string and
 * is turned into milliseconds before the listener sees it.
 */
package com.jalnolix.mondo.domain;

import android.app.Activity;
import android.util.Log;

import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.model.AudioPosition;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadAudiobookPositionResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookPositionResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookmarkResponse;
import com.jalnolix.mondo.webservices.listeners.ILoadAudiobookPositionListener;
import com.jalnolix.mondo.webservices.listeners.ILoadBookPositionListener;
import com.jalnolix.mondo.webservices.listeners.ILoadBookmarkListener;
import com.jalnolix.mondo.webservices.listeners.ISaveAudiobookPositionListener;
import com.jalnolix.mondo.webservices.listeners.ISaveBookPositionListener;
import com.jalnolix.mondo.webservices.listeners.ISaveBookmarkListener;
import com.jalnolix.mondo.webservices.tasks.LoadAudiobookPositionTask;
import com.jalnolix.mondo.webservices.tasks.LoadBookPositionTask;
import com.jalnolix.mondo.webservices.tasks.LoadBookmarkTask;
import com.jalnolix.mondo.webservices.tasks.SaveAudiobookPositionTask;
import com.jalnolix.mondo.webservices.tasks.SaveBookPositionTask;
import com.jalnolix.mondo.webservices.tasks.SaveBookmarkTask;

import java.util.Date;

import org.springframework.http.ResponseEntity;

/**
 * Starts position and bookmark web calls and forwards their results to the optional listeners.
 * Every call overwrites the shared book field, so each callback passes the book of the most recent
 * call, not necessarily the one the request was made for. An audiobook position load is answered
 * by a SyncManager of its own, so its callback passes the book it was loaded for.
 */
public class SyncManager implements
        ILoadAudiobookPositionListener, ISaveAudiobookPositionListener, ISaveBookPositionListener, ILoadBookPositionListener, ISaveBookmarkListener, ILoadBookmarkListener {

    /**
     * Null until a backend method is called; the ebook-position and bookmark success callbacks
     * pass the response body rather than this field.
     */
    private Book book;
    private static final String TAG = SyncManager.class.getName();

    /**
     * Receives the four audiobook position callbacks; while it is null, those results are only
     * logged.
     */
    private ISyncManagerAudioBookPosListener mAudioBooklistener;
    /**
     * Receives the ebook position and bookmark callbacks; while it is null, those results are only
     * logged.
     */
    private ISyncManagerBookPosListener mBooklistener;

    public SyncManager() {
    }

    public void setAudioBooklistener(ISyncManagerAudioBookPosListener listener) {
        this.mAudioBooklistener = listener;
    }

    public void setBooklistener(ISyncManagerBookPosListener listener) {
        this.mBooklistener = listener;
    }

    /**
     * Clearing does not cancel a pending task, it only stops its result being forwarded, except
     * for an audiobook load, whose copy already holds the listener.
     */
    public void clearAudioBookListener() {
        this.mAudioBooklistener = null;
    }

    public void clearBookListener() {
        this.mBooklistener = null;
    }

    public void updateAudioBookPosToDB(Book book, long posMillis, Activity act) {

        final LibraryRepository repo = new LibraryRepository(act);

        // update book pos in local DB
        try {
            // The passed book is changed before the write, so the caller's object keeps the new
            // position and times even if the update throws; the exception is logged and not
            // rethrown.
            book.setAudioPos(posMillis);
            book.setLastPosSyncTime(new Date());
            book.setLastActionTime(System.currentTimeMillis());
            repo.update(book);
        } catch (Exception e) {
            Log.e(TAG, "could not update audio book pos into local DB");
        }
    }

    public void loadAudioPosFromBackend(Book book, Activity act) {
        this.book = book;
        // The copy takes the listener as it is now, so a later set or clear on this manager does
        // not change who gets this load's result, and a later call cannot overwrite its book.
        SyncManager answer = new SyncManager();
        answer.book = book;
        answer.mAudioBooklistener = mAudioBooklistener;
        LoadAudiobookPositionTask ws = new LoadAudiobookPositionTask(answer, act);
        ws.setBook(book);
        ws.execute();
    }

    public void saveAudioPosToBackend(Book book, Activity act) {
        this.book = book;
        // Save results come back to this manager itself, so their book is whichever one the latest
        // call stored.
        SaveAudiobookPositionTask ws = new SaveAudiobookPositionTask(this, act);
        ws.setBook(book);
        ws.execute();
    }

    public void loadBookPosFromBackend(Book book, Activity act) {
        this.book = book;
        LoadBookPositionTask ws = new LoadBookPositionTask(this, act);
        ws.setBook(book);
        ws.execute();
    }

    public void saveBookPosToBackend(Book book, Activity act) {
        this.book = book;
        SaveBookPositionTask ws = new SaveBookPositionTask(this, act);
        ws.setBook(book);
        ws.execute();
    }

    public void loadBookmarkFromBackend(Book book, Activity act) {
        this.book = book;
        LoadBookmarkTask ws = new LoadBookmarkTask(this, act);
        ws.setBook(book);
        ws.execute();
    }

    public void saveBookmarkToBackend(Book book, Activity act) {
        this.book = book;
        SaveBookmarkTask ws = new SaveBookmarkTask(this, act);
        ws.setBook(book);
        ws.execute();
    }

    /*
    WebService CallBacks
     */

    @Override
    public void loadSuccess(ResponseEntity<WSLoadAudiobookPositionResponse> response) {

        // parse webservice response into audioposition object
        AudioPosition audioPositionFromBackend = parsePositionResponse(response);

        if (mAudioBooklistener != null) {
            // Parsing never throws out of parsePositionResponse, so this fires even when the data
            // could not be read, passing the AudioPosition built with false.
            mAudioBooklistener.onLoadAudioPosSyncSuccess(audioPositionFromBackend, this.book);
        }
    }

    @Override
    public void loadFailed(Exception e, ResponseEntity<WSLoadAudiobookPositionResponse> response) {
        Log.e(TAG, "got error from loadaudiopos webservice");

        if (mAudioBooklistener != null) {
            mAudioBooklistener.onLoadAudioPosSyncFailed(e, this.book);
        }

    }

    @Override
    public void saveSuccess(ResponseEntity<WSBaseResponse> response) {
        Log.d(TAG, "got success from saveaudiopos webservice");

        if (mAudioBooklistener != null) {
            mAudioBooklistener.onSaveAudioPosSyncSuccess(this.book);
        }
    }

    @Override
    public void saveFailed(Exception e, ResponseEntity<WSBaseResponse> response) {
        Log.d(TAG, "got error from saveaudiopos webservice");

        if (mAudioBooklistener != null) {
            mAudioBooklistener.onSaveAudioPosSyncFailed(e, this.book);
        }
    }

    @Override
    public void saveBookPosSuccess(ResponseEntity<WSBaseResponse> response) {
        Log.d(TAG, "got success from savebookpos webservice");

        if (mBooklistener != null) {
            // Only this callback checks the Activity: a listener Activity that is finishing or
            // lacks window focus, for example while another window has focus, gets no success
            // call.
            if (mBooklistener instanceof Activity){
                final Activity act = (Activity)mBooklistener;
                if (act.isFinishing() || !act.hasWindowFocus()){
                    Log.d(TAG, "activity is invalid, dont call listener");
                    return;
                }
            }
            mBooklistener.onSaveBookPosSyncSuccess(this.book);
        }
    }

    @Override
    public void saveBookPosFailed(Exception e, ResponseEntity<WSBaseResponse> response) {
        Log.d(TAG, "got error from savebookpos webservice");

        if (mBooklistener != null) {
            mBooklistener.onSaveBookPosSyncFailed(e, this.book);
        }
    }

    @Override
    public void loadBookSuccess(ResponseEntity<WSLoadBookPositionResponse> response) {
        Log.d(TAG, "got success from loadaudiopos webservice");

        if (mBooklistener != null) {
            // Passes the response body, not the stored book, and does not check the body for null.
            mBooklistener.onLoadBookPosSyncSuccess(response.getBody());
        }
    }

    @Override
    public void loadBookFailed(Exception e, ResponseEntity<WSLoadBookPositionResponse> response) {
        Log.e(TAG, "got error from loadaudiopos webservice");

        if (mBooklistener != null) {
            mBooklistener.onLoadBookPosSyncFailed(e, this.book);
        }

    }

    @Override
    public void loadBookmarkFailed(Exception e, ResponseEntity<WSLoadBookmarkResponse> result) {
        Log.e(TAG, "got error from loadBookmarkFailed() webservice");

        if (mBooklistener != null) {
            mBooklistener.onLoadBookmarkSyncFailed(e, this.book);
        }
    }

    @Override
    public void loadBookmarkSuccess(ResponseEntity<WSLoadBookmarkResponse> result) {
        Log.d(TAG, "got success from loadBookmarkSuccess() webservice");

        if (mBooklistener != null) {
            mBooklistener.onLoadBookmarkSyncSuccess(result.getBody());
        }
    }

    @Override
    public void saveBookmarkSuccess(ResponseEntity<WSBaseResponse> result) {
        Log.d(TAG, "got success from saveBookmarkSuccess() webservice:" + result);

        if (mBooklistener != null) {
            // A null result or null body becomes a null argument, so the listener is still called
            // in both cases.
            if (result != null && result.getBody() != null) {
                mBooklistener.onSaveBookmarkSyncSuccess(result.getBody());
            } else {
                mBooklistener.onSaveBookmarkSyncSuccess(null);
            }
        }
    }

    @Override
    public void saveBookmarkFailed(Exception e, ResponseEntity<WSBaseResponse> result) {
        Log.e(TAG, "got error from saveBookmarkFailed() webservice");

        if (mBooklistener != null) {
            mBooklistener.onSaveBookmarkSyncFailed(e, this.book);
        }
    }

    /*
    Helpers
     */
    private AudioPosition parsePositionResponse(ResponseEntity<WSLoadAudiobookPositionResponse> response) {
        // Every failure path yields AudioPosition(false): a missing body or result throws and is
        // caught below, data without exactly three parts or with an empty third part is rejected,
        // and a non-numeric third part makes parseDouble throw.
        AudioPosition position;

        try {
            Log.d(TAG, "got success from loadaudiopos webservice");
            WSLoadAudiobookPositionResponse resp = response.getBody();

            Log.d(TAG, "loaded audio pos from backend: " + resp.getResult().getData() + " stamped at " + resp.getResult().getUpdatedDate());

            String posStrSeconds = null;

            {
                final String raw = resp.getResult().getData();
                Log.d(TAG, "audio pos data:" + raw);

                 /*
				 * typical value: "80d2250d-d745-4589-a691-6a8d5cc0c7be,3,0.6668"
				 * we want part 3 ( 0.6668 ) and convert from seconds+decimals to
				 * millisec
				 */
                if (raw != null) {
                    String tokens[] = raw.split(",");
                    // Exactly three parts are required, so "a,b" or "a,b,c,d" leaves the position
                    // null; split drops trailing empty parts, so "a,3," gives two tokens and is
                    // rejected too.
                    if (tokens.length == 3) {
                        posStrSeconds = tokens[2];
                    }
                }
            }

            // if we could not parse place pos, then do nothing
            if (posStrSeconds == null || posStrSeconds.length() == 0) {
                Log.d(TAG, "could not parse pos from audio position data");
                position = new AudioPosition(false);
            } else {
                Log.d(TAG, "final audio pos:" + posStrSeconds);

                // Seconds become milliseconds with truncation toward zero: 0.6668 gives 666.8,
                // which is stored as 666, and values beyond int range clamp to the int limits.
                int posMillis = (int) (Double.parseDouble(posStrSeconds) * 1000);

                position = new AudioPosition(posMillis, true);
            }

            return position;

        } catch (Exception e) {
            position = new AudioPosition(false);
        }

        // Reached only through the catch, since the try block returns on every other path.
        return position;
    }
}
