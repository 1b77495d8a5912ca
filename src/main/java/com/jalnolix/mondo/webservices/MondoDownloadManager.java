/*
 * Wraps the platform DownloadManager to fetch book files: downloadBook asks a web task for the
 * download URL, the URL callbacks enqueue the file through startDownload, and a delayed
 * DownloadCheck re-queues downloads that have not reached the running state. Completion arrives as
 * the app's own DOWNLOAD_COMPLETE broadcast. That broadcast either reports success, hands xml
 * files to DRMProcessorClient for fulfillment, or checks the DownloadManager status for a failure.
 * State is shared through the singleton's map of download ids to product ids, the book rows in
 * LibraryRepository, and a listener set that every outcome is sent to.
 * registerDownloadStatusReceiver and unregisterDownloadStatusReceiver must be called in pairs, and
 * getInstance must run before DownloadsCursorLoader loads, because the loader reads the static
 * DownloadManager field.
 */
package com.jalnolix.mondo.webservices;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.domain.IDownloadListener;
import com.jalnolix.mondo.domain.MondoAnalytics;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.Utils;
import com.jalnolix.mondo.webservices.domain.WSGetDownloadUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSGetSubscriptionDownloadUrlResponse;
import com.jalnolix.mondo.webservices.listeners.IGetDownloadUrlListener;
import com.jalnolix.mondo.webservices.listeners.IGetSubscriptionDownloadUrlListener;
import com.jalnolix.mondo.webservices.tasks.GetDownloadUrlTask;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.DRMProcessorClientListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.ResponseEntity;

/**
 * Serves as the callback target for both URL tasks, so each web-service result ends either in
 * startDownload or in a failure notification that first drops any id mapping for the product.
 */
public class MondoDownloadManager implements IGetDownloadUrlListener, IGetSubscriptionDownloadUrlListener {
    /**
     * Action and extra key the receiver listens for; a sender must put the product id under
     * DOWNLOADED_BOOK_ID, because the receiver looks the book up by that id.
     */
    public static final String DOWNLOAD_COMPLETE = "com.jalnolix.mondo.DOWNLOAD_COMPLETE";
    public static final String DOWNLOADED_BOOK_ID = "com.jalnolix.mondo.DOWNLOAD_BOOK_ID";

    private static final String TAG = MondoDownloadManager.class.getName();
    private static MondoDownloadManager mInstance;
    /**
     * Static so that the static nested DownloadsCursorLoader can query it; only the constructor
     * sets it, so it stays null until the first getInstance call.
     */
    private static DownloadManager mDownloadManager;
    /**
     * Observers of download outcomes; add and remove lock on the set, and each notify method
     * iterates over a copy so a listener can unregister itself from inside a callback.
     */
    private final Set<IDownloadListener> listeners = new HashSet<>();
    private DownloadsCursorLoader mDownloadCursorLoader;
    /**
     * Maps DownloadManager ids to the product ids of downloads this instance treats as in flight;
     * downloadBook and forceDownloadCancel search it by value, and Hashtable rejects null keys and
     * values, so a book without a product id cannot be stored.
     */
    private Map<Long, String> mActiveDownloads;


    /**
     * Handles the DOWNLOAD_COMPLETE broadcast by reading the book's stored download state, which
     * must already be updated when the broadcast is sent: Downloaded leads to success or to DRM
     * fulfillment, and any other state leads to a DownloadManager status check.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Crashlytics.setString("Action:", action);
            Crashlytics.log("DownloadStopped for any reason.");
            Log.d(TAG, "broadcast received. action "+action);
            if (DOWNLOAD_COMPLETE.equals(action)) {
                String productId = intent.getStringExtra(DOWNLOADED_BOOK_ID);
                Log.d(TAG, "broadcast for product id "+productId);
                // Uses the activity last passed to getInstance as context; a broadcast without a
                // product id, or for an unknown book, is ignored.
                LibraryRepository repository = new LibraryRepository(mActivity);
                if (productId != null) {
                    Book book = repository.getBook(productId);
                    if (book == null) {
                        return;
                    }
                    Log.d(TAG, "handling broadcast for prod "+productId+" ("+book.getTitle()+")");
                    if (book != null) {
                        // Drops the in-memory mapping first so the same book can be requested
                        // again whatever the outcome below.
                        mActiveDownloads.remove(book.getDownloadId());
                    }
                    if (book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
                        Log.d(TAG, "downloadmanager with format: "+book.getBookFileFormat());
                        // An xml file goes to DRMProcessorClient for fulfillment, whose result
                        // comes back through fulfillmentFinished as a pdf or epub file; every
                        // other format counts as finished right away.
                        if (book.getBookFileFormat().equals("xml")) {
                            Log.d(TAG, "downloadmanager with DRM book format: "+book.getBookFileFormat());
                            File f = DeviceUtils.getLocalFileForBook(book);
                            String bookUri = f.getAbsolutePath();

                            // Fulfillment is only attempted on an activated device; otherwise
                            // listeners get deviceNotActivated instead of a success or failure
                            // callback.
                            if (DRMProcessorClient.getInstance().isDeviceActivated()) {
                                // A fresh listener for each fulfillment; it unregisters itself
                                // when onFulfillmentFinished fires, so each registration serves
                                // one item.
                                DRMProcessorClientListener drmListener = new FulfillmentListener();
                                DRMProcessorClient.getInstance().registerListener(drmListener);
                                DRMProcessorClient.getInstance().setDisplayError(true);
                                // The product id is passed as a uri; fulfillmentFinished reads it
                                // back through getFulfillmentId to find the book.
                                DRMProcessorClient.getInstance().fulfillItem(Uri.parse(book.getProductId()), bookUri);

                            } else {
                                deviceNotActivated(book);
                            }
                        } else {
                            bookDownloadSuccessful(book);
                        }
                    } else {
                        // With no listener attached, the status check is skipped and the book is
                        // only reset to NotDownloaded in the database. With listeners, only a
                        // FAILED status notifies them, while other statuses or an empty query
                        // produce log output alone.
                        if (listeners.size() > 0) {
                            Log.d(TAG, "cancel or failed state");
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(book.getDownloadId());
                            // This query must run before the remove at the end of the handler,
                            // because removing the id deletes its row and the status and reason
                            // could no longer be read.
                            Cursor cursor = mDownloadManager.query(query);
                            if (cursor != null && cursor.moveToFirst()) {
                                int status = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                                int reason = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_REASON));
                                Log.d(TAG, "download ended - status:"+ status +", reason:"+getErrorReason(reason));
                                Crashlytics.log("download ended - status:"+ status +", reason:"+getErrorReason(reason));
                                switch (status) {
                                    case DownloadManager.STATUS_FAILED:
                                        bookDownloadFailed(null, book);
                                        MondoAnalytics.getInstance().errorEvent(R.string.ga_action_download_failure, book.getEAN());
                                        Crashlytics.log("Download failure - "+book.getEAN());
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                Log.d(TAG, "got no download results for downloadid "+book.getDownloadId());
                                Crashlytics.log("got no download results for downloadid "+book.getDownloadId());
                            }
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        } else {
                            // connected activity not there, update book on backgrond
                            book.setDownloadState(DomainConstants.DOWNLOAD_STATE_NotDownloaded);
                            repository.update(book);
                        }
                    }
                    if (book != null) {
                        // Each handled broadcast for a known book ends by removing its id from
                        // DownloadManager, so finished, failed and fulfilled downloads do not
                        // linger and the book can be enqueued again.
                        mDownloadManager.remove(book.getDownloadId());
                    }
                }
            }
        }
    };

    /**
     * Replaced on every getInstance call; the repository, string resources, loader manager and
     * download destination all use whichever activity was passed last.
     */
    private Activity mActivity;

    /**
     * Syncs with DownloadManager at once, so ids left from an earlier run are mapped or cleaned up
     * before the first download request.
     */
    private MondoDownloadManager(Activity activity) {
        Log.d(TAG, "creating new downloadmanager instance");
        mActivity = activity;
        mDownloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        mActiveDownloads = new Hashtable<>();
        updateCurrentDownloads();
    }

    /**
     * Builds the single instance once and rebinds it to the given activity on every call;
     * synchronized so two concurrent first calls cannot build two instances.
     */
    public static synchronized MondoDownloadManager getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new MondoDownloadManager(activity);
        }
        mInstance.mActivity = activity;
        return mInstance;
    }

    /**
     *  Call-back method from Adobe Digital Editions API
     *
     *  @param errors - any potential errors, that could have occured
     *  @param fulfilledFileUri - local URI of the fulfilled file
     */
    protected void fulfillmentFinished(final Set<String> errors, final Uri fulfilledFileUri) {

        // Errors are only logged here; the file uri below decides the outcome, so a call that
        // reports errors but still yields a file goes on to the move.
        if (errors != null && !errors.isEmpty()) {
            for (final String error : errors) {
                Log.e(TAG, "Fulfillment error returned: " + error);
                Crashlytics.log("got no download results for downloadid "+error);
            }
        }
        Log.d(TAG, "fullfillmentFinished()");
        // Expects a non-null uri, since toString is called on it; the decoded string is treated as
        // a local file path.
        String fulfilledFileUrl = Uri.decode(fulfilledFileUri.toString());
        final LibraryRepository libraryRepository = new LibraryRepository(mActivity);
        // The book is found through the id DRMProcessorClient was given in fulfillItem, not
        // through the file uri.
        String bookId = DRMProcessorClient.getInstance().getFulfillmentId().toString();
        Book book = libraryRepository.getBook(bookId);
        // When the path is non-empty but no book matches the fulfillment id, listeners get no
        // callback and only the fulfilling flag is cleared.
        if (!TextUtils.isEmpty(fulfilledFileUrl)) {
            if (book != null) {
                String extension = DeviceUtils.getExtension(new File(fulfilledFileUrl));
                // On a failed move the book is reported with the generic download error; the early
                // return must clear the fulfilling flag itself because the final reset is skipped.
                if (!DeviceUtils.moveDRMBookFile(book, fulfilledFileUrl)) {
                    DRMProcessorClient.getInstance().setFulfilling(false);
                    bookFulfillmentFailed(mActivity.getString(R.string.download_error), book);
                    return;
                }
                // Runs after the move has succeeded and before the format changes, so the book
                // still carries its previous format when passed in.
                DeviceUtils.deleteFileForBook(book);
                book.setBookFileFormat(extension);

                // The new file's extension picks the DRM kind: for example "book.epub" gives epub
                // and BOOK_FORMAT_DRM_EPUB. Any other extension is a failure, and the format
                // already set on the in-memory book is not saved because createOrUpdate is
                // skipped.
                if (extension.equals("pdf")) {
                    book.setIsDrm(DomainConstants.BOOK_FORMAT_DRM_PDF);
                } else if (extension.equals("epub")) {
                    book.setIsDrm(DomainConstants.BOOK_FORMAT_DRM_EPUB);
                } else {
                    Log.e(TAG, "No extension found on DRM book");
                    DRMProcessorClient.getInstance().setFulfilling(false);
                    bookFulfillmentFailed(mActivity.getString(R.string.download_error), book);
                    return;
                }
                libraryRepository.createOrUpdate(book);
                Log.d(TAG, "downloaded book format updated to "+book.getBookFileFormat());
                bookDownloadSuccessful(book);
            }
        } else {
            // An empty file path means fulfillment failed; the user-facing message is chosen by
            // Utils.getAdobeErrorResId from the error set.
            bookFulfillmentFailed(mActivity.getString(Utils.getAdobeErrorResId(errors)), book);
            logEAdeptNoToken(errors, book);
        }
        // Cleared on every path that reaches the end, including the case of an unknown book.
        DRMProcessorClient.getInstance().setFulfilling(false);
    }

    /**
     * Sends one Answers event for each error whose first space-separated word is E_ADEPT_NO_TOKEN.
     * For example "E_ADEPT_NO_TOKEN foo" splits into two parts and matches, while
     * "E_ADEPT_NO_TOKEN_X" does not.
     */
    private void logEAdeptNoToken(Set<String> errorList, Book book) {
        ArrayList<String> errors = new ArrayList<String>(errorList);
        for (String s : errors) {
            String[] errorParts = s.split(" ");
            if (errorParts.length > 0 && errorParts[0].equals("E_ADEPT_NO_TOKEN")) {
                Answers.getInstance().logCustom(new CustomEvent("E_ADEPT_NO_TOKEN")
                        .putCustomAttribute("EAN", book.getEAN()));
            }
        }
    }


    /**
     * Forwards the result to the outer instance and then unregisters, so by the time it
     * unregisters, the book state has already been saved and listeners notified.
     */
    private class FulfillmentListener extends DRMProcessorClientAdapter {
        public void onFulfillmentFinished(final Set<String> errors, final Uri fulfilledFileUri) {
            MondoDownloadManager.this.fulfillmentFinished(errors, fulfilledFileUri);
            DRMProcessorClient.getInstance().unregisterListener(this);
        }
    }

    public void addDownloadManagerListener(IDownloadListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            Log.d(TAG, "added IDownloadListener. size: "+listeners.size());
        }
    }

    public void removeDownloadManagerListener(IDownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            Log.d(TAG, "removed IDownloadListener. size: "+listeners.size());
        }
    }

    /**
     * Iterates over a snapshot of the listener set, so a listener added during the loop is not
     * called this time and a removal does not disturb the iteration.
     */
    private void bookDownloadSuccessful(Book book) {
        Set<IDownloadListener> tempLoopList = new HashSet<>(listeners);
        Log.d(TAG, "bookdownloadsuccessfull "+book.getBookFileFormat());
        for (IDownloadListener listener : tempLoopList) {
            listener.bookDownloadSuccessful(book);
        }
    }

    /**
     * Every caller in this class passes null for the exception, so listeners get no cause through
     * it; the failure is also recorded in the Crashlytics log.
     */
    private void bookDownloadFailed(Exception e, Book book) {
        Set<IDownloadListener> tempLoopList = new HashSet<>(listeners);
        Crashlytics.log("bookdownload failed "+e);
        for (IDownloadListener listener : tempLoopList) {
            listener.bookDownloadFailed(e, book);
        }
    }

    private void bookFulfillmentFailed(String errorMessage, Book book) {
        Set<IDownloadListener> tempLoopList = new HashSet<>(listeners);
        for (IDownloadListener listener : tempLoopList) {
                listener.bookFulfillmentFailed(errorMessage, book);
        }
    }

    private void deviceNotActivated(Book book) {
        Set<IDownloadListener> tempLoopList = new HashSet<>(listeners);
        Log.e(TAG,"downloadlisteners: "+tempLoopList);
        for (IDownloadListener listener : tempLoopList) {
            listener.deviceNotActivated(book);
        }
    }

    /**
     * Clamps the fraction to at most 1, so a loaded count above the total reports 1, while NaN or
     * negative values pass through unchanged.
     */
    private void bookDownloadProgress(Book book, float progress) {
        Set<IDownloadListener> tempLoopList = new HashSet<>(listeners);
        for (IDownloadListener listener : tempLoopList) {
            Log.d(TAG, "updating UI with download progress "+listener);
            listener.downloadProgressReport(book, Math.min(progress, 1));
        }
    }



    /**
     * Turns a COLUMN_REASON value into log text; any other value, such as a pause reason code,
     * yields the default text.
     */
    private String getErrorReason(int reason) {
        switch(reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "Cannot resume";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "No external device found";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "File already exists";
            case DownloadManager.ERROR_FILE_ERROR:
                return "File error";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "Error receiving data.";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "Insufficient space";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "Too many redirections";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "Cannot handle HTTP code";
            case DownloadManager.ERROR_UNKNOWN:
                return "Unknown error";
            default:
                return "Default unknown error";
        }
    }


    /**
     * Registers for the DOWNLOAD_COMPLETE action and then re-syncs with DownloadManager, so
     * completions that happened while no receiver was registered are picked up by the status
     * sweep.
     */
    public void registerDownloadStatusReceiver(Context context){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DOWNLOAD_COMPLETE);
        context.registerReceiver(receiver, intentFilter);
        updateCurrentDownloads();
    }

    /**
     * Must follow a matching register call on the same context, since unregisterReceiver throws
     * for a receiver that is not registered; it also destroys loader id 0 on the current
     * activity's LoaderManager.
     */
    public void unregisterDownloadStatusReceiver(Context context){
        context.unregisterReceiver(receiver);
        mActivity.getLoaderManager().destroyLoader(0);
    }


    /**
     * call when Mondo is started to create correct mappings between DownloadManager downloads
     * and Mondo downloads
     */
    public void updateCurrentDownloads() {
        Log.d(TAG, "update current downloads");

        DownloadManager.Query query = new DownloadManager.Query();
        // The OR of all five status flags matches every download that DownloadManager still keeps.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING |
                DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_SUCCESSFUL |
                DownloadManager.STATUS_FAILED);
        Cursor cursor = mDownloadManager.query(query);
        LibraryRepository repository = new LibraryRepository(mActivity);
        // Read before the loop as a snapshot; the reset step compares it with the EANs collected
        // during the loop.
        List<Book> booksBeingDownLoadedInDB = repository.getBooksByDownLoadStatus(DomainConstants.DOWNLOAD_STATE_Downloading);
        Set<String> booksBeingDownloadedDownloadManager = new HashSet<String>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                Book book = repository.getBook(downloadId);
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // A download id with no matching book is removed from both the map and
                // DownloadManager.
                if (book == null) {
                    Log.w(TAG, "no book with downloadid " + downloadId + " found");
                    mActiveDownloads.remove(downloadId);
                    mDownloadManager.remove(downloadId);
                } else {
                    // Records the EAN of each book that DownloadManager still knows; these books
                    // are exempt from the reset step at the end.
                    booksBeingDownloadedDownloadManager.add(book.getEAN());
                    Log.d(TAG, "updateCurrentDownlads(): status " + status + " for " + book.getTitle());
                    switch (status) {
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_RUNNING:
                            // download is queued or running, ensure we have the correct mapping
                            // of downloadid -> productid in mActiveDownloads.
                            if (book != null) {
                                mActiveDownloads.put(downloadId, book.getProductId());
                            } else {
                                Log.d(TAG, "book id is null");
                            }
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // broadcast should be sent for this receipt
                            // in DownloadManager.onReceive()
                            mActiveDownloads.remove(downloadId);
                            // clear from dm so books can be downloaded again
                            // will also remove the file from download dir
                            mDownloadManager.remove(downloadId);
                            if (book != null) {
                                Log.d(TAG, "updateCurrentDownloads(): SUCCESS. status should be 1, is "+book.getDownloadState());
                                // This path marks the book Downloaded and calls
                                // bookDownloadSuccessful directly, with no DRM fulfillment step,
                                // whatever the file format.
                                book.setDownloadState(DomainConstants.DOWNLOAD_STATE_Downloaded);
                                repository.createOrUpdate(book);
                                Log.d(TAG, "updateCurrentDownloads(): downloadstate set to "+book.getDownloadState());
                                bookDownloadSuccessful(book);
                            } else {
                                Log.d(TAG, "book id is null");
                            }
                            break;
                        case DownloadManager.STATUS_FAILED:
                            // broadcast should be sent for this receipt
                            // in DownloadManager.onReceive()
                            mActiveDownloads.remove(downloadId);
                            // clear from dm so books can be downloaded again
                            // will also remove the file from download dir
                            mDownloadManager.remove(downloadId);
                            Log.d(TAG, "failed with download id: "+downloadId);
                            if (book != null) {
                                book.setDownloadState(DomainConstants.DOWNLOAD_STATE_NotDownloaded);
                                repository.createOrUpdate(book);
                                bookDownloadFailed(null, book);
                            } else {
                                Log.d(TAG, "book id is null");
                            }
                            break;
                    }
                }
            } while (!cursor.isClosed() && cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // The reset runs only when the query returned a cursor, so a null result does not clear
        // the Downloading state of every book.
        if (cursor != null) {
            resetBooksLostFromDownloadManager(repository, booksBeingDownLoadedInDB, booksBeingDownloadedDownloadManager);
        }
    }

    /**
     * Resets books that the database marks Downloading but DownloadManager no longer lists; for
     * example, with A and B Downloading in the database and only A found, B becomes NotDownloaded.
     * Matching is by EAN, not by download id.
     */
    private void resetBooksLostFromDownloadManager(LibraryRepository repository, List<Book> booksBeingDownLoadedInDB, Set<String> booksBeingDownloadedDownloadManager) {
        // rest state for book if disappered from download manager:
        for (Book book : booksBeingDownLoadedInDB) {
            if (!booksBeingDownloadedDownloadManager.contains(book.getEAN())) {
                book.setDownloadState(DomainConstants.DOWNLOAD_STATE_NotDownloaded);
                repository.update(book);
            }
        }
    }

    /**
     * Download book
     *
     * @param book
     * @return true on success, false on failure
     */
    public boolean downloadBook(Book book) {
        boolean res = false;
        // cannot download the same file more than once
        if (mActiveDownloads.containsValue(book.getProductId())) {
            Log.w(TAG, "book " + book.getProductId() + " is already being downloaded, skip operation");
        } else {
            Log.d(TAG, "preparing to download " + book.getTitle() + ", getting URL for file...");
            GetDownloadUrlTask ws = new GetDownloadUrlTask(this, mActivity);
            ws.setBook(book);
            ws.execute();
            res = true;
            // actual downloading will be handled asynchronous in callbacks
        }
        return res;
    }

    /**
     * Cancel an ongoing download.
     *
     * @param book book object that should be canceled
     * @return true if an active download was found and cancel was attempted, false otherwise
     */
    public boolean forceDownloadCancel(Book book) {

        boolean res = false;
        Log.d(TAG, "trying to force download cancel of book " + book.getProductId());
        Crashlytics.log("trying to force download cancel of book " + book.getProductId());

        // remove returns how many downloads were removed; only a count of 1 resets the book and
        // drops the mapping. True is returned whenever an id was found, so an id that
        // DownloadManager no longer has still returns true and leaves the map unchanged.
        if (mActiveDownloads.containsValue(book.getProductId())) {
            Log.d(TAG, "download is in progress");
            Long downloadId = Utils.getKeyByValue(mActiveDownloads, book.getProductId());
            if (downloadId != null) {
                Log.d(TAG, "got download in progress");
                int removed = mDownloadManager.remove(downloadId);
                if (removed == 1) {
                    book.setDownloadState(DomainConstants.DOWNLOAD_STATE_NotDownloaded);
                    LibraryRepository repository = new LibraryRepository(mActivity);
                    repository.update(book);
                    mActiveDownloads.remove(downloadId);
                }
                res = true;
                Log.d(TAG, "force cancel called");
            }
        }
        return res;
    }

    /**
     * Removes all download operations from download manager.
     */
    public void forceAllDownloadCancel() {
        // Copies the map's keys into a long array for one remove call; an empty map skips the
        // call, and book states are left as they are.
        long[] ids = Utils.toPrimitives(mActiveDownloads.keySet().toArray(new Long[mActiveDownloads.size()]));
        if (ids != null && ids.length > 0) {
            mDownloadManager.remove(ids);
            mActiveDownloads.clear();
            // TODO set book statuses to not downloaded?
        }
    }

    /**
     * Return a book being downloaded with the requested downloadId
     * @param downloadId
     * @return
     */
    public Book getDownloadingBook(Long downloadId) {
        Book book = null;
        LibraryRepository repository = new LibraryRepository(mActivity);
        // Both branches read the book by download id; the else branch also records the id in the
        // map, so progress for a download started in an earlier run puts it back into the
        // in-flight set.
        if (mActiveDownloads.containsKey(downloadId)) {
            book = repository.getBook(downloadId);
        } else {
            // if not in memory, add to DLManager mappings
            book = repository.getBook(downloadId);
            if (book != null) {
                mActiveDownloads.put(downloadId, book.getProductId());
            }
        }
        return book;
    }

    // *********** GETDOWNLOADURKTASK Listener methods *************

    @Override
    public void getSubscriptionDownloadUrlSuccess(Book book, ResponseEntity<WSGetSubscriptionDownloadUrlResponse> response) {
        // Subscription downloads always use the mp3 format, whatever the response contains.
        if (response != null && response.getBody() != null && response.getBody().getLinks() != null) {
            List<WSGetSubscriptionDownloadUrlResponse.WSLink> links = response.getBody().getLinks();
            String url = null;

            // find the download URL for the format
            for (WSGetSubscriptionDownloadUrlResponse.WSLink link : links) {
                // The loop keeps the URL of the last link, so with several links the last one is
                // downloaded.
                url = link.getUrl();
                Log.d(TAG, "candidate download url " + url);
            }

            if (url != null && url.length() != 0) {
                Log.d(TAG, "downloading book from " + url);
                startDownload(book, url, "mp3");
            } else {
                Log.e(TAG, "got no url in response, abort download");
                // Each failure path drops any mapping for the product before notifying, so a later
                // downloadBook call for the same book is not blocked.
                Long downloadId = Utils.getKeyByValue(mActiveDownloads, book.getProductId());
                if (downloadId != null) {
                    mActiveDownloads.remove(downloadId);
                }
                bookDownloadFailed(null, book);
            }
        } else {
            Log.e(TAG, "response is NULL, something went wrong. aborting.");
            Long downloadId = Utils.getKeyByValue(mActiveDownloads, book.getProductId());
            if (downloadId != null) {
                mActiveDownloads.remove(downloadId);
            }
            bookDownloadFailed(null, book);
        }
    }

    @Override
    public void getSubscriptionDownloadUrlFailed(Book book, Exception e, ResponseEntity<WSGetSubscriptionDownloadUrlResponse> response) {
        Log.e(TAG, "could not get url for download of book", e);
        MondoAnalytics.getInstance().errorEvent(R.string.ga_action_fetch_download_url, book.getEAN());
        Crashlytics.log(0, "DownloadFailed", "could not get url for book"+book.getEAN());

        Long downloadId = Utils.getKeyByValue(mActiveDownloads, book.getProductId());
        if (downloadId != null) {
            mActiveDownloads.remove(downloadId);
        }
        bookDownloadFailed(null, book);
    }

    @Override
    public void getDownloadUrlSuccess(Book book, ResponseEntity<WSGetDownloadUrlResponse> response) {
        if (response != null && response.getBody() != null && response.getBody().getResult() != null) {
            // The format comes from the response's eProdVersion and is passed on to name the
            // temporary file and to set the book's file type.
            String format = response.getBody().getResult().geteProdVersion();

            if (format != null && format.length() != 0) {
                Log.d(TAG, "trying to find url for format " + format);
                List<WSGetDownloadUrlResponse.WSLink> links = response.getBody().getResult().getLinks();
                String url = null;

                // find the download URL for the format
                for (WSGetDownloadUrlResponse.WSLink link : links) {
                    url = link.getUrl();
                    Log.d(TAG, "candidate download url " + url);
                }

                if (url != null && url.length() != 0) {
                    Log.d(TAG, "downloading book from " + url);
                    startDownload(book, url, format);
                } else {
                    Log.e(TAG, "got no url in response, abort download");
                    Long downloadId = Utils.getKeyByValue(mActiveDownloads, book.getProductId());
                    if (downloadId != null) {
                        mActiveDownloads.remove(downloadId);
                    }
                    bookDownloadFailed(null, book);
                }
            } else {
                Log.e(TAG, "got no format in response, abort download");
                // This failure path notifies listeners without touching the map.
                bookDownloadFailed(null, book);
            }
        } else {
            Log.e(TAG, "response is NULL, something went wrong. aborting.");
            Long downloadId = Utils.getKeyByValue(mActiveDownloads, book.getProductId());
            if (downloadId != null) {
                mActiveDownloads.remove(downloadId);
            }
            bookDownloadFailed(null, book);
        }
    }

    @Override
    public void getDownloadUrlFailed(Book book, Exception e, ResponseEntity<WSGetDownloadUrlResponse> response) {
        Log.d(TAG, "could not get url for download of book", e);
        MondoAnalytics.getInstance().errorEvent(R.string.ga_action_fetch_download_url, book.getEAN());

        Long downloadId = Utils.getKeyByValue(mActiveDownloads, book.getProductId());
        if (downloadId != null) {
            mActiveDownloads.remove(downloadId);
        }
        bookDownloadFailed(null, book);
    }

    private void startDownload(Book book, String url, String format) {

        String fileName = DeviceUtils.getTempFilenameForBook(book, format);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file goes to the app's external files directory, under a subdirectory named after
        // the EAN; the notification stays visible while the download is kept out of the system
        // Downloads list.
        request.setDestinationInExternalFilesDir(mActivity, book.getEAN(), fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(false);
        request.setAllowedOverRoaming(true);
        request.setTitle(book.getTitle());
        request.setDescription(book.getAuthorFirstName() + " " + book.getAuthorLastName());
        // The id returned by enqueue links the DownloadManager row, the map entry and the stored
        // book; the broadcast receiver and DownloadCheck both find the book through it.
        Long downloadId = mDownloadManager.enqueue(request);

        mActiveDownloads.put(downloadId, book.getProductId());
        Log.d(TAG, "start downloading with id: " + downloadId);

        book.setDownloadId(downloadId);
        book.setBookFileFormat(DeviceUtils.getFileTypeForBookFormat(format));

        LibraryRepository repository = new LibraryRepository(mActivity);
        repository.createOrUpdate(book);
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; the first check fires after 5000 ms.
        Handler downloadCheckHandler = new Handler();
        downloadCheckHandler.postDelayed(new DownloadCheck(book.getDownloadId(), request), 5000);
    }



    /**
     * Expects exactly three values: download id, bytes loaded and bytes total. For example, 512 of
     * 2048 gives 0.25; a total of 0 gives Infinity, which bookDownloadProgress clamps to 1, or NaN
     * when loaded is also 0.
     */
    public void onProgressUpdate(Long... values) {
        long downloadId = values[0];
        long loaded = values[1];
        long total = values[2];
        Log.d(TAG, "got progress update for downloadid " + downloadId);
        Book book = getDownloadingBook(downloadId);
        float frac = (float) loaded / (float) total;
        if (book != null) {
            Log.d(TAG, book.getTitle() + " loaded " + frac + " of file (" + loaded + "/" + total + ")");
            bookDownloadProgress(book, frac);
        } else {
            Log.d(TAG, "book for downloadid " + downloadId + " not found");
        }
    }

    /**
     * Creates a new loader on every call and keeps only the latest one in the field.
     */
    public DownloadsCursorLoader getDownloadCursorLoader() {
        mDownloadCursorLoader = new DownloadsCursorLoader(mActivity);
        return mDownloadCursorLoader;
    }

    /**
     * Static, so it reaches DownloadManager through the outer class's static field, which
     * getInstance must have set before a load runs.
     */
    public static class DownloadsCursorLoader extends CursorLoader {
        final Loader<Cursor>.ForceLoadContentObserver mObserver;

        public DownloadsCursorLoader(Context context) {
            super(context);
            // Attached to each loaded cursor, so a change in DownloadManager's data forces a
            // reload.
            mObserver = new Loader.ForceLoadContentObserver();

        }
        /* Runs on a worker thread */
        @Override
        public Cursor loadInBackground(){
            DownloadManager.Query q = new DownloadManager.Query();
            // Only RUNNING downloads are listed; pending and paused ones are absent from the
            // cursor.
            q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor cursor = mDownloadManager.query(q);
            if (cursor != null) {
                // make sure the cursor window is filled before handing it over
                cursor.getCount();
                cursor.registerContentObserver(mObserver);
            }
            return cursor;
        }

    }
    /**
     * Check scheduled 5000 ms after an enqueue: if the stored book is still Downloading but its id
     * is not among the RUNNING downloads, it cancels that download, enqueues the same request
     * again and schedules another check.
     */
    private class DownloadCheck implements Runnable {

        private final String TAG = DownloadCheck.class.getName();
        private long mDownloadId;
        /**
         * Number of re-queues that led to this check; the check scheduled by startDownload starts
         * at 0.
         */
        private int mRetries;
        private DownloadManager.Request mRequest;

        public DownloadCheck(long downloadId, DownloadManager.Request request) {
            mRetries = 0;
            mDownloadId = downloadId;
            mRequest = request;
        }
        public DownloadCheck(long downloadId, DownloadManager.Request request, int retries) {
            mDownloadId = downloadId;
            mRequest = request;
            mRetries = retries;
        }

        @Override
        public void run() {
            LibraryRepository libraryRepository = new LibraryRepository(mActivity);
            // Each check carries the download id it was created with, and a re-queue passes the
            // new id on to the next check.
            Book book = libraryRepository.getBook(Long.valueOf(mDownloadId));
            if (book != null) {
                Log.d(TAG, "attempt " + mRetries + " updateCurrentDownloads for downloadId: " + book.getDownloadId() + " download status: " + book.getDownloadState());
                if (book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloading) {
                    Log.d(TAG, "book should be downloading, checking DLManager");
                    // Book has not started downloading (should be)
                    // Might be waiting for WiFi to turn on.
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Only RUNNING counts as started, so a pending or paused download is treated
                    // as not started and is re-queued.
                    query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
                    Cursor cursor = mDownloadManager.query(query);
                    boolean isBookDownloading = false;
                    if (cursor != null && cursor.moveToFirst()) {
                        Log.d(TAG, "downloadmanager cursor has result");
                        do {
                            Long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            Log.d(TAG, "checking downloadid "+downloadId+" vs book.downloadid "+book.getDownloadId());
                            if (downloadId == book.getDownloadId()) {
                                Log.d(TAG, "Status: " + status + " id: " + downloadId);
                                isBookDownloading = true;
                            }
                        } while (!cursor.isClosed() && cursor.moveToNext());
                    } else {
                        Log.d(TAG, "no result from downloadmanager");
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (!isBookDownloading) {
                        // cancel the stale download and enqueue the request again
                        LibraryRepository repository = new LibraryRepository(mActivity);
                        Log.d(TAG, "Book has not started download. Re-queue: " + book.getTitle());
                        // forceDownloadCancel also sets the book NotDownloaded and saves it; the
                        // lines below set Downloading again before saving, so the stored state
                        // ends as Downloading. Its mapping is dropped only if exactly one download
                        // was removed.
                        boolean res = forceDownloadCancel(book);
                        Log.d(TAG, "download force canceled:"+res);

                        long downloadId = mDownloadManager.enqueue(mRequest);
                        Log.d(TAG, "enqueuing new download "+downloadId);

                        book.setDownloadId(downloadId);
                        book.setDownloadState(DomainConstants.DOWNLOAD_STATE_Downloading);
                        mActiveDownloads.put(downloadId, book.getProductId());
                        repository.createOrUpdate(book);

                        Log.d(TAG, "Retry count: " + mRetries);
                        // A new check needs a connection and a count below 5, so checks run with
                        // counts 0 through 5 and at most six re-queues follow one startDownload;
                        // without a connection, no further check is scheduled.
                        if (Utils.isConnected(mActivity) && mRetries < 5) {
                            Handler downloadCheckHandler = new Handler();
                            downloadCheckHandler.postDelayed(new DownloadCheck(book.getDownloadId(), mRequest,++mRetries), 5000);
                        }
                    }
                } else if (book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
                    Log.d(TAG, "Book is already downloaded: "+book.getTitle());
                } else {
                    Log.d(TAG, "Book download status: "+book.getDownloadState());
                }
            }
        }

    }
}
