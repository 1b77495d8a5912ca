/*
 * Binds books to library list rows and turns taps on a row's open button, offline switch and
 * remove button into downloads, deletions, playback and e-book launches. updateSelectedBookDetails
 * fills a BookView holder and wires its listeners, which call back into onBookButtonClick,
 * onOfflineSwitchClick and onRemoveBookButtonClicked. Results come back asynchronously through the
 * download listener, remove-task and account-dialog callbacks, which update the repository, the
 * shared mBooks list and the row through the abstract forceFullRowUpdateForBook. Positions are
 * looked up by product id in mIdMap, which only setData fills, so setData must run before any
 * callback can locate a book. Connectivity is a snapshot in mIsConnected that gates opening and
 * downloading.
 */
package com.jalnolix.mondo.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.animations.ExpandAnimation;
import com.jalnolix.mondo.audio.AudioPlayer;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.domain.IDownloadListener;
import com.jalnolix.mondo.fragments.AdobeAccountDialogFragment;
import com.jalnolix.mondo.fragments.LibraryFragment;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.FontManager;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.webservices.MondoDownloadManager;
import com.jalnolix.mondo.webservices.domain.WSRemoveBookResponse;
import com.jalnolix.mondo.webservices.listeners.IRemoveBookListener;
import com.jalnolix.mondo.webservices.tasks.RemoveBookTask;
import com.peldevo.dlreader.DRMProcessorClient;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.springframework.http.ResponseEntity;

/*
* Base adapter for the library rows: book details, downloads, removal and DRM activation.
 */

public abstract class LibraryBaseBookAdapter extends ArrayAdapter<Book> implements View.OnClickListener, IDownloadListener, IRemoveBookListener, AdobeAccountDialogFragment.AdobeAccountDialogListener {

    private static final String TAG = LibraryBaseBookAdapter.class.getName();
    /**
     * Shared manager from MondoDownloadManager.getInstance; download callbacks reach this adapter
     * only while it is registered through setDownloadManagerListener.
     */
    protected final MondoDownloadManager mMondoDownloadManager;
    private View headerView;
    protected ListView listView = null;
    /**
     * Starts true but is overwritten in the constructor from the active network, and later only
     * through setIsConnected.
     */
    protected boolean mIsConnected = true;

    /**
     * Must be set before any audiobook is opened, because startAudioPlayer throws
     * IllegalStateException when it is null.
     */
    protected OnStartAudioPlayerListener mOnStartAudioPlayerListenerCallback;
    /**
     * May be null; onBookButtonClick then opens nothing for a downloaded e-book.
     */
    protected OnLaunchEbookListener onLaunchEbookListener;

    /**
     * Implemented by the host to start playback of an audiobook, for streaming or a downloaded
     * file.
     */
    public interface OnStartAudioPlayerListener {
        void onStartAudioPlayer(Book book);
    }

    /**
     * Implemented by the host to open a store e-book or a sideloaded file; the sideloaded variant
     * may throw IOException, which openSideloadedBook catches and reports.
     */
    public interface OnLaunchEbookListener {
        void onLaunchEbook(Book book);
        void onLaunchSideloadedEbook(File bookFile) throws IOException;
    }

    /**
     * US percent format, set up in the constructor with no decimals.
     */
    protected NumberFormat fmt = NumberFormat.getPercentInstance(Locale.US);
    /**
     * Maps product id to list index, rebuilt by setData; getPosition reads it, so a book with an
     * unknown id gets -1.
     */
    protected HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

    /**
     * Same list object the constructor received, until setData replaces it; removals and
     * replacements here edit it in place.
     */
    protected List<Book> mBooks;
    /**
     * Cover options for audiobook rows; both option sets are built in the constructor.
     */
    protected DisplayImageOptions optionsCD;
    protected DisplayImageOptions optionsBook;

    /**
     * Used for dialogs, the repository, preferences and the host fragment; updateToNewContext can
     * replace it.
     */
    protected FragmentActivity activity;

    /**
     * -1 is the starting value; this class never changes it.
     */
    public int selectedRow = -1;

    /**
     * -1 is the starting value; this class never changes it.
     */
    public int selectedBookIndex = -1;

    // Draws the sample ribbon and a rotated label on top of a loaded cover
    SimpleImageLoadingListener simpleImageLoadingListener = new SimpleImageLoadingListener() {
        // Composes a new bitmap of the cover's size: the cover first, then the ribbon at the
        // top-left corner, then a rotated label, and shows it in the target view, which must be a
        // RoundedImageView for the cast below.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            // A separate bitmap of the cover's size and config, so the loaded bitmap itself is
            // only read, not drawn on.
            Bitmap bmOverlay = Bitmap.createBitmap(loadedImage.getWidth(), loadedImage.getHeight(), loadedImage.getConfig());
            Bitmap ribbon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_provlas, opt);
            // Cover width over ribbon width; for a 200 px cover and a 300 px ribbon this is about
            // 0.667.
            float ratio = (float) loadedImage.getWidth() / ribbon.getWidth();
            float startX = 0f;
            float startY = 0f;
            // The ribbon is only scaled down when the cover is narrower than it
            float scale = loadedImage.getWidth() < ribbon.getWidth() ? ratio : 1f;
            // endX and endY are the ribbon's drawn bottom-right corner; with scale 0.667 a 300 x
            // 150 ribbon ends at (200, 100), with scale 1 at (300, 150).
            float endX = startX + scale * ribbon.getWidth();
            float endY = startY + ribbon.getHeight() * scale;

            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(loadedImage, new Matrix(), null);
            canvas.drawBitmap(ribbon, null, new RectF(startX, startY, endX, endY), null);
            // Turns the canvas 315 degrees around the ribbon's bottom-left corner, so the text
            // below runs diagonally across the ribbon.
            canvas.rotate(315f, startX, endY);

            Paint p = new Paint();
            p.setColor(activity.getResources().getColor(R.color.tabbar_background));
            // Text size follows the drawn ribbon height: endY 150 gives floor(24.0) = 24 px.
            p.setTextSize((float) Math.floor(endY * 0.16));
            Log.d(TAG, "X: " + endX + " Y: " + endY);
            p.setTypeface(FontManager.getInstance().getLettoBold());
            p.setTextAlign(Paint.Align.CENTER);
            String str = activity.getResources().getString(R.string.sample_read).toUpperCase();
            // Position is in the rotated coordinates, centered because of Align.CENTER: for the
            // ribbon ending at (300, 150) the anchor is (210, 135).
            canvas.drawText(str, 0, str.length(), 0.7f * endX, 0.9f * endY, p);
            ((RoundedImageView) view).setImageBitmap(bmOverlay);
        }
    };

    /**
     * The list becomes mBooks and also the ArrayAdapter's own backing list; mIdMap stays empty
     * until setData is called.
     */
    public LibraryBaseBookAdapter(FragmentActivity activity, int layoutId, List objects, ListView list) {
        super(activity, layoutId, objects);
        this.activity = activity;
        mBooks = objects;
        listView = list;
        // No decimals and at most three integer digits: 0.456 formats as "46%", 1.0 as "100%", and
        // 12.34 loses its top digit and shows "234%".
        fmt.setMaximumFractionDigits(0);
        fmt.setMaximumIntegerDigits(3);
        // Both option sets cache in memory and on disk and differ only in the placeholder shown
        // for an empty URI or a failed load.
        optionsCD = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.mp3_placeholder_iphone)
                .showImageOnFail(R.drawable.mp3_placeholder_iphone)
                .build();

        optionsBook = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.epub_placeholder_iphone)
                .showImageOnFail(R.drawable.epub_placeholder_iphone)
                .build();

        mMondoDownloadManager = MondoDownloadManager.getInstance(activity);


        // One snapshot of connectivity: a null active network counts as offline, and "connecting"
        // counts as connected.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        mIsConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    }

    /**
     * Only the activity field changes; getContext(), used for some strings here, still returns the
     * activity given to the constructor.
     */
    public void updateToNewContext(FragmentActivity context) {
        Log.e(TAG, "UPDATE TO NEW ACTIVITY");
        this.activity = context;
    }

    /**
     * Required before startAudioPlayer runs.
     */
    public void setOnStartAudioPlayerListener (OnStartAudioPlayerListener callBack) {
        mOnStartAudioPlayerListenerCallback = callBack;
    }

    /**
     * Required for opening e-books and sideloaded files.
     */
    public void setOnLaunchEbookListener(OnLaunchEbookListener onLaunchBookListener) {
        this.onLaunchEbookListener = onLaunchBookListener;
    }

    /**
     * Unregisters this adapter from the shared manager so download callbacks no longer reach it.
     */
    public void removeDownloadManagerListener() {
        if(mMondoDownloadManager != null) {
            mMondoDownloadManager.removeDownloadManagerListener(this);
        }
    }


    /**
     * Registers this adapter to receive bookDownloadSuccessful, bookDownloadFailed,
     * bookDownloadCanceled and the other download callbacks; pair it with
     * removeDownloadManagerListener.
     */
    public void setDownloadManagerListener() {
        if(mMondoDownloadManager != null) {
            mMondoDownloadManager.addDownloadManagerListener(this);
        }
    }


    /**
     * Holds the views of one row plus the book bound to it.
     */
    protected static class BookView {

        /**
         * Listeners set in updateSelectedBookDetails read this field when tapped, not when bound,
         * so rebinding the holder to another book changes which book a tap acts on.
         */
        protected Book bookData;

        protected LinearLayout container;

        protected RelativeLayout bookDetails;
        protected RelativeLayout bookCoverContainer;
        protected TextView bookDetailsAuthor;
        protected TextView bookDetailsTitle;
        protected TextView bookDetailsReadBy;
        protected TextView bookDetailsLangYear;
        protected TextView bookListAuthor;
        protected TextView bookListTitle;
        protected RelativeLayout cdCoverContainer;
        protected ImageView bookImage;
        protected ImageView cdImage;
        protected ImageView downloadedImageCd;
        protected Button bookButton;
        protected TextView infoText;
        protected ImageView bookArrow;
        protected ProgressBar progressBar;

        protected Switch offlineSwitch;
        protected TextView offlineLabel;
        protected ImageButton removeButton;
        protected TextView removeLabel;

        protected ImageButton openBookButton;
        protected TextView openBookLabel;

        protected RelativeLayout removeBookContainer;
    }


    /**
     * Refreshes every detail view of one row from bookView.bookData and re-wires its listeners; it
     * is meant to run on each bind, so every branch resets what a previous book may have set.
     */
    protected void updateSelectedBookDetails(final BookView bookView, boolean hideArrow) {
        Log.d(TAG, "updating book details...");

        bookView.bookDetailsTitle.setText(bookView.bookData.getTitle());
        bookView.bookDetailsAuthor.setText(bookView.bookData.getAuthorFirstName() + " " + bookView.bookData.getAuthorLastName());
        // A null language becomes empty, so "en" shows as "EN, " followed by the release year and
        // a missing language as ", " followed by the year.
        String lang = bookView.bookData.getLanguage();
        if(lang == null) {
            lang = "";
        }
        lang = lang.toUpperCase();


        // The year is appended as returned by getReleaseYear, without formatting.
        bookView.bookDetailsLangYear.setText(lang + ", " + bookView.bookData.getReleaseYear());
        Log.d(TAG, "setting book details with release year " + bookView.bookData.getReleaseYear());

        // A non-empty narrator shows the read-by line and removes the bottom margin of the
        // language/year line; the cast needs a LinearLayout parent.
        if(bookView.bookData.getNarrator() != null && bookView.bookData.getNarrator().length() > 0) {

            bookView.bookDetailsReadBy.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)bookView.bookDetailsLangYear.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            bookView.bookDetailsLangYear.setLayoutParams(lp);

            bookView.bookDetailsReadBy.setText(getContext().getResources().getText(R.string.read_by_label) + ": " + bookView.bookData.getNarrator());
        } else {

            // Without a narrator the language/year line gets the no-narrator bottom margin, and
            // the read-by line is hidden and cleared so a recycled row keeps no old name.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)bookView.bookDetailsLangYear.getLayoutParams();
            lp.setMargins(0,0,0,activity.getResources().getDimensionPixelSize(R.dimen.bookdetails_langyear_margin_no_narrator));
            bookView.bookDetailsLangYear.setLayoutParams(lp);

            bookView.bookDetailsReadBy.setVisibility(View.GONE);
            bookView.bookDetailsReadBy.setText("");
        }

        // The caller decides whether the expand arrow is shown.
        if(hideArrow) {
            bookView.bookArrow.setVisibility(View.GONE);
        } else {
            bookView.bookArrow.setVisibility(View.VISIBLE);

        }


        // Physical format 4 is an audiobook, 10 and 12 are e-books
        if(bookView.bookData.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
            // An audiobook only distinguishes downloading (label offers cancel) from any other
            // state (label offers listening).
            switch(bookView.bookData.getDownloadState()) {
                case DomainConstants.DOWNLOAD_STATE_Downloading: // downloading
                    bookView.openBookLabel.setText(R.string.cancel_download);
                    break;
                default:
                    bookView.openBookLabel.setText(R.string.listen_book);
                    break;
            }
        } else if (bookView.bookData.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_Electronic || bookView.bookData.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_ElectronicSingle)  {
                // Download state: 0 not downloaded, 1 downloaded, 2 downloading
                switch(bookView.bookData.getDownloadState()) {
                    case DomainConstants.DOWNLOAD_STATE_NotDownloaded:
                        bookView.openBookLabel.setText(R.string.download_book);
                        break;
                    case DomainConstants.DOWNLOAD_STATE_Downloaded:
                        bookView.openBookLabel.setText(R.string.read_book);
                        break;
                    case DomainConstants.DOWNLOAD_STATE_Downloading:
                        bookView.openBookLabel.setText(R.string.cancel_download);
                        break;
                    default:
                        bookView.openBookLabel.setText(R.string.download_book);
                        break;
            }
        }

        // Every open-button tap goes through onBookButtonClick, which picks the action from the
        // book's state at tap time.
        bookView.openBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBookButtonClick(bookView.bookData);
            }
        });

        // Cleared before setChecked so setting the switch for this binding does not fire the
        // listener of an earlier binding and start a download or delete.
        bookView.offlineSwitch.setOnCheckedChangeListener(null);
        // Checked for every state except not-downloaded, so a download in progress also shows as
        // offline.
        if(bookView.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_NotDownloaded) {
            bookView.offlineSwitch.setChecked(false);
        } else {
            bookView.offlineSwitch.setChecked(true);
        }

        // Library status 3 is a sideloaded book
        if(bookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded) {
            Log.d(TAG, "sideloaded books can not be switched online/offline");
            bookView.offlineSwitch.setEnabled(false);
            bookView.offlineSwitch.setChecked(true);
            // The switch is disabled and stays without a listener, so a sideloaded row always
            // shows its file as offline.
            bookView.offlineSwitch.setOnCheckedChangeListener(null);
        } else {
            bookView.offlineSwitch.setEnabled(true);
            // Set only after the checked state is applied, so just user toggles reach
            // onOfflineSwitchClick.
            bookView.offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    onOfflineSwitchClick(bookView.bookData, b);
                }
            });
        }

        // The remove button always gets a listener, even while its container is faded out below.
        bookView.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveBookButtonClicked(bookView.bookData);
            }
        });


        // Offline, the open button is dimmed and disabled.
        if(!mIsConnected) {
            bookView.openBookButton.setAlpha(.4f);
            bookView.openBookButton.setEnabled(false);
        } else {
            bookView.openBookButton.setAlpha(1f);
            bookView.openBookButton.setEnabled(true);
        }

        // Runs after the connectivity check, so a downloaded book stays openable offline.
        if(bookView.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
            bookView.openBookButton.setAlpha(1f);
            bookView.openBookButton.setEnabled(true);
        }

        // The remove controls fade in only for full-subscription and sideloaded books and fade to
        // transparent for every other status.
        if(bookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull ||
                bookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded) {
            bookView.removeBookContainer.animate().alpha(1.0f);
        } else {
            bookView.removeBookContainer.animate().alpha(0.0f);
        }
    }

    public View getHeaderView(){
        return headerView;
    }

    public void setHeaderView(View headerView){
        this.headerView=headerView;
    }

    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    /**
     * Resets a book to not-downloaded: removes its file and temp file, persists the new state and,
     * if the book is in mIdMap, replaces the list entry and redraws its row.
     */
    protected void deleteBook(Book book) {
        boolean del = DeviceUtils.deleteFileForBook(book);
        Log.d(TAG, "book file was deleted:" + del);

        del = DeviceUtils.deleteTempFileForBook(book);
        Log.d(TAG, "temp book file was deleted:" + del);

        // The state is reset even when a file deletion reports false, so the row and repository
        // never claim a file that is gone.
        book.setDownloadState(DomainConstants.DOWNLOAD_STATE_NotDownloaded);

        LibraryRepository repo = new LibraryRepository(activity);
        repo.createOrUpdate(book);

        // -1 means the book is missing from mIdMap, for example before setData ran; then the
        // repository is updated but the list and row are left as they are.
        int pos = getPosition(book);
        if (pos < 0) {
            Log.w(TAG, "could not find book for deleted update");
        }else{
            mBooks.set(pos, book);
            forceFullRowUpdateForBook(book);
        }
    }

    /**
     * isChecked true asks to keep the book offline; false asks to drop the local copy or cancel
     * its download.
     */
    protected void onOfflineSwitchClick(Book book, boolean isChecked) {
        Log.d(TAG, "online/offline changed for book " + book.getTitle());
        if(isChecked) {
            Log.d(TAG, "book available offline pressed: " + isChecked);

            // With no connection, a dialog with only the OK button explains offline mode and no
            // download starts.
            if(!mIsConnected) {
                BookDialog bookDialog = new BookDialog.Builder(book)
                        .setUseCancelButton(false)
                        .resTitle(R.string.offline)
                        .resMessage(R.string.offline_mode_active)
                        .build();
                showBookDialog(bookDialog);
            } else {
                // Known formats download only from not-downloaded; a book already downloading or
                // downloaded is left alone, and any other format gets a toast.
                switch(book.getPhysicalFormat()) {
                    case DomainConstants.PHYSICAL_FORMAT_DownloadableMp3:
                        if(book.getDownloadState()==DomainConstants.DOWNLOAD_STATE_NotDownloaded) {
                            Log.d(TAG, "book is audiobook, start downloading");
                            startDownload(book);
                        } else {
                            Log.d(TAG, "book is already in some state of download. do nothing");
                        }
                        break;
                    case DomainConstants.PHYSICAL_FORMAT_Electronic:
                    case DomainConstants.PHYSICAL_FORMAT_ElectronicSingle:
                        if(book.getDownloadState()==DomainConstants.DOWNLOAD_STATE_NotDownloaded) {
                            Log.d(TAG, "book is e-book, start downloading");
                            startDownload(book);
                        } else {
                            Log.d(TAG, "book is already in some state of download. do nothing");
                        }
                        break;
                    default:
                        Log.d(TAG, "something not implemented yet");
                        Toast.makeText(activity, "Hanteras inte \u00e4nnu", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        } else {
            Log.d(TAG, "book available offline pressed: " + isChecked);

            // Shared by both cases below; other states build nothing and show no dialog.
            BookDialog.Builder bookDialogBuilder = new BookDialog.Builder(book);

            switch(book.getDownloadState()) {
                // forceRefreshLibrary makes cancel redraw the row, putting the switch back to
                // checked because the book is still downloaded; OK deletes the file through
                // deleteBook.
                case DomainConstants.DOWNLOAD_STATE_Downloaded:
                    Log.d(TAG, "book is downloaded, confirm delete");

                    BookDialog bookDialog = bookDialogBuilder
                            .forceRefreshLibrary(true)
                            .setDeleteBook(true)
                            .resMessage(R.string.delete_book_confirm)
                            .resTitle(R.string.archive)
                            .build();

                    showBookDialog(bookDialog);
                    break;
                // A cancel-download dialog: showBookDialog swaps its buttons to Yes and No, Yes
                // cancels through the download manager and No redraws the row.
                case DomainConstants.DOWNLOAD_STATE_Downloading:
                    Log.d(TAG, "book is downloading, confirm cancel");

                    bookDialog = bookDialogBuilder
                            .forceCancelDownload(true)
                            .forceRefreshLibrary(true)
                            .setDeleteBook(true)
                            .resMessage(R.string.cancel_download_confirm)
                            .build();

                    showBookDialog(bookDialog);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds an AlertDialog from a BookDialog's flags: a message, an optional title, OK that may
     * call deleteBook, an optional cancel, and for cancel-download requests a Yes/No pair that
     * replaces OK and cancel.
     */
    protected void showBookDialog(final BookDialog bookDialog) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setMessage(bookDialog.getResMessage())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        dialog.dismiss();
                        if(bookDialog.getDeleteBook()) {
                            deleteBook(bookDialog.getBook());
                        }
                    }
                });

                // A title id of 0 means no title; 0 is never a valid resource id.
                if (bookDialog.getResTitle() != 0) {
                    dialogBuilder.setTitle(bookDialog.getResTitle());
                }

                // Cancel only redraws the row when forceRefreshLibrary is set, which undoes a
                // switch toggle the user backed out of.
                if (bookDialog.useCancelButton()) {
                    dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int btn) {
                            dialog.dismiss();
                            if(bookDialog.isForceRefreshLibrary()) {
                                forceFullRowUpdateForBook(bookDialog.getBook());
                            }
                        }
                    });
                }


                // AlertDialog.Builder keeps the last button set for each slot, so this replaces
                // the OK and cancel buttons set above. Yes cancels through the download manager
                // instead of calling deleteBook, and No closes the dialog and redraws the row like
                // cancel.
                if (bookDialog.isForceCancelDownload()) {
                    dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            MondoDownloadManager.getInstance(activity).forceDownloadCancel(bookDialog.getBook());
                            forceFullRowUpdateForBook(bookDialog.getBook());
                        }
                    });

                    dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if(bookDialog.isForceRefreshLibrary()) {
                                forceFullRowUpdateForBook(bookDialog.getBook());
                            }
                        }
                    });
                } else {
                    if (bookDialog.useCancelButton()) {
                        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                dialog.dismiss();
                                if(bookDialog.isForceRefreshLibrary()) {
                                    forceFullRowUpdateForBook(bookDialog.getBook());
                                }
                            }
                        });
                    }
                }
                // show() both builds and displays the dialog; the buttons act only after a user
                // tap.
                dialogBuilder.show();
    }

    /**
     * Marks the book downloading with zero progress and saves it before handing it to the manager,
     * so the repository and the redrawn row show the download at once.
     */
    protected void startDownload(Book book) {
        LibraryRepository repo = new LibraryRepository(activity);
        book.setDownloadState(DomainConstants.DOWNLOAD_STATE_Downloading);
        // Start progressbar at 0
        book.setDownloadProgress(0f);
        repo.createOrUpdate(book);
        mMondoDownloadManager.downloadBook(book);
        // Redraws the row so the label turns to cancel and the switch reads checked.
        forceFullRowUpdateForBook(book);
    }

    /**
     * Subclasses rebind the row showing this book; callers use it after every state change.
     */
    protected abstract void forceFullRowUpdateForBook(Book book);

    /**
     * Returns the visible row for the book, or null; callers treat null as a row that is not
     * currently shown.
     */
    protected abstract View rowViewForBook(Book book);

    /**
     * Subclasses hide the expand arrow in the given row view.
     */
    protected abstract void hideArrow(View bookView);

    /**
     * Asks for confirmation, then removes the book: sideloaded books only from this device, any
     * other through RemoveBookTask, whose result arrives in removeBookSuccess or removeBookFailed.
     */
    protected void onRemoveBookButtonClicked(final Book book) {

        Log.d(TAG, "remove book clicked");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.remove)
                .setMessage(getContext().getString(R.string.remove_message, book.getTitle()))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int n) {

                        // Starts the library's pull-to-refresh spinner; each removal path stops it
                        // again. The cast assumes the host activity is a MainActivity.
                        if (activity != null) {
                            LibraryFragment fl = ((MainActivity) activity).getmLibraryFragment();
                            if (fl != null) {
                                fl.getmPullToRefreshLayout().setRefreshing(true);
                            }
                        }

                        // Only checked for audiobooks and only if a player already exists, so no
                        // player is created just to compare books.
                        if(book.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3 && AudioPlayer.hasInstance()) {
                            Log.d(TAG, "audioplayer exists");
                            AudioPlayer ap = AudioPlayer.getInstance(activity, null);
                            if(ap != null) {
                                Book currentBook = ap.getBookToPlay();
                                if(currentBook != null) {
                                    Log.d(TAG, "audioplayer is currently playing " + currentBook.getTitle() + ", we removed " + book.getTitle());
                                    // Books match by product id; a null id on the playing book
                                    // never matches.
                                    if(currentBook.getProductId() != null && currentBook.getProductId().equals(book.getProductId())) {
                                        Log.d(TAG, "playing book was deleted. stopping player");
                                        if (activity != null) {
                                            // A broadcast rather than a direct call asks the
                                            // player to close.
                                            Intent closeIntent = new Intent("com.jalnolix.player.key_close");
                                            activity.sendBroadcast(closeIntent);
                                        }
                                    }
                                }
                            }
                        }

                        // Sideloaded books are only removed locally
                        if (book.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded) {
                            try {
                                boolean del = DeviceUtils.deleteFileForBook(book);
                                Log.d(TAG, "book file was deleted:" + del);
                            } catch (Exception ex) {
                                Log.w(TAG, "could not delete local files for book");
                            }

                            try {
                                LibraryRepository repo = new LibraryRepository(activity);
                                repo.delete(book);
                            } catch (Exception ex) {
                                Log.e(TAG, "could not delete book locally", ex);
                            }

                            // A file-format string containing this marker is recorded through
                            // addRemovedSample before the list reloads.
                            if(book.getBookFileFormat().contains("provlas_jalnolix")) {
                                Log.d(TAG, "removed book is samplebook, add to list of removed so we dont add it again if library is empty");
                                MondoPreferences.getInstance(activity).addRemovedSample(book.getBookFileFormat());
                            }

                            // The sideloaded path has no server call, so the spinner is stopped
                            // here.
                            if (activity != null) {
                                LibraryFragment fl = ((MainActivity) activity).getmLibraryFragment();
                                if (fl != null) {
                                    fl.getmPullToRefreshLayout().setRefreshComplete();
                                }
                            }
                            // Same collapse-then-reload sequence as removeBookSuccess; an
                            // off-screen row skips the animation and with it the delayed list
                            // update.
                            View bookView = rowViewForBook(book);
                            if (bookView == null) {
                                Log.d(TAG, "no bookview for book after remove, probably scrolled out of sight");
                            } else {
                                hideArrow(bookView);
                                View bookDetails = bookView.findViewById(R.id.bookDetails);
                                if (bookDetails != null) {
                                    // Collapses the details panel to height 0 over 300 ms before
                                    // the book leaves the list.
                                    ExpandAnimation expandAni = new ExpandAnimation(bookDetails, 300, activity, 0f);
                                    expandAni.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Posted so the list update runs as a separate task after the animation
                                            (new Handler()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The removal and reload wait 200 ms after the
                                                    // collapse ends, so the row disappears only once it
                                                    // is closed; the reload uses the saved filter.
                                                    mBooks.remove(book);
                                                    if (activity != null) {
                                                        LibraryFragment fl = ((MainActivity) activity).getmLibraryFragment();
                                                        if (fl != null) {
                                                            int filter = MondoPreferences.getInstance(activity).getFilter();
                                                            fl.reloadLibraryFromRepoWithType(filter, true);
                                                            fl.updateNumBooksOnFilterButtons();
                                                        }
                                                    }
                                                }
                                            }, 200);

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    bookDetails.startAnimation(expandAni);
                                }
                            }

                        } else {
                            // this receives the result; non-sideloaded books are removed from the
                            // local repository only after the server confirms.
                            RemoveBookTask ws = new RemoveBookTask(LibraryBaseBookAdapter.this, book);
                            ws.execute();
                        }

                    }
                }).show();

    }

    /**
     * @param book book to be played
     */
    protected void startAudioPlayer(Book book) {
        // Fails fast when the host never called setOnStartAudioPlayerListener.
        if (mOnStartAudioPlayerListenerCallback == null) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mOnStartAudioPlayerListenerCallback.onStartAudioPlayer(book);
    }

    /**
     * Posts the scroll to the calling thread's looper, so it runs after the current message is
     * done rather than inline; the offset is cut to whole pixels.
     */
    public static void smoothScrollToPositionFromTop(final AbsListView view, final int position, final float offset) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                view.smoothScrollToPositionFromTop(position, (int) offset);
            }
        });
    }


    /**
     * Picks one action in fixed order: do nothing when offline and not downloaded, refuse an
     * audiobook without entitlement, require device activation for DRM formats, then act on the
     * download state.
     */
    protected void onBookButtonClick(Book book) {
        Log.d(TAG, "open book clicked " + book.getTitle());

        // A downloaded book still opens offline; anything else needs a connection.
        if(!mIsConnected && book.getDownloadState()!=DomainConstants.DOWNLOAD_STATE_Downloaded) {
            Log.d(TAG, "no connection, do not open the book.");
        } else if(book.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3 &&
                book.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_NoEntitlement) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.no_active_subscription_title)
                    .setMessage(getContext().getString(R.string.no_active_subscription))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int btn) {
                            dialog.dismiss();
                        }
                    });

            dialogBuilder.show();
        } else {
            // DRM types 1 and 2 need an activated Adobe device
            switch(book.getIsDrm()) {
                // Both DRM cases share the check; if the device is not activated the account
                // dialog opens and this method returns, and onActivationSuccess later calls it
                // again for the same product.
                case DomainConstants.BOOK_FORMAT_DRM_PDF:
                case DomainConstants.BOOK_FORMAT_DRM_EPUB: {
                    if(!DRMProcessorClient.getInstance().isDeviceActivated()) {
                        showAdobeAccountDialogFragment(book.getProductId());
                        return;
                    }
                }
            }
            // Downloaded: play the audiobook or launch the e-book. Not downloaded: download an
            // e-book or stream an audiobook. Downloading: confirm a cancel.
            switch(book.getDownloadState()) {
                case DomainConstants.DOWNLOAD_STATE_Downloaded:
                    if(book.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
                        Log.d(TAG, "is audiobook");
                        startAudioPlayer(book);
                    } else {
                        if(book.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_Electronic ||
                                book.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_ElectronicSingle) {
                            Log.d(TAG, "is ebook");

                            if(onLaunchEbookListener != null) {
                                onLaunchEbookListener.onLaunchEbook(book);
                            }
                        }
                    }
                    break;
                // An audiobook that is not downloaded is handed to the player to stream instead of
                // being downloaded.
                case DomainConstants.DOWNLOAD_STATE_NotDownloaded:
                    if(book.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_Electronic ||
                            book.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_ElectronicSingle) {
                        Log.d(TAG, "is ebook but not yet downloaded. Start the download");
                        startDownload(book);
                    } else if(book.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
                        Log.d(TAG, "try streaming mp3");
                        startAudioPlayer(book);
                    }
                    break;

                // Unlike the switch path there is no forceRefreshLibrary, so No only closes the
                // dialog.
                case DomainConstants.DOWNLOAD_STATE_Downloading:
                    Log.d(TAG, "book is downloading, confirm cancel");
                    BookDialog bookDialog = new BookDialog.Builder(book)
                            .forceCancelDownload(true)
                            .setDeleteBook(true)
                            .resMessage(R.string.cancel_download_confirm)
                            .build();
                    showBookDialog(bookDialog);
                    break;
                default:
                    break;
            }
        }
    }

    // Looks up a book's position in the list by its product id

    @Override
    public int getPosition(Book item) {
        // Looks the product id up in mIdMap instead of searching the list: after setData on ids A,
        // B, C, a book with id B gives 1, and a null book or unknown id gives -1.
        int res = -1;
        if (mIdMap != null && item !=null &&mIdMap.containsKey(item.getProductId())) {
            res = mIdMap.get(item.getProductId());
        } else {
            Log.w(TAG, "trying to get pos in list " + mIdMap + " for book " + (item == null ? null : item.getProductId()));
            res = -1;
        }
        return res;
    }

    /**
     * Reports ids as stable to the list view.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Reports progress 1, which does nothing here unless a subclass overrides
     * downloadProgressReport, then swaps the finished book into the list and redraws its row.
     */
    @Override
    public void bookDownloadSuccessful(Book book) {
        Log.d(TAG, "book downloaded: " + book.getTitle() + " status " + book.getDownloadState() + " format " + book.getBookFileFormat());
        downloadProgressReport(book, 1f);
        int pos = getPosition(book);
        if (pos < 0) {
            Log.w(TAG, "could not find book for progress update");
        } else {
            mBooks.set(pos, book);
            forceFullRowUpdateForBook(book);
        }
    }

    /**
     * Any exception while launching, including an IOException from the listener, is logged and
     * shown as a verify-file error dialog instead of being thrown.
     */
    protected void openSideloadedBook(File bookFile) {
        try {
            onLaunchEbookListener.onLaunchSideloadedEbook(bookFile);
        } catch (Exception ex) {
            Log.e(TAG, "failed to open sideloaded book for Reading", ex);
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.general_error)
                        .setMessage(R.string.verify_file)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }


    /**
     * Empty here; subclasses may override it to show progress.
     */
    @Override
    public void downloadProgressReport(Book book, float progress) {
    }

    /**
     * Shows a download error, then resets the book to not-downloaded.
     */
    @Override
    public void bookDownloadFailed(Exception e, Book book) {
        Log.e(TAG, "book download failed", e);
        // Wrapped so a dialog that cannot be shown does not stop deleteBook below.
        try {
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.download_heading)
                        .setMessage(R.string.download_error)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        } catch (Exception ex) {
            Log.d(TAG, "error showing dialog", ex);
        }
        deleteBook(book);
    }

    /**
     * A canceled download is cleaned up like a failed one, without a dialog.
     */
    @Override
    public void bookDownloadCanceled(Book book) {
        Log.d(TAG, "book download canceled " + book.getProductId());
        deleteBook(book);
    }


    //////////////////////////////////////////////////// WS CALLBACKS /////////////////////////////////////////////////////////////////////////////

    @Override
    public void removeBookSuccess(ResponseEntity<WSRemoveBookResponse> response) {
        // Stops the spinner started in onRemoveBookButtonClicked before checking the response, so
        // it stops even when the response is empty.
        if (activity != null) {
            LibraryFragment fl = ((MainActivity) activity).getmLibraryFragment();
            if (fl != null) {
                fl.getmPullToRefreshLayout().setRefreshComplete();
            }
        }
        // Without a deleted book in the body nothing local changes and the row stays.
        if (response == null || response.getBody() == null || response.getBody().getDeletedBook() == null) {
            Log.w(TAG, "no book in delete response, skip");
            return;
        }

        // The book comes from the server response, so its download state is the one the response
        // carries.
        final Book book = response.getBody().getDeletedBook();
        // Local files are deleted only for downloaded or downloading books; a not-downloaded book
        // has none.
        if (book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded ||
                book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloading) {
            try {
                boolean del = DeviceUtils.deleteFileForBook(book);
                Log.d(TAG, "book file was deleted:" + del);

                del = DeviceUtils.deleteTempFileForBook(book);
                Log.d(TAG, "temp book file was deleted:" + del);

            } catch (Exception ex) {
                Log.w(TAG, "could not delete local files for book");
            }
        }

        // A repository failure is only logged; the row still collapses and the list reloads.
        try {
            LibraryRepository repo = new LibraryRepository(activity);
            repo.delete(response.getBody().getDeletedBook());

        } catch (Exception ex) {
            Log.e(TAG, "could not delete book locally", ex);
        }

        if (activity != null) {
            LibraryFragment fl = ((MainActivity) activity).getmLibraryFragment();
            if (fl != null) {
                fl.getmPullToRefreshLayout().setRefreshComplete();
            }
        }
        // Collapses the row's details and, 200 ms after the animation, removes the book from
        // mBooks and reloads the library with the saved filter; an off-screen row skips both
        // steps.
        View bookView = rowViewForBook(book);
        if (bookView == null) {
            Log.d(TAG, "no bookview for book after remove, probably scrolled out of sight");
        } else {
            hideArrow(bookView);
            View bookDetails = bookView.findViewById(R.id.bookDetails);
            if (bookDetails != null) {
                ExpandAnimation expandAni = new ExpandAnimation(bookDetails, 300, activity, 0f);
                expandAni.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Posted so the list update runs as a separate task after the animation
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Removed by equals on the response's book object.
                                mBooks.remove(book);
                                Log.d(TAG, "run anim");
                                if (activity != null) {
                                    Log.d(TAG, "get fragment");
                                    LibraryFragment fl = ((MainActivity) activity).getmLibraryFragment();
                                    if (fl != null) {
                                        Log.d(TAG, "fragment exists");
                                        int filter = MondoPreferences.getInstance(activity).getFilter();
                                        fl.reloadLibraryFromRepoWithType(filter, true);
                                        fl.updateNumBooksOnFilterButtons();
                                    }
                                }
                            }
                        }, 200);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bookDetails.startAnimation(expandAni);
            }
        }
    }

    /**
     * Stops the spinner and shows a network error; the book stays in the repository and the list.
     */
    @Override
    public void removeBookFailed(Exception e, ResponseEntity<WSRemoveBookResponse> response) {
        Log.e(TAG, "remove book failed", e);
        if (activity != null) {
            LibraryFragment fl = ((MainActivity) activity).getmLibraryFragment();
            if (fl != null) {
                fl.getmPullToRefreshLayout().setRefreshComplete();
            }
        }
        // Unlike the success path, activity is not checked for null here.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.remove)
                .setMessage(R.string.network_error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows the error text as given, then resets the book so it can be downloaded again.
     */
    @Override
    public void bookFulfillmentFailed(String errorMessage, Book book) {
        Log.e(TAG, "book download failed: " + errorMessage);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.general_error)
                .setMessage(errorMessage)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
        deleteBook(book);
    }

    /**
     * Resets the book, since no usable file exists without activation, then asks for activation;
     * on success the open is retried.
     */
    @Override
    public void deviceNotActivated(Book book) {
        Log.d(TAG, "device not activated");
        deleteBook(book);
        showAdobeAccountDialogFragment(book.getProductId());
    }

    /**
     * Registers this adapter as the dialog's listener, so onActivationSuccess or
     * onActivationFailed runs with the product id passed in; does nothing when activity is null.
     */
    private void showAdobeAccountDialogFragment(String productId) {
        if(activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            AdobeAccountDialogFragment adobeAccountDialogFragment = AdobeAccountDialogFragment.newInstance(productId);
            adobeAccountDialogFragment.setAdobeAccountDialogListener(this);
            adobeAccountDialogFragment.show(fm, "adobe_account_dialog_fragment");
        }
    }

    /**
     * Re-reads the book from the repository so the retry sees its stored state, swaps it into the
     * list if mIdMap knows it, then runs onBookButtonClick as if the user tapped again.
     */
    @Override
    public void onActivationSuccess(String bookProductId) {
        LibraryRepository libraryRepository = new LibraryRepository(activity);
        Book book = libraryRepository.getBook(bookProductId);
        int pos = getPosition(book);
        if (pos >= 0) {
            mBooks.set(pos, book);
        }
        onBookButtonClick(book);
    }

    /**
     * Only logged; the book stays not downloaded and no dialog follows.
     */
    @Override
    public void onActivationFailed(String errorMessage) {
        Log.d(TAG, "Failed to activate device: " + errorMessage);
    }


    @Override
    public void onClick(View view) {
        // Required by View.OnClickListener; row buttons use their own listeners
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Book> getmBooks() {
        return mBooks;
    }

    /**
     * Only mBooks and mIdMap change here; the list handed to the ArrayAdapter constructor is still
     * what getCount and getItem use.
     */
    public void setData(List<Book> books) {
        mBooks = books;
        // Rebuilt from scratch so ids of books no longer in the list are dropped; with a duplicate
        // product id the later index wins.
        mIdMap.clear();
        for (int i = 0; i < mBooks.size(); ++i) {
            mIdMap.put(books.get(i).getProductId(), i);
        }
    }
}
