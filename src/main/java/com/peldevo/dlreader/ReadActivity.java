/*
 * Displays one open book and lets the reader page through it, annotate it and change reading
 * options. handleIntent opens the shared book on the application object, wraps it in an
 * RMBookAdapter and builds a PageTurner whose PTAdapter creates one PageView per screen. Each
 * PageView renders its page through the native book on a background operation queue into cached
 * RMSurface bitmaps, and draws links, search hits, highlights and the selection on an overlay.
 * PageView also handles panning, pinch zoom, link taps and long-press word selection. Reading
 * position and bookmarks are written to the LibraryRepository and exchanged with a backend through
 * SyncManager, whose callbacks return to this activity; font, theme and brightness choices from
 * the popup are stored in preferences and applied by updateCSSTheme.
 */
package com.peldevo.dlreader;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.ISyncManagerBookPosListener;
import com.jalnolix.mondo.domain.SyncManager;
import com.jalnolix.mondo.fragments.BookmarkListFragment;
import com.jalnolix.mondo.fragments.SideMenuFragment;
import com.jalnolix.mondo.fragments.TocListFragment;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.model.Bookmark;
import com.jalnolix.mondo.popups.FontSettingsPopupWindow;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookPositionResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookmarkResponse;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMContentIterator;
import com.peldevo.dlreader.jni.RMContentIteratorFlags;
import com.peldevo.dlreader.jni.RMHitTestFlags;
import com.peldevo.dlreader.jni.RMLinkInfo;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMLog;
import com.peldevo.dlreader.jni.RMSurface;
import com.peldevo.provider.DLReaderDataCommon;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * This Activity handles most the stuff to read and draw a book file
 *
 */
public class ReadActivity extends FragmentActivity implements EditBookmarkDialog.EditBookmarkDialogListener, FontSettingsPopupWindow.OnSelectReaderOptionsListener, ISyncManagerBookPosListener, TocListFragment.OnTocItemClickListener, BookmarkListFragment.OnBookmarkItemClickListener{
	@SuppressWarnings("unused")
	private static final String TAG = ReadActivity.class.getName();
	/**
	 * Filled from the theme's text highlight color in handleIntent; it must be set before
	 * makePaintObjects, which copies it into linkPaint.
	 */
	private static int m_linkHighlightColor = 0;

	/**
	 * Action ids for the shared highlight popup; OnHighlightActionItemClickListener switches on
	 * these values, so they must stay distinct.
	 */
	private static final int EDIT_HIGHLIGHT = 2;
    private static final int DELETE_HIGHLIGHT = 1;
	private static final int CREATE_HIGHLIGHT = 0;

    private static final int HIGHLIGHT_OPACITY = 160; // 63%
    /**
     * Bounds for mCurrZoomFactor, which is relative to the page's fit-to-screen zoom: 1 shows the
     * whole page fitted, 5 shows it five times larger.
     */
    private static final float ZOOM_MIN = 1;
    private static final float ZOOM_MAX = 5;
    
	// enums for intent data
	public static final String SEARCH_RESULT_START = "searchResultStart";
	public static final String SEARCH_RESULT_END = "searchResultEnd";

    // Constants to identify the two different dialogs we can pop up in this
    // class
    private static final int GET_RESULT    = 1;
	private static final int ONE_BUTTON_ALERT = 1;
	
	/**
	 * These keys are read both as Intent extras and as saved-state keys in handleIntent, so the
	 * names in onSaveInstanceState must match them.
	 */
	public final static String FILE_NAME = "fileName";

    public static final String URI = "uri";
    public final static String PASSWORD = "password";
    
    public final static String MONDO_PRODUCT_ID = "productId";
    public final static String SYNC_DATA_FETCHED = "booksyncdatafetched";

    public static final int REQUEST_ID = 35;
    /**
     * setBrightness adds SCREEN_BRIGHTNESS_MIN to the stored value and divides by
     * SCREEN_BRIGHTNESS_MAX, so a stored 0 becomes 40/255 of full brightness.
     */
    public static final int SCREEN_BRIGHTNESS_MAX = 255;
    public static final int SCREEN_BRIGHTNESS_MIN = 40;
    

	private PageTurner m_pageTurner;	// custom UI pageturner widget
	private PTAdapter m_ptAdapter;      // custom UI adapter for our pageturner
	private RMBookAdapter mBookAdapter; // main interface between this class and the RMSDK components
    private FontSettingsPopupWindow mFontSettingsPopupWindow;
	
	/**
	 * When m_bookmarkHitBoxSize is null, bookmarkHitTest reports no hit, so touches never start in
	 * the bookmark box.
	 */
	private Bitmap m_bookmarkBitmap;
	private Point m_bookmarkHitBoxSize;
	
	/**
	 * One popup is shared by all page views; its action items are removed and re-added to fit each
	 * context, and the item ids match the highlight action constants.
	 */
	private QuickAction textAction = null;
	private ActionItem createHighlightAction = null;
	private ActionItem deleteHighlightAction = null;
	private ActionItem editHighlightAction = null;

	/**
	 * Theme and font indices match those stored in preferences and offered by the font settings
	 * popup; updateCSSTheme maps each pair to a CSS media type.
	 */
	private static final int THEME_NORMAL = 0;
	private static final int THEME_SEPIA = 1;
	private static final int THEME_NIGHT = 2;
	
	private static final int FONT_MINION = 0;
	private static final int FONT_MYRIAD = 1;
	private static final int FONT_COURIER = 2;
	private int selectedTheme = THEME_NORMAL;
	private int selectedFont = FONT_MINION;	

    private String m_bookFileName; // filename/name of the book file
    private Uri m_bookURI; // uri of book record in the app's database

    /**
     * mondoBook is the library record for the open book; it stays null when the book was opened
     * from a file URI alone, and many paths check for that.
     */
    private String mondoProductId;
    private Book mondoBook;

	/**
	 * Zoom and pan carried from one PageView to the next so a newly built page starts at the same
	 * zoom; set in onScaleEnd and on finger up.
	 */
	private float mGlobalZoomFactor = 1.0f;
	private float mGlobalPanX = 0.0f;
	private float mGlobalPanY = 0.0f;

	/**
	 * Part of both the page cache tag and each RMSurface, so bitmaps rendered in one orientation
	 * are not reused in the other.
	 */
	private int m_orientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * True while the page turner reports any scroll state other than idle.
	 */
	public boolean isTurning;
	
	/**
	 * Read by onCreateDialog and onPrepareDialog; showErrorBox sets it just before showing the
	 * dialog.
	 */
	public String lastErrorMessage = null;
	/**
	 * Preference values are 0 for reflow on and 1 for off, which is the reverse of the database
	 * column written in setDBReflowField.
	 */
	private static final String REFLOW_PREF = "reflow";
	private static final int REFLOW_ON = 0;
	private static final int REFLOW_OFF = 1;


	/**
	 * One static toast is reused, so a new notification replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private static Toast toast = null;

    /**
     * An LRU cache of rendered page surfaces, keyed by page cache tag.
     */
    private LruCache<String, RMSurface> m_memoryCache;
	
	/**
	 * m_searchResult is drawn by PageView.onDraw; m_selectedText is the live selection;
	 * m_initialSelectedText is the word under the start of a long press; m_lastContextMenuAnchor
	 * is the range the popup was last shown for.
	 */
	private SearchResult m_searchResult = null;
	private TextRange m_selectedText = null;
    private TextRange m_initialSelectedText = null;
    private TextRange m_lastContextMenuAnchor = null;

	// layout parameters for the spinner
	private static final FrameLayout.LayoutParams mSpinnerLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER);
	
	/**
	 * Shared by the page, hi-res and annotation image views, so all three fill the PageView and
	 * line up.
	 */
	private static final FrameLayout.LayoutParams mPageLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER);
	
	private static SharedPreferences viewerPreferences;
	private static SharedPreferences.Editor viewerPreferencesEditor;

	/**
	 * hasFetchedPositionAndBookmarks stops a second fetch in the same foreground period; onStop
	 * clears it and onSaveInstanceState carries it across recreation.
	 */
	private SyncManager syncMan;
	private boolean hasFetchedPositionAndBookmarks = false;
	
	MondoApplication mondoApplication;
	
	/**
	 * The smaller of its x and y dpi is passed to RMBook when the book is opened.
	 */
	DisplayMetrics metrics;
	
	/**
	 * Built by makePaintObjects with a shared alpha; onDraw uses them for links, search hits,
	 * stored highlights and the live selection.
	 */
	Paint linkPaint;
	Paint searchResultPaint;
	Paint textHighlightPaint;
	Paint selectedTextPaint;
    
    /** Google Analytics */
    private Tracker mTracker;    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The font popup is only created on a fresh start; after recreation any open table of
		// contents is hidden instead.
		if (savedInstanceState == null) {
			createFontSettingsPopupWindow();
		} else {
			dismissToc();
		}
		
		// Runs on every create: a restored table-of-contents fragment is removed and a fresh
		// hidden one is added.
		createTocFragment();
	 	
	 	Log.d(TAG, "creating toc fragment.");
	
		// Get the Intent that started this Activity
		Intent intent = getIntent();
		handleIntent(intent,savedInstanceState);
	
		// Fetched after handleIntent; analyticsReaderSettings sends through it, so settings
		// callbacks need onCreate to have finished.
		mTracker = ((MondoApplication) getApplication()).getTracker(MondoApplication.TrackerName.APP_TRACKER);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Report the activity start to Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		// On a first start this call is skipped, because handleIntent already fetched and set the
		// flag; after onStop cleared it, a new fetch runs.
		syncPositionAndBookmarks();
	}
	
	/**
	 * Fetches bookmarks and reading position only for a book with a library record and only once
	 * per foreground period; the results arrive in onLoadBookmarkSyncSuccess and
	 * onLoadBookPosSyncSuccess. The flag is set whatever the outcome of the requests.
	 */
	private void syncPositionAndBookmarks() {
		if (mondoBook != null && !hasFetchedPositionAndBookmarks) {
			syncMan.loadBookmarkFromBackend(mondoBook, this);
			syncMan.loadBookPosFromBackend(mondoBook, this);
			hasFetchedPositionAndBookmarks = true;
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Cleared so the next onStart fetches backend data again.
		hasFetchedPositionAndBookmarks = false;
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // This is used if this Activity is already running and someone invokes
        // it by Intent
        // this will preserve the book position (no viewer recreation)
        setIntent(intent);
        // setIntent must come first because handleIntent reads its extras through getIntent(), not
        // through the parameter; with a null bundle the new intent's extras win.
        handleIntent(intent,null);
    }

    /**
     * This is where we do all our initialization
     * 
     * @param intent
     */
    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        // Intent extras are required: this log line calls getExtras() and throws
        // NullPointerException when there are none.
        Log.d(TAG, "intent" + intent.getAction() + intent.getType()+intent.getExtras().getString("productId"));

        LibraryRepository lr = new LibraryRepository(this);
        
        // Search intents skip all setup.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // don't handle this here
        } else {
            // Get the application object
            mondoApplication = (MondoApplication) getApplication();
            
            // Initialize the RMSDK
            mondoApplication.initializeRMSDK();
            
            // Get the Viewer Setting Preference from memory
            viewerPreferences = MondoPreferences.getInstance(this).getSharedPreferences();
    	   	// Static preference handles, shared by all instances of this activity.
    	   	viewerPreferencesEditor = MondoPreferences.getInstance(this).getSharedPreferenceEditor();
    	   	
    	   	// setup sync manager
    	   	syncMan = new SyncManager();
    	   	// Sync results come back through this activity's ISyncManagerBookPosListener methods
    	   	// until onDestroy clears the listener.
    	   	syncMan.setBooklistener(this);
    	   	
    	    metrics = new DisplayMetrics();

            // Get the display metrics and orientation
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
			m_orientation = getResources().getConfiguration().orientation;

            //Enable cache of 1/8 the available memory.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8192);

            m_memoryCache = new LruCache<String, RMSurface>(cacheSize) {
            	@Override
            	protected int sizeOf(String key, RMSurface surface) {
            		Bitmap b = surface.getBitmap();
                    // Size in kilobytes: a 1080x1920 ARGB_8888 bitmap has 4320 bytes per row, so
                    // 4320 * 1920 / 1024 = 8100 KB.
                    return b.getRowBytes() * b.getHeight() / 1024;
            	}
            };

            // Fire up!
        	setContentView(R.layout.book);
            // Restores the saved screen orientation; with none saved the system decides.
            setRequestedOrientation(viewerPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));


			// The window goes fullscreen and the action bar is configured but hidden;
			// onBackPressed shows it again before leaving.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
            
            ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setIcon(R.drawable.back_green);
			actionBar.setHomeButtonEnabled(true);
			actionBar.hide();
			
			Log.d(TAG, "actionbar: " +actionBar);					
			// The link color must be read before makePaintObjects runs, since the paints copy the
			// colors when built.
			m_linkHighlightColor = getLinkHighlightColor();
			makePaintObjects();
            
            // Extract the java.util.File or URI from the Intent extras
            //
            if (savedInstanceState != null) {
            	if (savedInstanceState.containsKey(FILE_NAME)) {
            		m_bookFileName = savedInstanceState.getString(FILE_NAME);
            	}
            	if (savedInstanceState.containsKey(SYNC_DATA_FETCHED)) {
            		hasFetchedPositionAndBookmarks = savedInstanceState.getBoolean(SYNC_DATA_FETCHED);
            	}
            	if (savedInstanceState.containsKey(URI)) {
            		m_bookURI = Uri.parse(savedInstanceState.getString(URI));
            	}
            	if (savedInstanceState.containsKey(MONDO_PRODUCT_ID)) {
        			mondoProductId = savedInstanceState.getString(MONDO_PRODUCT_ID);
        		}
            } else {
            	// Reads from getIntent(), which onNewIntent has already replaced.
            	m_bookURI  = (Uri) getIntent().getExtras().get(URI);
            	m_bookFileName = getIntent().getExtras().getString(FILE_NAME);
            	mondoProductId = getIntent().getExtras().getString(MONDO_PRODUCT_ID);
            }
            
            // The record is looked up only while none is loaded, so a record already held is kept.
            if (mondoProductId != null && mondoProductId.length() > 0 && mondoBook == null) {
        		Log.d(TAG, "setting mondobook");
        		mondoBook = lr.getBookByProductId(mondoProductId);        		
        	}

            // The book is opened only when the application holds none, so a recreated activity
            // reuses the book left open by onDestroy. A library record takes precedence over the
            // file URI.
            if (mondoApplication.currentBook == null) {
            	// Open the book, using the filepath/URI provided in the Intent extras
            	try {
            		if (mondoBook != null) {
            			mondoApplication.currentBook = new RMBook(mondoBook, Math.min(metrics.xdpi, metrics.ydpi));
            			Log.d(TAG, "LOADING BOOK");
            		} else if (m_bookURI != null) {
	                    mondoApplication.currentBook = new RMBook(new File(m_bookURI.getPath()), Math.min(metrics.xdpi, metrics.ydpi));
	            	}
	            	
	         	    Log.d(TAG, "loaded book " + mondoApplication.currentBook);

            	} catch (IOException ex) {
	         		Log.e(TAG,"could not load book",ex);	         		
	         		return;
	         	}
            }
            
            Log.d(TAG, "book loaded, create adapter");
     	    // The adapter wraps the shared book; every later page operation goes through it.
     	    mBookAdapter = new RMBookAdapter(mondoApplication.currentBook);
	        
	        // Must run before updateCSSTheme, which uses the page turner created inside
	        // prepareBookForDrawing.
	        prepareBookForDrawing();

	        
       	    mondoApplication.currentBook.setPageNumberDisplay(false);
	        
		    // fetch stored theme settings
            selectedTheme = MondoPreferences.getInstance(this).getTheme();
            selectedFont = MondoPreferences.getInstance(this).getFontType();
		    updateCSSTheme();
		    
	        // create quickaction
	        textAction = new QuickAction(this, 0);
	        textAction.setOnActionItemClickListener(new OnHighlightActionItemClickListener());
	        // Closing the popup drops any selection and redraws so the selection overlay
	        // disappears.
	        textAction.setOnDismissListener(new QuickAction.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (getSelectedText() != null)
					{
						
						setSelectedText(null);
						m_pageTurner.invalidate();
						
					}
				}
	        });

	        // Action items are created once and re-added to textAction as each context requires.
	        createHighlightAction = new ActionItem(CREATE_HIGHLIGHT, getString(R.string.highlight));
	        deleteHighlightAction = new ActionItem(DELETE_HIGHLIGHT, getString(R.string.delete));
	        editHighlightAction = new ActionItem(EDIT_HIGHLIGHT, getString(R.string.note));
	        // This call fetches at the end of setup, when the record is known; the onStart that
	        // follows onCreate then finds the flag set and does nothing.
	        syncPositionAndBookmarks();
        }

	}
	
	// track analytics events related to reader settings
	private void analyticsReaderSettings(String action, String label) {
		// The category is fixed; action and label identify which setting changed and to what.
		mTracker.send(new HitBuilders.EventBuilder()
        	.setCategory(getString(R.string.ga_cat_reader_settings))
        	.setAction(action)
        	.setLabel(label)
        	.build());
	}
	
	@SuppressWarnings("deprecation")
	private void makePaintObjects()
	{
		linkPaint = new Paint();
	    linkPaint.setColor(m_linkHighlightColor);
	    // setAlpha after setColor replaces the color's own alpha, so all four overlays draw at 160
	    // of 255, about 63 percent opacity.
	    linkPaint.setAlpha(HIGHLIGHT_OPACITY);
	    
	    searchResultPaint = new Paint();
	    searchResultPaint.setColor(getSearchResultHighlightColor());
	    searchResultPaint.setAlpha(HIGHLIGHT_OPACITY);
	    
	    textHighlightPaint = new Paint();
	    textHighlightPaint.setColor(getTextHighlightColor());
	    textHighlightPaint.setAlpha(HIGHLIGHT_OPACITY);
	    
	    selectedTextPaint = new Paint();
	    selectedTextPaint.setColor(getSelectedTextColor());
	    selectedTextPaint.setAlpha(HIGHLIGHT_OPACITY);
		
	}
	
	@Override
	public void onDestroy() {
		// clean up after ourselves
		if ((isFinishing()) && (mondoApplication.currentBook != null)) {
			mondoApplication.currentBook.close();
			mondoApplication.currentBook = null;
		}

        dismissSelectFontSettings();
        
    	// Detaches this activity from the sync manager so later sync results are not delivered to
    	// it.
    	syncMan.clearBookListener();
    	
		super.onDestroy();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request and result codes are ignored; the extras alone decide what to do.
		if (data != null) {
			// search is returning a location
			if (data.getBooleanExtra("SearchResult", false)) {
		        String startLocation = data.getExtras().getString("StartLocation");
		        String endLocation = data.getExtras().getString("EndLocation");

		        
				if (!TextUtils.isEmpty(startLocation) && !TextUtils.isEmpty(endLocation)) {
					// The page turner jumps to the start of the hit first, then the range is
					// stored so PageView.onDraw can box it; any failure building the range is only
					// printed.
					m_pageTurner.setCurrentPage(startLocation);
					
					// search result handling
					try {

						SearchResult searchResult = new SearchResult(startLocation, endLocation, -1, null);
						setSearchResult(searchResult);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// regular pageturning
			else {
				// Any other result may carry a plain location to open.
				String location           = data.getExtras().getString("Location");
				if (location != null) {
					m_pageTurner.setCurrentPage(location);
				}
			}
		}
	}
 
    // showErrorBox sets lastErrorMessage to the message this box displays
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder;
    	Dialog dialog = null;

        builder = new AlertDialog.Builder(this);
        // Used for every dialog id; when no message was set, the general error text is shown.
        if (lastErrorMessage == null) {
            lastErrorMessage = getString(R.string.general_error);
        }
        builder.setMessage(lastErrorMessage);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.general_error));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.dismiss();
        	}
        });
        dialog = builder.create();

        return dialog;
    }
    
    /**
     * Managed dialogs are created once and reused, so the message is refreshed before each showing
     * to reflect the latest lastErrorMessage.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ((AlertDialog) dialog).setMessage(lastErrorMessage);
    }
    
    /**
     * Stores the message first so onCreateDialog or onPrepareDialog picks it up.
     */
    private void showErrorBox(String message) {
        lastErrorMessage = message;
        showDialog(ONE_BUTTON_ALERT);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.read, menu);
	
    	return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		 // Show bookmark only if available.
		boolean retval = false;
		// Returns false, so the menu is not shown, until a page view exists; the bookmark icon
		// then follows the current page's bookmark state.
		if(m_pageTurner != null && m_pageTurner.getCurrentView() != null) {
			PageView currentPV =  m_pageTurner.getCurrentView();
			if(currentPV.mIsBookmarked)
				menu.findItem(R.id.read_book_mark).setIcon(R.drawable.bookmark_active_iphone);
			else
				menu.findItem(R.id.read_book_mark).setIcon(R.drawable.bookmark_inactive);
			
			retval = true;
		}
		return retval;
	}
	
	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean events_consumed = true;
		if(item.isCheckable())
			item.setChecked(true);
		
		FragmentManager fm = getSupportFragmentManager();
		// When the TOC fragment is not found a new unattached instance is used, which reports
		// itself as not visible.
		SideMenuFragment fragment = (SideMenuFragment)fm.findFragmentByTag("fragment_toc");
	    if(fragment == null)
	    	fragment = new SideMenuFragment();
	    
		switch (item.getItemId()) {
		// Hides the table of contents before finishing the activity.
		case android.R.id.home:
			if (fragment.isVisible())
			{
				dismissToc();
			}
			
			finish();
			break;

		case R.id.read_table_of_contents:
			// Closes the font popup first, then toggles the table of contents.
			if (mFontSettingsPopupWindow != null && mFontSettingsPopupWindow.isShowing()) {
				dismissSelectFontSettings();
			}
			if (fragment.isHidden())
				showToc(findViewById(R.id.read_table_of_contents));
			else dismissToc();
			break;

		case R.id.read_font_size:
			if (fragment.isVisible())
			{
				dismissToc();
			}
			
			if (mFontSettingsPopupWindow != null && mFontSettingsPopupWindow.isShowing()) {
				// A second press closes the popup instead of reopening it.
				dismissSelectFontSettings();
			} else {
				// Books whose file format contains "pdf" in any case get only the brightness
				// control, as does a PDF opened from its file alone.
				boolean onlyBrightness = mondoBook != null ? mondoBook.getBookFileFormat().toLowerCase().contains("pdf")
						: mondoApplication.currentBook.getMimeType() == RMBook.RMMimeTypes.PDF;
				showSelectFontSettings(findViewById(R.id.read_font_size), onlyBrightness);
			}
			break;

		case R.id.read_book_mark:
			// Closes both overlays, toggles the bookmark, then recomputes the bookmark state of
			// the current page from the record and updates the icon.
			if (fragment.isVisible())
			{
				dismissToc();
			}
			if (mFontSettingsPopupWindow != null && mFontSettingsPopupWindow.isShowing()) {
				dismissSelectFontSettings();
			}
			//toggle bookmark
			bookmarkClicked();	
			
			if(m_pageTurner != null && m_pageTurner.getCurrentView() != null) {
				PageView currentPV =  m_pageTurner.getCurrentView();
				currentPV.mIsBookmarked = checkForBookmarkOnPage(currentPV.m_pageStartPos, currentPV.m_pageEndPos);
				if(currentPV.mIsBookmarked) {
					Log.d(TAG, "bookmark ON");
					item.setIcon(R.drawable.bookmark_active_iphone);
				} else {
					Log.d(TAG, "bookmark OFF");
					item.setIcon(R.drawable.bookmark_normal);
				}
			}
			// Makes the system call onPrepareOptionsMenu again, which sets the icon from the page
			// view's stored state.
			this.invalidateOptionsMenu();
			
			break;
			
		default:
			events_consumed = super.onOptionsItemSelected(item);
			break;
		}
		return events_consumed;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    	// Keys match those read back in handleIntent when savedInstanceState is not null.
    	savedInstanceState.putString (FILE_NAME, m_bookFileName);
    	savedInstanceState.putBoolean(SYNC_DATA_FETCHED, hasFetchedPositionAndBookmarks);
    	
    	if (m_bookURI != null) {
    		savedInstanceState.putString(URI, m_bookURI.toString());
    	}
    	if(mondoProductId != null) {
    		savedInstanceState.putString(MONDO_PRODUCT_ID, mondoProductId);
    	}
        
        // searchresult
        if (m_searchResult != null) {
        	savedInstanceState.putString(SEARCH_RESULT_START, m_searchResult.getStartLocation() );
        	savedInstanceState.putString(SEARCH_RESULT_END, m_searchResult.getEndLocation()    );
        }
	
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		SideMenuFragment fragment = (SideMenuFragment)fm.findFragmentByTag("fragment_toc");
		
		// Back closes the font popup first, then the table of contents, and only then leaves after
		// showing the action bar again.
		if(mFontSettingsPopupWindow != null && mFontSettingsPopupWindow.isShowing()) {
			dismissSelectFontSettings();
		} else if (fragment != null && fragment.isVisible())
		{
			fm.beginTransaction().hide(fragment).commit();
		}
		else
		{
			getActionBar().show();
		    super.onBackPressed();
			
		}
	}
	
	/**
	 * Toggles a bookmark on the current page of a book with a record: a stored bookmark within 0.1
	 * of the page's exact position is deleted, otherwise one is created; either way the record is
	 * sent to the backend and the bookmark list refreshed. For example, with exactPos 12.34 a
	 * bookmark stored at 12.40 differs by 0.06 and is deleted.
	 */
	private void bookmarkClicked()
	{
		Log.d(TAG, "bookmark clicked");
		if(m_pageTurner != null && m_pageTurner.getCurrentView() != null) {
			
			PageView pv = m_pageTurner.getCurrentView();
			
	        String currentLoc = pv.m_pageLocation;
	        // The page's start location string is turned back into an engine location to read its
	        // fractional page position.
	        RMLocation loc = mBookAdapter.getLocationFromBookmark(currentLoc);
	        double exactPos = loc.getPagePosition();
	        
	        // the page number comes from the page start position;
	        // existing bookmarks are matched on exactPos.
	        int pageNum = (int)m_pageTurner.getCurrentView().m_pageStartPos;
	        Log.d(TAG,"curentloc:"+currentLoc+" exactpos:"+exactPos+" page:"+pageNum);
	        boolean wasDelete = false;
	        LibraryRepository repo = new LibraryRepository(this);
			
	        if (mondoBook != null) {	        
	    		// check if it exists already
	        	if (mondoBook.getBookmarks() != null)
	        	{
		    		// The loop walks a snapshot array, so it is unaffected if deleting changes the
		    		// record's bookmark list.
		    		Bookmark[] bmarr = new Bookmark[mondoBook.getBookmarks().size()];
		    		Bookmark[] bookmarkCopy = mondoBook.getBookmarks().toArray(bmarr);
					for (Bookmark oldBM : bookmarkCopy) {
						// we dont look at the page number, we look at actual position.
						Log.d(TAG,"looking at old bm "+oldBM.dump());
						if (Math.abs(oldBM.getBookMarkPercentage()-exactPos) < 0.1)
						{
							// it's the same! remove it
							Log.d(TAG,"same! delete bookmark");
							repo.deleteBookmarkFromBook(mondoBook, oldBM);
							wasDelete = true;
							break;
						}
					}
	        	}
			}
			// A book opened from its file alone has no record to keep a bookmark in.
			if (!wasDelete && mondoBook != null) {
				Log.d(TAG,"create bookmark");

				Bookmark bm = new Bookmark();
				bm.setIsbn10(mondoBook.getISBN10());
				bm.setBookMarkPercentage(exactPos);
				bm.setPageNumber((double)pageNum);
				// Chapter index is fixed at 0 for bookmarks created here.
				bm.setChapterIndex(0);
				
				mondoBook.getBookmarks().add(bm);
				
				// Persists the record with the added bookmark; the delete path writes through
				// deleteBookmarkFromBook instead.
				repo.update(mondoBook);
				
			}
			
			if (mondoBook != null) {			
				syncMan.saveBookmarkToBackend(mondoBook, this);
			}
				
			// Pushes the sorted bookmarks to the side menu and refreshes the options menu.
			updateBookmarkList();
			
		}
	}
	
	/**
	 * EPUB matches by position range with both ends inclusive. Other formats match by whole page,
	 * e.g. a start position of 12.7 matches a bookmark with page number 12, and one without a page
	 * number matches none. A book opened from its file alone has no record and so no bookmarks.
	 */
	private boolean checkForBookmarkOnPage(double pagestart, double pageend) {
		boolean result = false;
		int startInt = (int)pagestart;
		if (mondoBook == null) {
			return result;
		}
		for (Bookmark bm : mondoBook.getBookmarks()) {
			// The book's MIME type decides the matching rule on each pass of the loop.
			if(mondoApplication.currentBook.getMimeType().equals(RMBook.RMMimeTypes.EPUB)) {
				double bmPos = bm.getBookMarkPercentage();
				Log.d(TAG,"[pageStart: "+pagestart + " -bm "+bmPos+" bm- pageEnd: "+pageend);
				if (pagestart <= bmPos && pageend >= bmPos) {
					result = true;
					break;
				}
			} else {
				Double bmPage = bm.getPageNumber();
				Log.d(TAG,"[page: "+startInt+ ", bm "+bmPage);
				if (bmPage != null && startInt == bmPage.intValue()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public void clearCacheAndResetPageTurner() {
		// The cache tag carries location, orientation and font size but not theme or font family,
		// so the cache is emptied when those change.
		m_memoryCache.evictAll();
		m_pageTurner.clearLastPopulateLocation();
		// no page read yet: the book is still at its beginning
		m_pageTurner.setCurrentPage(m_lastReadLocation != null ? m_lastReadLocation : mBookAdapter.getBeginningLocation());
	}

	public RMSurface getSurfaceFromMemoryCache(String key) {
		return m_memoryCache.get(key);
	}
	
	/**
	 * An entry already cached under the key is kept and the new surface is not stored.
	 */
	public void addSurfaceToMemoryCache(String key, RMSurface surface) {
		if (getSurfaceFromMemoryCache(key) == null) {
			m_memoryCache.put(key, surface);
		}
	}
    
    private String m_lastReadLocation;
    /**
     * Requires a library record. The position argument is the page position times 1000, rounded:
     * 12.3456 becomes 12346. Total length uses the same scale, so 300 pages give 300000. The
     * record is saved locally, sent to the backend and the location remembered for cache resets
     * and sync comparison.
     */
    private void updateLastReadLocation(String location, int locationPagePosition) {
    	mondoBook.setReadPos(location);
    	mondoBook.setPageLocation(locationPagePosition);
    	// page count scaled by 1000
    	mondoBook.setTotLength(mBookAdapter.getPageCount()*1000);
    	mondoBook.setLastActionTime(System.currentTimeMillis()); 	
    	
    	LibraryRepository libraryRepository = new LibraryRepository(this);
		libraryRepository.update(mondoBook);
    	
    	syncMan.saveBookPosToBackend(mondoBook, this);
    	m_lastReadLocation = location;
    }

    public void updateLastPanZoomPosition() {
    }
    
	/**
	 * Requires a library record; mondoBook is dereferenced directly.
	 */
	protected String getBookId() {
		return mondoBook.getProductId();
	}
	
    private void setSearchResult(SearchResult searchResult) {
    	m_searchResult = searchResult;
    }
    
    private void clearSearchResult() {
    	setSearchResult(null);
    }
    
    protected TextRange getLastContextMenuAnchor() {
    	return m_lastContextMenuAnchor;
    }
    
    protected void setLastContextMenuAnchor(TextRange anchor) {
    	m_lastContextMenuAnchor = anchor;
    }
    
    private void displayToastNotification(String string) {
    	if (toast == null) {
            // The toast is built with the application context, so it can outlive this activity.
            toast = Toast.makeText(mondoApplication, string, Toast.LENGTH_SHORT);
    	} else {
    		toast.setText(string);
    	}
        
        toast.show();
    }
    
    /**
     * Capture the first few words in a String.
     *
     * @param s             The String containing the words.
     * @param nWords        The number of words requested.
     * @return              The first nWords words of s.
     * @throws IllegalArgumentException   If nWords is not positive.
     */
    protected static String captureFirstFewWords(String s, int nWords)
    				throws IllegalArgumentException {
        String        result = "";
        
        if (nWords <= 0) {
            throw new IllegalArgumentException("Expected a positive number of words");
        }
        
        //
        // The String s may begin with one or more delimiters, giving an empty
        // first entry in the output array.
        //
        String [] outArray = s.split("\\s+", nWords + 1);
        
        int       upperIndex = (outArray.length == nWords + 1) ?
                                        nWords :
                                        outArray.length;
        for (int index = 0; index < upperIndex; ++index) {
            assert(outArray[index].length() > 0);
            result += outArray[index];
            
            if (index != upperIndex - 1) {
                result += " ";
            }
        }
        
        return result;
    }

    /**
     * Stores a highlight as a bookmarks row of type "highlight" for this book, with both location
     * strings, the current page number and the full highlighted text as title; an insert failure
     * is only logged.
     */
    public void addTextHighlight(TextRange textHighlight) {
        Uri bookmarksUri = DLReaderDataCommon.Bookmarks.CONTENT_URI;
        String bookId = getBookId();
        int pageNum = mBookAdapter.getCurrentPageNumber();
        String startLoc = textHighlight.getStartLocation();
        String endLoc   = textHighlight.getEndLocation();
        String entireText = mBookAdapter.getTextAtLocation(startLoc, endLoc);

        ContentValues details = new ContentValues();
        details.put("bookmark_type", "highlight");
        details.put("book_id", bookId);
        details.put("start_location", startLoc);
        details.put("end_location", endLoc);
        details.put("page_number", pageNum);
        details.put("title", entireText);

        // Insert a new entry into the database of bookmarks
        try {
            getContentResolver().insert(bookmarksUri, details);
        }
        catch (Exception e){
            Log.e(TAG, "Caught exception from ContentResolver.insert()", e);
        }
    }

	public void removeTextHighlight(TextRange textHighlight) {
		Uri highlightUrl = DLReaderDataCommon.Bookmarks.CONTENT_URI;
		// Matches rows by book, type and the exact start and end location strings, passed as
		// selection arguments; the number deleted is logged.
		String selectionClause = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)", "book_id", "bookmark_type", "start_location", "end_location");
		String[] selectionArgs = new String[] { String.valueOf(getBookId()), "highlight", textHighlight.getStartLocation(), textHighlight.getEndLocation() };
		int nDeleted = getContentResolver().delete(highlightUrl, selectionClause, selectionArgs);
		RMLog.d(TAG, "Deleted " + nDeleted + " highlight(s)");
	}

	// highlights are not loaded for the screen, so this list is always empty
	ArrayList<TextRange> getHighlightsForCurrentScreen() {
		ArrayList<TextRange> results = new ArrayList<TextRange> ();
		
		return results;
	}

	protected boolean modifyHighlightRange(TextRange highlight, TextRange newRange, String newNotes) {
		boolean modified = false;
		
		//calling the jni library to get the text in the newrange
		String newStart = newRange.getStartLocation();
		String newEnd = newRange.getEndLocation();
		
		mBookAdapter.getTextAtLocation(newStart, newEnd);
		
		return modified;
	}	

	
	/**
	 * Folds the replacement range and the given highlights into one range, visiting the highlights
	 * in the order TextRangeComparator gives. The union is applied to highlights.get(0), which is
	 * the first of the list as passed, not of the sorted set; the other highlights are removed
	 * only when that change reports success, and the result is that same flag.
	 */
	protected boolean combineHighlights(ArrayList<TextRange> highlights, TextRange replacementRange) {
		boolean combined = false;
		
		if (highlights != null && !highlights.isEmpty()) {
			
			// sort overlappingHighlights using TextRangeComparator
			Comparator<TextRange> comparator = new TextRangeComparator<TextRange>(mBookAdapter);
			
			// The TreeSet uses the comparator for equality too, so two highlights that compare
			// equal count once in the union.
			SortedSet<TextRange> sortedHighlights = new TreeSet<TextRange>(comparator);
			sortedHighlights.addAll(highlights);
			
			StringBuilder firstHighlightNotes = new StringBuilder();
			TextRange union = replacementRange;
			for (TextRange highlight : sortedHighlights) {
				String start = highlight.getStartLocation();
				String end = highlight.getEndLocation();
				
				if (union == null) {
					union = highlight;
				} else {
					union = TextRange.union(mBookAdapter, union, highlight);
				}
				
			}
			
			// apply the union to the first highlight
			boolean modified = modifyHighlightRange(highlights.get(0), union, firstHighlightNotes.toString());
			
			// delete everything else
			if (modified) {
				for (int i = 1; i < highlights.size(); ++i) {
					TextRange highlight = highlights.get(i);
					removeTextHighlight(highlight);
				}
			}
			
			combined = modified;
		}
		
		return combined;
	}


	/**
	 * Handles a choice from the highlight popup for the range it was last shown at. Create adds a
	 * new highlight when none overlap, merges with a single overlap, or combines several; delete
	 * removes every overlapping highlight; both then recompute the page's highlight boxes and
	 * redraw. Edit opens the note dialog for the range.
	 */
	public class OnHighlightActionItemClickListener implements QuickAction.OnActionItemClickListener {
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			TextRange anchorText = getLastContextMenuAnchor();
			if (anchorText != null) {			
				// Overlaps are found among the highlights of the current screen by testing each
				// against the anchor range.
				ArrayList<TextRange> highlights = getHighlightsForCurrentScreen();
				ArrayList<TextRange> overlappedHighlights = new ArrayList<TextRange>();

				for (TextRange highlight : highlights) {
					if (TextRange.intersects(mBookAdapter, highlight, anchorText)) {
						overlappedHighlights.add(highlight);
					}
				}
				
				switch (actionId) {
				case CREATE_HIGHLIGHT: {
					TextRange newHighlightRange = anchorText;
					
					// The selection is cleared before the highlight is stored, so its overlay does
					// not remain on top.
					setSelectedText(null);
					
					if (overlappedHighlights.isEmpty()) {
						addTextHighlight(newHighlightRange);
					}
					else if (overlappedHighlights.size() == 1) {
						// simple case, overlapping only one highlight
						TextRange highlight = overlappedHighlights.get(0);
						TextRange union = TextRange.union(mBookAdapter, highlight, anchorText);
						modifyHighlightRange(highlight, union, null);
					}
					else {
						// more than one existing highlight
						combineHighlights(overlappedHighlights, newHighlightRange);
					}
					
					
					PageView pageView = m_pageTurner.getCurrentView();
					pageView.setHighlightList(getHighlightsForCurrentScreen());
					m_pageTurner.invalidate();					
				}
				break;
				case DELETE_HIGHLIGHT: {
					// delete range function
					for (TextRange highlight : overlappedHighlights) {
						removeTextHighlight(highlight);
					}
					PageView pageView = m_pageTurner.getCurrentView();
					pageView.setHighlightList(getHighlightsForCurrentScreen());
					m_pageTurner.invalidate();					
				}
				break;
				case EDIT_HIGHLIGHT: {
					showEditHighlightDialog(anchorText.getStartLocation(), anchorText.getEndLocation());
				}
				break;
				}
			}
		
		}
	}
	
	

	
	public TextRange getSelectedText() {
		return m_selectedText;
	}
	
	/**
	 * Null clears both the selection and the initial long-press word. A range is accepted only if
	 * it lies within the current screen: screen start at or before its start, its end at or before
	 * screen end; otherwise a warning is logged and the previous selection stays.
	 */
	public void setSelectedText(TextRange text) {
		
		
		if (text == null) {
			m_selectedText = null;
			setInitialSelectedText(null);			
		} else {
			String start = mBookAdapter.getStartOfCurrentScreen();
        	String end   = mBookAdapter.getEndOfCurrentScreen();
			if ((mBookAdapter.compareLocations(start, text.getStartLocation()) <= 0) &&
				(mBookAdapter.compareLocations(text.getEndLocation(), end)     <= 0)) {
				m_selectedText = text;				
			} else {
				Log.w(TAG, "Text selection is not on the current screen! -- (" + text.getStartLocation() + ", " + text.getEndLocation() + ")");
			}
		}
	}

	protected TextRange getInitialSelectedText() {
		return m_initialSelectedText;
	}

	/**
	 * Applies the same on-screen check and, when it passes, also makes the range the live
	 * selection; null clears only the initial word, so the call from setSelectedText does not loop
	 * back.
	 */
	protected void setInitialSelectedText(TextRange text) {
		if (text == null) {
			m_initialSelectedText = null;
		} else {
			String start = mBookAdapter.getStartOfCurrentScreen();
			String end   = mBookAdapter.getEndOfCurrentScreen();
			if ((mBookAdapter.compareLocations(start, text.getStartLocation()) <= 0) &&
				(mBookAdapter.compareLocations(text.getEndLocation(), end)     <= 0)) {
				m_initialSelectedText = text;
				setSelectedText(text);
			} else {
				Log.w(TAG, "Text selection is not on the current screen! -- (" + text.getStartLocation() + ", " + text.getEndLocation() + ")");
			}
		}
	}
	
	/**
	 * One screen of the book, built from the adapter's current screen at construction, so the
	 * adapter must already be positioned there. It stacks the page bitmap, a hi-res view for
	 * standard PDF pages and an annotation overlay, and keeps its own zoom and pan.
	 */
	public class PageView extends FrameLayout {
		private static final String TAG = "DLReader [ReadAct(PV)]";

		private RMSurface mHiResSurface;
        private RMSurface m_rmSurface;
		private ImageView m_page       = null; // Displays the page bitmap.
		private ImageView mHiResView  = null; // Displays the hi-res bitmap for standard PDF pages in zoom/pan mode.
		private ImageView mAnnotationView = null;
		private Canvas mAnnotationCanvas = null;
		
		/**
		 * onDraw renders page bitmaps only while this is set; the annotation overlay is redrawn on
		 * every pass.
		 */
		public boolean m_needsRedraw = true;
		public String m_pageLocation = null;
		public double m_pageStartPos = 0;
		public double m_pageEndPos = 0;
		public String m_last_pageLocationTag = null;
		private Matrix mCurrMatrix = new Matrix(); // maps from page coords to screen coords
		private Matrix mDefaultZoomMatrix = new Matrix(); // adjusts page for current screen resolution/density & orientation
		private Matrix mDefaultOffsetMatrix = new Matrix(); // centers the page on the screen
		/**
		 * Zoom relative to the fit-to-screen factor, pan in screen pixels, and the fit factor and
		 * centering offsets themselves.
		 */
		private float mCurrZoomFactor = 1.0f;
		private float mCurrPanX = 0;
		private float mCurrPanY = 0;
		private float mDefaultZoomFactor = 1.0f;
		private float mDefaultOffsetX = 0.0f;
		private float mDefaultOffsetY = 0.0f;
		/**
		 * Links of this page in page coordinates, filled after the page is drawn; findLinkHit
		 * compares touches against them.
		 */
		private RMLinkInfo [] m_Links = null;
		private RMLinkInfo m_highlightedLink = null;
		private GestureDetectorCompat mGestureDetector = null;
		private ScaleGestureDetector mScaleGestureDetector = null;
		private LongTouchDetector mLongTouchDetector = null;
		private PVGestureListener mGestureListener = null;
		PageViewEventListener mEventListener = null;
		/**
		 * mIsZooming and mIsPanning are set during a gesture; mHasZoomed and mHasPanned ask the
		 * next onDraw for a hi-res render of a standard PDF page.
		 */
		private boolean mIsZooming = false;
		private boolean mIsPanning = false;
		private boolean mHasZoomed = false;
		private boolean mHasPanned = false;
		/**
		 * Highlight ranges kept for tap tests, and their boxes, computed once in setHighlightList
		 * and drawn on each pass.
		 */
		private ArrayList<TextRange> mHighlights = null;
		private ArrayList<RectF> mHighlightRects = null;
		
		PageViewType mPageType = null;
		private boolean mIsBookmarked;
        // Cache tag for the page bitmap: location~orientation~font size
        public String m_pageCacheTag = null;
        /**
         * Display size in pixels and the page's natural size in page units; together they give the
         * fit factor below.
         */
        private Point mDisplaySize;
        private RectF mNaturalSize;
        public PageView(Context c) {
            super(c);

            // The page type follows the book's current mode: standard PDF, reflowed PDF, or
            // anything else treated as EPUB.
            if (mondoApplication.currentBook.inStandardPDFMode()) {
            	mPageType = PageViewType.STANDARD_PDF;
            }
            else if (mondoApplication.currentBook.inReflowedPDFMode()) {
            	mPageType = PageViewType.REFLOW_PDF;
            }
            else {
            	mPageType = PageViewType.EPUB;
            }
            
            setHighlightList(getHighlightsForCurrentScreen());

            // Save the location represented by the current screen for later extraction by PageTurner
        	m_pageLocation = mBookAdapter.getStartOfCurrentScreen();
        	m_pageStartPos = mBookAdapter.getStartPosOfCurrentScreen();
        	m_pageEndPos = mBookAdapter.getEndPosOfCurrentScreen();
			// Computed once here; onOptionsItemSelected updates it after a bookmark toggle.
			mIsBookmarked = checkForBookmarkOnPage(m_pageStartPos, m_pageEndPos);
        	
        	m_pageCacheTag = makePageCacheTag(m_pageLocation);
            
        	mGestureListener = new PVGestureListener();
        	mGestureDetector = new GestureDetectorCompat(c, mGestureListener);
        	mScaleGestureDetector = new ScaleGestureDetector(c, mGestureListener);
        	mLongTouchDetector = new LongTouchDetector(c, mGestureListener);
        	// Long presses are reported by LongTouchDetector instead of the gesture detector.
        	mGestureDetector.setIsLongpressEnabled(false);

            m_page = new ImageView(c);
            addView(m_page,mPageLayoutParams);
            m_page.setScaleType(ImageView.ScaleType.MATRIX);
            
            
            if (mPageType == PageViewType.STANDARD_PDF) {
                mHiResView = new ImageView(c);
                addView(mHiResView,mPageLayoutParams);
                mHiResView.setScaleType(ImageView.ScaleType.MATRIX);
            }
            
            mAnnotationView = new ImageView(c);
            addView(mAnnotationView,mPageLayoutParams);
            mAnnotationView.setScaleType(ImageView.ScaleType.MATRIX);
            
            mondoApplication.currentBook.setPageNumberDisplay(true);
            mDisplaySize = m_pageTurner.getDisplaySize();
            mNaturalSize = mBookAdapter.getNaturalSize();
            mondoApplication.currentBook.setPageNumberDisplay(false);
            
            // A new page inherits the global zoom and pan, and the zoom is raised to at least
            // ZOOM_MIN.
            mCurrZoomFactor = mGlobalZoomFactor;
            mCurrPanX = mGlobalPanX;
            mCurrPanY = mGlobalPanY;
            
            mCurrZoomFactor = Math.max(ZOOM_MIN, mCurrZoomFactor);

            // Fit factor is the smaller ratio so the whole page fits, and the leftover space is
            // split evenly. Example: display 1080x1920, page 612x792: ratios 1.7647 and 2.4242,
            // factor 1.7647, offsetX 0 and offsetY (1920 - 1397.6) / 2 = 261.2.
            float horizontalAspectRatio = mDisplaySize.x / mNaturalSize.width();
            float verticalAspectRatio = mDisplaySize.y / mNaturalSize.height();
            
            mDefaultZoomFactor = Math.min(horizontalAspectRatio, verticalAspectRatio);
            mDefaultOffsetX = (mDisplaySize.x - mNaturalSize.width() * mDefaultZoomFactor) / 2;
            mDefaultOffsetY = (mDisplaySize.y - mNaturalSize.height() * mDefaultZoomFactor) / 2;
            
            mDefaultZoomMatrix.postScale(mDefaultZoomFactor, mDefaultZoomFactor);
            mDefaultOffsetMatrix.postTranslate(mDefaultOffsetX, mDefaultOffsetY);

            
            // constrainPanning(0, 0) returns the correction that pulls an inherited pan back into
            // range: when the page fits a direction it returns the whole pan, so subtracting it
            // leaves 0. No edge callbacks fire here because no listener is set yet.
            PointF panDelta = mGestureListener.constrainPanning(0, 0);
            mCurrPanX -= panDelta.x;
            mCurrPanY -= panDelta.y;
           
            mCurrMatrix.postScale(mCurrZoomFactor, mCurrZoomFactor);
            mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);
           
            // A standard PDF page asks for a hi-res render on its first draw.
            mHasZoomed = mHasPanned = (mPageType == PageViewType.STANDARD_PDF);
            setBackgroundColor(0x00000000);
            
        }
        
        public void setPageViewEventListener(PageViewEventListener listener) {
        	mEventListener = listener;
        }
        
        public PageViewEventListener getPageViewEventListener() {
        	return mEventListener;
        }
        
        public void disableHighlightedLink() {
        	m_highlightedLink = null;
        }
        
        
        /**
         * Font size is scaled by 10000 and truncated, so location "L", orientation 1 and size 16.5
         * give "L~1~165000", and sizes differing below 0.0001 share a tag.
         */
        private String makePageCacheTag(String pageLocation) {
            int fontSizeTag = (int) (10000 * mBookAdapter.getFontSize());
            return String.format("%s~%d~%d", pageLocation, m_orientation, fontSizeTag);
        }
                
        public boolean getBookmarkState() {
        	return mIsBookmarked;
        }
        
        public void setBookmarkState(boolean flag) {
        	mIsBookmarked = flag;
        }
        
        /**
         * Text boxes are computed once per update here and reused by onDraw; mHighlights itself is
         * kept for tap and overlap tests.
         */
        public void setHighlightList(ArrayList<TextRange> highlights) {
        	mHighlights = highlights;
        	mHighlightRects = new ArrayList<RectF> ();
        	for (TextRange highlight : mHighlights) {
        		ArrayList<RectF> currentRects = mBookAdapter.getTextBoxes(highlight, false);
        		mHighlightRects.addAll(currentRects);
        	}
        }
        
        public void notifyZoomChanged(float zoomFactor) {
        	
        	if (mCurrZoomFactor != zoomFactor) {
        		mCurrZoomFactor = zoomFactor;
        	}
        }
        
        /**
         * Places the view at the page's left edge (pan X 0), at the top for left-to-right books or
         * the bottom for right-to-left ones. The bottom pan is display height minus scaled page
         * height minus both vertical offsets: a 1920 screen, 2400 high page and no offset give
         * -480. The matrix is rebuilt and a hi-res redraw requested.
         */
        public void notifyRightPage() {
        	calculateDefaultOffsets();
        	float scaledPageHeight = mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor;
        	mCurrPanX = 0;
        	if (mBookAdapter.isRightToLeft()) {
        		mCurrPanY = (mDisplaySize.y - scaledPageHeight - 2*mDefaultOffsetY);
        	}
        	else {
        		mCurrPanY = 0;
        	}
            mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
        	mCurrMatrix.postTranslate(mCurrPanX,mCurrPanY);
        	mHasPanned = mHasZoomed=true;
        	invalidateWithRedraw();
        }
        
        /**
         * Mirrors notifyRightPage horizontally: pan X shows the page's right edge, and vertically
         * the bottom for left-to-right books or the top for right-to-left ones.
         */
        public void notifyLeftPage() {
        	calculateDefaultOffsets();
        	float scaledPageWidth  = mNaturalSize.width()  * mDefaultZoomFactor * mCurrZoomFactor;
        	float scaledPageHeight = mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor;
        	mCurrPanX = (mDisplaySize.x - scaledPageWidth - 2*mDefaultOffsetX);
        	if (mBookAdapter.isRightToLeft()) {
        		mCurrPanY = 0;
        	}
        	else {
        		mCurrPanY = (mDisplaySize.y - scaledPageHeight - 2*mDefaultOffsetY);
        	}
            mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
        	mCurrMatrix.postTranslate(mCurrPanX,mCurrPanY);
        	mHasPanned = mHasZoomed=true;
        	invalidateWithRedraw();
        }
        
        /**
         * Turns finished gestures into pending hi-res requests before redrawing.
         */
        public void finishPanZoom() {
        	if (mIsPanning) {
        		mIsPanning = false;
        		mHasPanned = true;
        	}
        	
        	if (mIsZooming) {
        		mIsZooming = false;
        		mHasZoomed = true;
        	}
        	
        	invalidateWithRedraw();
        }
        
        public void invalidateWithRedraw() {
        	m_needsRedraw = true;
        	invalidate();
        }
        
        /**
         * Centers the visible part of the page: each scaled size is clipped to the display, so a
         * page wider than the screen gets offset 0. A 1080x1397 page on a 1080x1920 screen gets
         * offsetY (1920 - 1397) / 2 = 261 in integer math. These values replace the ones from the
         * constructor on every onDraw.
         */
        private void calculateDefaultOffsets() {
            int scaledPageWidth = (int) (mNaturalSize.width() * mDefaultZoomFactor
                    * mCurrZoomFactor);
            int scaledPageHeight = (int) (mNaturalSize.height() * mDefaultZoomFactor
                    * mCurrZoomFactor);
            int bitmapWidth = Math.min(mDisplaySize.x, scaledPageWidth);
            int bitmapHeight = Math.min(mDisplaySize.y, scaledPageHeight);
            // Center the bitmap on the screen
            mDefaultOffsetX = (mDisplaySize.x - bitmapWidth) / 2;
            mDefaultOffsetY = (mDisplaySize.y - bitmapHeight) / 2;
            mDefaultOffsetMatrix.setTranslate(mDefaultOffsetX, mDefaultOffsetY);
        }
        
        /**
         * Page to screen: default fit zoom first, then the gesture zoom and pan, then the
         * centering offset. A page point (100, 100) with fit zoom 2, no gesture change and offset
         * (0, 50) lands at (200, 250).
         */
        private Matrix getPageMatrix() {
        	Matrix m = new Matrix(mDefaultZoomMatrix);
        	m.postConcat(mCurrMatrix);
        	m.postConcat(mDefaultOffsetMatrix);
        	
        	return m;
        }
        
        /**
         * Screen to page, used to test touches against link rectangles.
         */
        private Matrix getInversePageMatrix() {
        	Matrix m = new Matrix();
        	getPageMatrix().invert(m);
        	
        	return m;
        }
        
        /**
         * Navigation matrix for native drawing of the hi-res view: the gesture zoom, with the
         * screen-pixel pan divided by the fit factor to give page units; a pan of -540 with fit
         * 1.7647 becomes about -306.
         */
        private Matrix getRMSDKMatrix() {
        	Matrix m = new Matrix();
            m.setScale(mCurrZoomFactor, mCurrZoomFactor);
            float transX = mCurrPanX / mDefaultZoomFactor;
            float transY = mCurrPanY / mDefaultZoomFactor;
    		m.postTranslate(transX, transY);
    		
    		return m;
        }
        
        /**
         * Annotations are rendered in the same coordinates as the current page, but not
         * in the same coordinates as the page matrix.  The default zoom matrix serves no purpose
         * in this case other than to translate incorrectly to current coordinates.  
         */
        private Matrix getAnnotationMatrix() {
        	Matrix m = new Matrix(mCurrMatrix);
        	m.postConcat(mDefaultOffsetMatrix);
        	
        	return m;
        }
    
	    @Override
	    protected void onDraw (Canvas canvas) {
	        Log.d(TAG, "onDraw()");
	        try {
		        
		        // This activity may already be shutting down, in which case calling onDraw()
		        // can cause a lot of bad things to happen
		        if (mondoApplication != null && mondoApplication.currentBook != null) {
			        if (m_needsRedraw)
			        {
			        	m_needsRedraw = false;
			        	
			        	//hide high res view when new image comes in
			        	if (mHiResView != null && (mIsZooming || mIsPanning)) {
			        		mHiResView.setVisibility(INVISIBLE);
			        	}
			        	
			            // Check the memory cache
			        	// If the bitmap isn't stored there, generate it
			        	calculateDefaultOffsets();

			            // A cached surface is shown at once; standard PDF bitmaps are at natural
			            // page size and need the page matrix, while other types use the view's
			            // current matrix.
			            RMSurface cachedSurface = getSurfaceFromMemoryCache(m_pageCacheTag);
			            if (cachedSurface != null) {
			            	m_rmSurface = cachedSurface;

			            	if (mPageType == PageViewType.STANDARD_PDF) {
			            		m_page.setImageMatrix(getPageMatrix());
			            	}
			            	m_page.setImageBitmap(m_rmSurface.getBitmap());
			            } else {
			                // On a cache miss the page is rendered on the native operation queue,
			                // and the bitmap is handed back to the view through runOnUiThread
			                // since views are changed on the UI thread.
			                Runnable renderPage = new Runnable() {
			                	// This is a new page to display. Recycling an un-displayable bitmap
			                	// describing an old page and using it as the new bitmap would be counter-intuitive.
			                	@Override
			                	public void run() {
				                	// The surface is allocated once per PageView: reflowed PDF at
				                	// display size, other types at natural page size. On an
				                	// allocation failure the job returns without drawing.
				                	if (m_rmSurface == null)
				                	{
				                		int bitmapWidth = 0;
				                		int bitmapHeight = 0;
				                		if (mPageType == PageViewType.REFLOW_PDF) {
				                			bitmapWidth = mDisplaySize.x;
				                			bitmapHeight = mDisplaySize.y;
				                		}
				                		else {
				                			bitmapWidth = (int)mNaturalSize.width();
				                			bitmapHeight = (int)mNaturalSize.height();
				                		}
				                    	
				                    	try {
				                    		Bitmap bm = Bitmap.createBitmap(bitmapWidth,bitmapHeight, Bitmap.Config.ARGB_8888);
					                    	m_rmSurface = new RMSurface(bm, m_pageCacheTag, m_orientation);
				                    	}
				                    	catch (OutOfMemoryError e) {
				                    		Log.e(TAG,"OutOfMemory bitmap", e);
						                	return;
				                    	}
				                    	catch (IOException iox) {
			            				    Log.e(TAG, "Could not allocate RMSurface in PageView.onDraw()");
			            				    iox.printStackTrace();
			            				    return;
				                    	}
				                	}
					                
									// Draw the page content into the surface's bitmap
			                		if (m_pageLocation.compareTo(mondoApplication.currentBook.getCurrentLocation()) != 0) {
			                			mondoApplication.currentBook.jumpToLocation(m_pageLocation);
			                		}
				            		mondoApplication.currentBook.draw(m_rmSurface);
	                				// Links are read right after drawing this page, while the book
	                				// is still positioned on it.
	                				m_Links = mondoApplication.currentBook.getPageLinks();
					                addSurfaceToMemoryCache(m_pageCacheTag, m_rmSurface);
									
			                		runOnUiThread(new Runnable() {
										
			                			@Override
			                			public void run() {
			                				if (mPageType == PageViewType.STANDARD_PDF) {
			                					m_page.setImageMatrix(getPageMatrix());
			                				}
											m_page.setImageBitmap(m_rmSurface.getBitmap());

										}
									});
			                	}
			                };
			                MondoApplication.submitRMSDKOperation(renderPage);
			            }
			            // A hi-res render of the visible area follows a zoom or pan on a standard
			            // PDF page; the flags are cleared first so the next redraw does not repeat
			            // it without a new gesture.
			            if (mHiResView != null && (mHasZoomed || mHasPanned)) {
			            	mHasPanned = false;
			            	mHasZoomed = false;
			            	Runnable renderHiResPage = new Runnable() {
			            		@Override
			            		public void run() {
				                	// The bitmap covers the centered visible area: a 1920 high
				                	// screen with offsetY 261 gives a 1398 high bitmap.
				                	int bitmapWidth = (int)(mDisplaySize.x - 2*mDefaultOffsetX);
				                	int bitmapHeight = (int)(mDisplaySize.y - 2*mDefaultOffsetY);
			            			try {
			                			Bitmap bm = Bitmap.createBitmap(bitmapWidth,bitmapHeight, Bitmap.Config.ARGB_8888);
			                			mHiResSurface = new RMSurface(bm, "<<hires>>", m_orientation);
			            			}
			            			catch (IOException iox) {
			            				Log.e(TAG, "Could not allocate high resolution RMSurface in PageView.onDraw()");
			            				iox.printStackTrace();
			            				return;
			            			}
			            			catch (OutOfMemoryError e) {
			            				Log.e(TAG,"OutOfMemory HiRes bitmap", e);
			            				return;
			            			}
			            			
			            			if (m_pageLocation.compareTo(mondoApplication.currentBook.getCurrentLocation()) != 0) {
			            				mondoApplication.currentBook.jumpToLocation(m_pageLocation);
			            			}
			            			// The hi-res matrix is swapped in for this draw only and the
			            			// previous matrix restored afterwards.
			            			Matrix oldMatrix = mondoApplication.currentBook.getNavigationMatrix();
			            			mondoApplication.currentBook.setNavigationMatrix(getRMSDKMatrix());
			            			mondoApplication.currentBook.draw(mHiResSurface);
			            			mondoApplication.currentBook.setNavigationMatrix(oldMatrix);

				            		runOnUiThread(new Runnable() {
										
			                			@Override
			                			public void run() {
			                				// The hi-res bitmap is already at screen scale, so
			                				// only the centering offset is applied.
			                				mHiResView.setImageMatrix(mDefaultOffsetMatrix);
			                				mHiResView.setImageBitmap(mHiResSurface.getBitmap());
			                				mHiResView.setVisibility(VISIBLE);
			                			}
				            		});
			            		}
			            	};
			            	MondoApplication.submitRMSDKOperation(renderHiResPage);
			            }
			        }
			        
			        // redraw annotations on top
			        
			        if (mAnnotationCanvas == null) {
			        	Bitmap bm = Bitmap.createBitmap(mDisplaySize.x,mDisplaySize.y, Bitmap.Config.ARGB_8888);
			        	mAnnotationCanvas = new Canvas(bm);
			        	mAnnotationView.setImageBitmap(bm);
			        }
			        mAnnotationCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	                // Link rectangles are in page coordinates, so they use the full page matrix.
	                mAnnotationCanvas.setMatrix(getPageMatrix());
	                if (mIsBookmarked) {
	                }
	                
		            // Highlight the link that's being tapped/clicked
		            if(m_highlightedLink != null){
		            	RMLinkInfo link = m_highlightedLink;
		    			RectF[] rects = link.getRects();
		    			for(int j=0; j<rects.length; j++) {
		    				mAnnotationCanvas.drawRoundRect(rects[j], 3,3, linkPaint);
		    			}
		            }
		            
		            // Search, highlight and selection boxes are drawn in the annotation
		            // coordinates instead.
		            mAnnotationCanvas.setMatrix(getAnnotationMatrix());
		            if (m_searchResult != null) {
		                ArrayList<RectF> rects = mBookAdapter.getTextBoxes(m_searchResult, false);
		            	
		                Iterator<RectF> rectsIt = rects.iterator();
		                
		                while (rectsIt.hasNext()) {
		                    RectF r = rectsIt.next();
		                    mAnnotationCanvas.drawRoundRect(r, 3, 3, searchResultPaint);
		                }
		            }
		            
		            for (RectF r : mHighlightRects)
	                {
	                    mAnnotationCanvas.drawRoundRect(r, 3, 3, textHighlightPaint);
	                }
		            
		            if (m_selectedText != null) {
		                ArrayList<RectF> rects = mBookAdapter.getTextBoxes(m_selectedText, false);
		                Iterator<RectF> rectsIt = rects.iterator();
		                
		                while (rectsIt.hasNext()) {
		                    RectF r = rectsIt.next();
		                    mAnnotationCanvas.drawRoundRect(r, 3, 3, selectedTextPaint);
		                }
		            }
		           
		        }
	        } catch (OutOfMemoryError oome) {
        		Log.e(TAG,"PageView.onDraw()--Caught OutOfMemoryError, exiting");
        		finish();
	        }
	    }


	    /**
	     * Anchors the popup at the first box of the range, mapped to screen coordinates, and
	     * records the range for the action handler; a range without boxes shows nothing.
	     */
	    protected void displayContextMenuNearText(QuickAction popup, TextRange textRange) {
            ArrayList<RectF> rects = mBookAdapter.getTextBoxes(textRange, false);
            if (rects != null && !rects.isEmpty()) {
				// show action menu
            	RectF r = rects.get(0);
               	getAnnotationMatrix().mapRect(r);
            	
	            setLastContextMenuAnchor(textRange);
					
				popup.show(m_pageTurner.getCurrentView(), r);
            }
	    }

        /**
         * Runs only after a long press chose an initial word. Items depend on stored highlights
         * overlapping the selection: none gives create; one equal or containing gives delete; one
         * partial or contained gives create and delete; several give create and delete.
         */
        protected void completeTextSelection() {

        	
        	if (getInitialSelectedText() != null) {
        		TextRange selectedText = getSelectedText();
        		
	            // overlapping text selected -- need to decide what context menu to pop up
	            ArrayList<TextRange> overlappedHighlights = new ArrayList<TextRange>();
	            
	            for(TextRange highlight : mHighlights) {
	            	
	            	if (TextRange.intersects(mBookAdapter, highlight, selectedText)) {
	            		overlappedHighlights.add(highlight);
	            	}
	            }
	            	
	            if (overlappedHighlights.size() == 0) 
	            {	
	            	// none overlapping -- create highlight option
	            	addCreateHighlightActionItems(textAction);
	            }
	            else if (overlappedHighlights.size() == 1) {
	            	// one found -- can check for equivalence, subset, superset
	            	TextRange highlight = overlappedHighlights.get(0);
	            	switch(TextRange.compareSets(mBookAdapter, highlight, selectedText)) {
	            		case Equivalent:
	            		case Superset:
	        		        textAction.removeAllActionItems();
	        		        textAction.addActionItem(deleteHighlightAction);
	            			break;
	            		case Intersection:
	            		case Subset:
	        		        textAction.removeAllActionItems();
	        		        textAction.addActionItem(createHighlightAction);
	        		        textAction.addActionItem(deleteHighlightAction);
	            			break;
	            		default:
	            			Log.w(TAG, "Unexpected TextRange comparison result!");
	            			assert(false);
	            			break;
	            	}
	            }
	            else 
	            {
	            	// multiple -- all options should be available
	    	        textAction.removeAllActionItems();
		        	textAction.addActionItem(createHighlightAction);
		        	textAction.addActionItem(deleteHighlightAction);
	            }

	            displayContextMenuNearText(textAction, selectedText);
	            
	            // if we don't do this, the initial selection overlay remains, creating the illusion of 'sticky' overlays
	            setInitialSelectedText(null);
        	}
        	
        }
        
	
	    @Override
	    public boolean onTouchEvent(MotionEvent ev) {
	    	// Every event goes to all three detectors; the result is true if any consumed it.
	    	// checkMotionEnded runs last so a finger up commits the pan.
	    	boolean retval = false;
	    	
	    	Log.d(TAG, "onTouchEvent() - in ReadActivity");
	    	retval = mLongTouchDetector.onTouchEvent(ev);
	    	Log.d(TAG, "onTouchEvent() - after onLongTouchDetector");
	    	if (mScaleGestureDetector.onTouchEvent(ev) || retval) {
	    		retval = true;
	    	}
	    	Log.d(TAG, "onTouchEvent() - after onScaleGestureDetector");
	    	if (mGestureDetector.onTouchEvent(ev) || retval) {
		    	retval = true;
	    	}
	    	Log.d(TAG, "onTouchEvent() - after onGestureDetector");
	    	mGestureListener.checkMotionEnded(ev);
	    	
	    	Log.d(TAG, "onTouchEvent() - after checkMotionEnded - event handled:" + retval);
	    	return retval;
	    }
	    
	    /**
	     * Returns the word under a screen point as a location range, or null. EPUB walks from the
	     * hit location with content iterators; standard PDF asks the engine for the word boundary;
	     * reflowed PDF and other types give null.
	     */
	    private TextRange getSingleWord(float x, float y) {
	    	TextRange result = null;
	    	
	    	switch (mondoApplication.currentBook.getMimeType()) {
	    	case EPUB: {
	    		String touchLocation = mBookAdapter.hitTest(x, y, RMHitTestFlags.NONE);
	    		
	    		if (!TextUtils.isEmpty(touchLocation)) {
	    			RMLocation touchLocationRM = null;
	    			try{
		    			touchLocationRM = mBookAdapter.getLocationFromBookmark(touchLocation);
	    			}catch(Exception e){
	    				Log.e(TAG, "Exception thrown creating RMLocation!", e);
	    				return null;
	    			}
	    			int contentIteratorFlag = RMContentIteratorFlags.NONE;			
	    			RMContentIterator backIterator = mBookAdapter.getContentIterator(touchLocationRM);
	    			String currStr;
	    			
	    			// capture the word preceding the touched location
	    			do {
	    				currStr = RMContentIteratorThreadAdapter.previous(backIterator,contentIteratorFlag);
	    			} while (!TextUtils.isEmpty(currStr) && Character.isLetterOrDigit(currStr.charAt(0)));
	    			RMLocation startPositionRM = RMContentIteratorThreadAdapter.getCurrentLocation(backIterator);
	    			
	    			// capture the word following the touched location
	    			RMContentIterator forwardIterator = mBookAdapter.getContentIterator(touchLocationRM);
	    			do {
	    				currStr = RMContentIteratorThreadAdapter.next(forwardIterator,contentIteratorFlag);
	    			} while (!TextUtils.isEmpty(currStr) && Character.isLetterOrDigit(currStr.charAt(0)));
	    			
	    			RMLocation endPositionRM = RMContentIteratorThreadAdapter.getCurrentLocation(forwardIterator);
	                // while capturing the word before the touched location, the content iterator ends up advancing past the
	    	        // first letter in the word, so the offset compare fails and we end up with 0 length words or even words that
	    			// start after they end. Make sure we're not doing either of these. 
	    			if (RMLocationThreadAdapter.compareTo(startPositionRM, endPositionRM) < 0) {
	    				String start = RMLocationThreadAdapter.getBookmark(startPositionRM);
	    				String end = RMLocationThreadAdapter.getBookmark(endPositionRM);
	    				result = new TextRange(start,end);
	    			}
	
					// Native location and iterator handles are released once their bookmark
					// strings have been read.
					if (touchLocationRM != null) {
						RMLocationThreadAdapter.release(touchLocationRM);
					}
					
					if (startPositionRM != null) {
						RMLocationThreadAdapter.release(startPositionRM);
					}
					
					if (endPositionRM != null) {
						RMLocationThreadAdapter.release(endPositionRM);
					}

					if (backIterator != null) {
						RMContentIteratorThreadAdapter.release(backIterator);
					}

					if (forwardIterator != null) {
						RMContentIteratorThreadAdapter.release(forwardIterator);
					}
	    		}}
	    		break;
	    	case PDF:
	    		if (mPageType != PageViewType.REFLOW_PDF) {
		    		// Hit coordinates are made relative to the page's centered origin, and the
		    		// gesture matrix is swapped in for this query and restored afterwards.
		    		float hitX = x - mDefaultOffsetX;
		    		float hitY = y - mDefaultOffsetY;
		            Matrix oldMatrix = mBookAdapter.getNavigationMatrix();
		            mBookAdapter.setNavigationMatrix(getRMSDKMatrix());
		            long[] wordLocation = { 0, 0, 0 };
		            double[] device = { -1, -1, -1, -1 };
		            double[] document = { -1, -1, -1, -1 };

		            mBookAdapter.getWordBoundary(hitX, hitY, RMHitTestFlags.SELECT, wordLocation, device, document, mBookAdapter.getCurrentPageNumber(), true);
		            mBookAdapter.setNavigationMatrix(oldMatrix);

		            boolean isOutputValid = true;
		            // The three handles are the hit, start and end locations; a zero in any of
		            // them means no word was found.
		            for (long locationHandle : wordLocation) {
		            	if (locationHandle == 0) {
		            		isOutputValid = false;
		            		break;
		            	}
		            }
					if (isOutputValid) {
						RMLocation hitLocation = null;
						RMLocation startPositionRM = null;
		                RMLocation endPositionRM = null;
						String start = null;
						String end = null;
						try{
			            	hitLocation = new RMLocation(wordLocation[0]);
	
			            	startPositionRM = new RMLocation(wordLocation[1]);
	
			            	endPositionRM = new RMLocation(wordLocation[2]);
	
			            	start = RMLocationThreadAdapter.getBookmark(startPositionRM);
			            	end = RMLocationThreadAdapter.getBookmark(endPositionRM);
						}catch(Exception e){
							Log.e(TAG, "Error creating RMLocation", e);
						}finally{
				            if (hitLocation != null) {
				                RMLocationThreadAdapter.release(hitLocation);
				            }
				            
				            if (startPositionRM != null) {
				            	RMLocationThreadAdapter.release(startPositionRM);
				            }
				            
				            if (endPositionRM != null){
				            	RMLocationThreadAdapter.release(endPositionRM);
				            }
						}
						if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
							result = new TextRange(start, end);
						}
					}
	    		}
				break;
			default:
				break;
	    	}
	    	
	    	if (result != null) {
	            // The text is only read for logging.
	            String text = mBookAdapter.getTextAtLocation(result.getStartLocation(), result.getEndLocation());
	            
	            RMLog.d(TAG, "Text to highlight: [" + text + "]");
	    	}

	    	
	    	return result;
	    }
	    
	    private void addCreateHighlightActionItems(QuickAction popup)
	    {
	    	popup.removeAllActionItems();
	    	popup.addActionItem(createHighlightAction);
	    }

		/**
		 * Popup items offered when a stored highlight is tapped: delete and note.
		 */
		private void addModifyHighlightActionItems(QuickAction popup)
		{
	    	popup.removeAllActionItems();
	        popup.addActionItem(deleteHighlightAction);
	        popup.addActionItem(editHighlightAction);
	    }

	    /**
	     * Gesture handling for one page: pans and pinch zooms the page matrix within bounds,
	     * tracks whether a touch began on a link or the bookmark box, and turns long presses and
	     * drags into word selections.
	     */
	    public class PVGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener, LongTouchDetector.OnLongTouchListener {
	    	/**
	    	 * Whether the current gesture began on a link or the bookmark box, the index of the
	    	 * hit rectangle within the link, and the pinch focus point.
	    	 */
	    	boolean mInLinkBox = false;
			boolean mInBookmarkBox = false;
	    	int mBoxNum = -1;
	    	private float mScaleFocusX = 0;
	    	private float mScaleFocusY = 0;
	    	
	    	/**
	    	 * Hit tests run at touch down; returning true lets the detector follow the rest of the
	    	 * gesture.
	    	 */
	    	@Override
	    	public boolean onDown(MotionEvent e) {
	    		float x = e.getX();
	            float y = e.getY();
	            
	            mInLinkBox = findLinkHit(x, y);
			    mInBookmarkBox = bookmarkHitTest(x, y);
			    return true;
	    	}
	    	
	    	@Override
	    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    		// Panning is skipped during a pinch. The requested distance is constrained first,
	    		// so the page cannot be dragged past its edges; the scroll is consumed only while
	    		// the touch is still inside the link or bookmark box it began on.
	    		boolean consumeScroll = false;
	    		if (!mIsZooming) {
	    			mIsPanning = true;
	    			float x = e2.getX();
				    float y = e2.getY();
				    // We check for link hits so that if the finger slides off the link we don't
				    // get a jump of a link when the finger is moved again.
				    if (mInLinkBox) {		// finger started on a link
				        mInLinkBox = verifyLinkHit(x, y);
				    }
				    else if (mInBookmarkBox) {		// finger started on the bookmark
				        mInBookmarkBox = bookmarkHitTest(x, y);
				    }
				    
			    	PointF deltas = constrainPanning(distanceX, distanceY);
				    mCurrMatrix.postTranslate(-deltas.x,-deltas.y);
				    mCurrPanX += -deltas.x;
				    mCurrPanY += -deltas.y;

				    m_needsRedraw = true;
				    ViewCompat.postInvalidateOnAnimation(m_page);
			    
				    if (mInLinkBox || mInBookmarkBox) {
				    	consumeScroll = true;
				    }
	    		}
	    		return consumeScroll;
	    	}
	    	
	    	@Override
	        public boolean onSingleTapUp(MotionEvent e) {
	    		Log.d(TAG, "onSingleTapConfirmed()");
	    		boolean retval = false;
	    		
	    		// touch events/hit tests always in view/screen coordinates
	    		// annotations and overlays are always in document coordinates
	    		// when testing against the document coordinates, we need to first map the screen coords to doc coords
	    		float x = e.getX();
			    float y = e.getY();
			    
	            // tapping the selection shows the menu, tapping elsewhere clears it
			    if (m_selectedText != null) {
		            ArrayList<RectF> rects = mBookAdapter.getTextBoxes(m_selectedText, false);
		            Iterator<RectF> rectsIt = rects.iterator();
		            
		            boolean selectedTextWasTapped = false;
		            while (rectsIt.hasNext() && !selectedTextWasTapped) {
		                RectF r = rectsIt.next();
		                // Mapped to screen coordinates as the page draws it.
		                getAnnotationMatrix().mapRect(r);
	
		                if (r.contains(x, y)) {
		                	selectedTextWasTapped = true;
		                }
		            }
		            
		            if (selectedTextWasTapped) {
		            	addCreateHighlightActionItems(textAction);  
		            	
			            displayContextMenuNearText(textAction, m_selectedText);
		            }
		            else {
		            	setSelectedText(null);
		            }
		            
		            retval = true;
			    }
			    
			    Log.d(TAG, "onSingleTapConfirmed() - cleared selected text");
			    
	            
	            // only EPUB and standard PDF pages can act on existing highlights
	            if (mPageType == PageViewType.EPUB || mPageType == PageViewType.STANDARD_PDF) {
		            TextRange highlightTapped = null;
		            Iterator<TextRange> highlightIt = mHighlights.iterator();
		            
		            while (highlightIt.hasNext() && highlightTapped == null) {
		            	TextRange highlight = highlightIt.next();
		                
		                ArrayList<RectF> rects = mBookAdapter.getTextBoxes(highlight, false);
		                Iterator<RectF> rectsIt = rects.iterator();
		                
		                while (rectsIt.hasNext() && highlightTapped == null) {
		                    RectF r = rectsIt.next();
	
		                    getAnnotationMatrix().mapRect(r);
		                    
		                    if (r.contains(x, y)) {
		                        highlightTapped = highlight;
		                    }
		                }
		            }
		            
		            if (highlightTapped != null) {
		            	// bring up option to modify highlight
		            	addModifyHighlightActionItems(textAction);
			            
		            	displayContextMenuNearText(textAction, highlightTapped);
		            	
		            	retval = true;
		            }

		        }

			    Log.d(TAG, "onSingleTapConfirmed() - checked for highlight tap");
		    
			    // A tap that stays on the link it began on follows it: internal links move the
			    // page turner, URI links open an ACTION_VIEW intent, and no matching app shows an
			    // error box.
			    if(mInLinkBox) {
			    	if(verifyLinkHit(x, y)) {
			    		// We got a tap on a link
			    		m_pageTurner.dismissNavigationBar();

			            RMLinkInfo link = m_highlightedLink;
			            String location = link.getData();

	
		            	if (link.getType() == RMLinkInfo.RMLinkInfoTypes.INTERNAL) {
		            		// Jump to a location in the book
		            		m_pageTurner.setCurrentPage(location);
	
		            	} else if (link.getType() == RMLinkInfo.RMLinkInfoTypes.URI) {
		            		// Jump to URL
	
		            		try {
		            			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
		            			getContext().startActivity(intent);
		            		}
		            		catch (ActivityNotFoundException anf) {
				                showErrorBox(getString(R.string.bad_web_URI) + " " + location);
		            		}
		            	}
		            	m_highlightedLink = null;
		            	invalidate();
		            	retval = true;
		            }
			    	mInLinkBox = false;
			    	mBoxNum = -1;
			    } else if(mInBookmarkBox) {
			    }
			    
			    Log.d(TAG, "onSingleTapConfirmed() - checked link + bookmark hit");
	    		
			    // Unhandled taps go to the page event listener, which must be set by then since it
			    // is dereferenced here.
			    if (!retval) {
			    	PageViewEventListener listener = getPageViewEventListener();
			    	retval = listener.onUnhandledSingleTap(e); 
			    }
			    
		    	return retval;
	        }
	    	
	    	@Override
	        public void onLongPress(MotionEvent e) {
	    		mLongTouchDetector.onLongPressTriggered(e);
	        }

	    	@Override
	    	public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
	    		
	    		// Only standard PDF pages zoom; returning false makes the detector ignore the
	    		// pinch.
	    		if (mPageType == PageViewType.STANDARD_PDF) {
		    		mScaleFocusX = scaleGestureDetector.getFocusX();
		    		mScaleFocusY = scaleGestureDetector.getFocusY();
		    		
		    		mIsZooming = true;
		    		return true;
	    		}
	    		return false;
	    	}
	    	
	    	@Override
	    	public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
	    		// The step is clamped first. Matrix and pan scale about the focus: pan -100, focus
	    		// 500 and factor 1.2 give (-100 - 500) * 1.2 + 500 = -220. A positive pan, or a
	    		// right or bottom edge inside the screen, resets that axis pan to 0.
	    		float scaleFactor = scaleGestureDetector.getScaleFactor();
	    		scaleFactor = constrainScaling(scaleFactor);
	    		
	    		mCurrMatrix.postScale(scaleFactor,scaleFactor,mScaleFocusX,mScaleFocusY);
	    		mCurrZoomFactor *= scaleFactor;
	    		mCurrPanX = (mCurrPanX - mScaleFocusX)*scaleFactor + mScaleFocusX;
	    		mCurrPanY = (mCurrPanY - mScaleFocusY)*scaleFactor + mScaleFocusY;
	    		
	    		float pageWidth = mNaturalSize.width() * mCurrZoomFactor * mDefaultZoomFactor;
	    		float pageHeight= mNaturalSize.height() * mCurrZoomFactor * mDefaultZoomFactor;
	    		if (mCurrPanX > 0) 
	    		{
	    			mCurrMatrix.postTranslate(-mCurrPanX, 0);
	    			mCurrPanX = 0;
	    		}
	    		if ((mCurrPanX+pageWidth) < mDisplaySize.x) 
	    		{
	    			mCurrMatrix.postTranslate(-mCurrPanX, 0);
	    			mCurrPanX = 0;
	    		}
	    		
	    		if (mCurrPanY > 0) 
	    		{
	    			mCurrMatrix.postTranslate(0, -mCurrPanY);
	    			mCurrPanY = 0;
	    		}
	    		if ((mCurrPanY+pageHeight) < mDisplaySize.y) 
	    		{
	    			mCurrMatrix.postTranslate(0, -mCurrPanY);
	    			mCurrPanY = 0;
	    		}

	    		m_needsRedraw = true;
	    		ViewCompat.postInvalidateOnAnimation(m_page);

	    		return true;
	    		
	    	}
	    	
	    	@Override
	    	public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
	    		// Reports the final zoom, keeps it for later pages and asks for a hi-res render of
	    		// standard PDF pages.
	    		PageViewEventListener pveListener = getPageViewEventListener();
	    		pveListener.onScaleChanged(mCurrZoomFactor);
	    		mGlobalZoomFactor = mCurrZoomFactor;
        		updateLastPanZoomPosition();
        		mIsZooming = false;
        		mHasZoomed = (mPageType == PageViewType.STANDARD_PDF);
	    	}
	    	
	    	
	    	// Methods associated with LongTouchDetector
	    	//
	    	@Override
	    	public boolean onLongTouchStarted(MotionEvent e) {
	    		// Selects the word under the finger and blocks page turning while the selection is
	    		// made; true only when a word was found.
	    		boolean result = false;
	    		
	    		if (mPageType != PageViewType.REFLOW_PDF) {
	    			TextRange singleWordTextRange = getSingleWord(e.getX(), e.getY());
	    		
		    		if (singleWordTextRange != null) {
		    			result = true;
		    			setInitialSelectedText(singleWordTextRange);
		    			ViewCompat.postInvalidateOnAnimation(PageView.this);
			    		m_pageTurner.disablePageTurning();
		    		}
	    		}
	    		
	    		return result;
	    		
	    		
	    	}
	    	
	    	@Override
	    	public boolean onLongTouchCompleted(MotionEvent e) {
	    		// Shows the selection popup if a selection was started, and turns page turning
	    		// back on in every case.
	    		boolean result = false;
	    		
	    		if (getInitialSelectedText() != null) {
		    		completeTextSelection();
		    		result = true;
	    		}
	    		
	    		m_pageTurner.enablePageTurning();
	    		
	    		return result;
	    	}
	    	
	    	@Override
	    	public boolean onLongDragMoved(MotionEvent e) {
	    		// Extends the selection from the initial word to the word under the finger: a word
	    		// before it gives (word start, initial end), a word after it gives (initial start,
	    		// word end), the same word restores the initial one. setSelectedText drops ranges
	    		// off the current screen.
	    		boolean result = false;
	    		
	    		TextRange initWord = getInitialSelectedText();
	    		
	    		if (initWord != null) {
	    			result = true;
	    			TextRange singleWordTextRange = getSingleWord(e.getX(), e.getY());
		    		if (singleWordTextRange != null) {
		    			String initStart = initWord.getStartLocation();
		    			String initEnd = initWord.getEndLocation();
		    			String textStart = singleWordTextRange.getStartLocation();
		    			String textEnd = singleWordTextRange.getEndLocation();
		    			
		    			if (textStart.equals(initStart) && textEnd.equals(initEnd)) {
		    				setSelectedText(initWord);
		    			}
		    			else {
			    			TextRange currentText = null;
			    			if (mBookAdapter.compareLocations(textStart, initStart) < 0) {
			    				//Text originated before the starting tap location
			    				currentText = new TextRange(textStart, initEnd);
			    				setSelectedText(currentText);
			    			}
			    			else if (mBookAdapter.compareLocations(initEnd, textEnd) < 0) {
			    				//Text continued past the starting tap location
			    				currentText = new TextRange(initStart, textEnd);
			    				setSelectedText(currentText);
			    			}
		    			}
		    				    			
		    			ViewCompat.postInvalidateOnAnimation(PageView.this);
		    		}
	    		}
	    		
	    		return result;
	    	}
	    	
	    	@Override
	    	public boolean onLongDragCompleted(MotionEvent e) {
	    		boolean result = false;
	    		
	    		if (getInitialSelectedText() != null) {
		    		completeTextSelection();
		    		result = true;
	    		}
	    		
	    		m_pageTurner.enablePageTurning();
	    		
	    		return result;
	    	}
	    	
	    	
	    	/**
	    	 * On finger up the pan is reported and kept for later pages, and a finished pan asks
	    	 * for a hi-res render of a standard PDF page; the event listener must be set.
	    	 */
	    	public void checkMotionEnded(MotionEvent e) {
	    		if (e.getActionMasked() == MotionEvent.ACTION_UP) {
	    			mEventListener.onPanChanged(mCurrPanX, mCurrPanY);
	    			mGlobalPanX = mCurrPanX;
	    			mGlobalPanY = mCurrPanY;

       			 	if (mIsPanning) {
	    				mIsPanning = false;
	    				mHasPanned = (mPageType == PageViewType.STANDARD_PDF);
	    			}
	    		}
	    	}
	        /**
	         * Returns the step that keeps the product within the zoom bounds: at zoom 4.5 a step
	         * of 1.2 would give 5.4, so it becomes 5 / 4.5 = 1.111; at zoom 1.1 a step of 0.8
	         * becomes 1 / 1.1 = 0.909, ending exactly at 1.
	         */
	        private float constrainScaling(float scaleFactor) {
	        	float newFactor = mCurrZoomFactor*scaleFactor;
	        	if (newFactor <= ZOOM_MIN) {
	        		scaleFactor = 1/mCurrZoomFactor;
	        	}
	        	else if (newFactor >= ZOOM_MAX) {
	        		scaleFactor = ZOOM_MAX/mCurrZoomFactor;
	        	}
				
				return scaleFactor;
			}
	        /**
	         * Returns scroll distances adjusted so the pan stays between (display - page size) and
	         * 0, and tells the listener which page edges are visible. Example: display 1080, page
	         * 2160, pan -1000, distanceX 200: proposed -1200 is below -1080, so distanceX becomes
	         * 80 and the pan stops at -1080. A page that fits returns the whole pan, moving it to
	         * 0.
	         */
	        protected PointF constrainPanning(float distanceX, float distanceY) {
	        	float pageWidth = mNaturalSize.width() * mCurrZoomFactor * mDefaultZoomFactor;
	        	float pageHeight= mNaturalSize.height() * mCurrZoomFactor * mDefaultZoomFactor;
	        	
	        	float proposedX = mCurrPanX-distanceX;
	        	float proposedY = mCurrPanY-distanceY;
	        	if (pageWidth <= mDisplaySize.x) {
	        		distanceX = mCurrPanX;
	        		if (mEventListener != null) {
	        			mEventListener.onPageLeftEdgeVisible(true);
	        			mEventListener.onPageRightEdgeVisible(true);
	        		}
	        	}
	        	else if (proposedX > 0){
	        		distanceX = mCurrPanX;
	        		if (mEventListener != null) {
	        			mEventListener.onPageLeftEdgeVisible(true);
	        			mEventListener.onPageRightEdgeVisible(false);
	        		}
	        	}
	        	else if (proposedX < (mDisplaySize.x-pageWidth)){
	        		distanceX = mCurrPanX-(mDisplaySize.x-pageWidth);
	        		if (mEventListener != null) {
	        			mEventListener.onPageLeftEdgeVisible(false);
	        			mEventListener.onPageRightEdgeVisible(true);
	        		}
	        	}
	        	else {
	        		if (mEventListener != null) {
	        			mEventListener.onPageLeftEdgeVisible(false);
	        			mEventListener.onPageRightEdgeVisible(false);
	        		}
	        	}
	        	if (pageHeight <= mDisplaySize.y) {
	        		distanceY = mCurrPanY;
	        		if (mEventListener != null) {
	        			mEventListener.onPageTopEdgeVisible(true);
	        			mEventListener.onPageBottomEdgeVisible(true);
	        		}
	        	}
	        	else if (proposedY > 0){
	        		distanceY = mCurrPanY;
	        		if (mEventListener != null) {
	        			mEventListener.onPageTopEdgeVisible(true);
	        			mEventListener.onPageBottomEdgeVisible(false);
	        		}
	        	}
	        	else if (proposedY < (mDisplaySize.y-pageHeight)){
	        		distanceY = mCurrPanY-(mDisplaySize.y-pageHeight);
	        		if (mEventListener != null) {
	        			mEventListener.onPageTopEdgeVisible(false);
	        			mEventListener.onPageBottomEdgeVisible(true);
	        		}
	        	}
	        	else {
	        		if (mEventListener != null) {
	        			mEventListener.onPageTopEdgeVisible(false);
	        			mEventListener.onPageBottomEdgeVisible(false);
	        		}
	        	}
	        	
				return new PointF(distanceX, distanceY);
			}

	        /**
	         * Maps the touch to page coordinates and takes the first link rectangle containing it,
	         * highlighting that link and recording the rectangle index.
	         */
	        private boolean findLinkHit(float x,float y) {
	        	mBoxNum = -1;
	        	
	        	// map from screen coords to page coords
        		float[] screenPoint = new float[] { x, y };
				getInversePageMatrix().mapPoints(screenPoint);
	        	
        		float[] docPoint = screenPoint; // readability
        		
	        	for(int i=0;(m_Links != null)&&(i<m_Links.length);++i) {
	        		RMLinkInfo link= m_Links[i];
	    			RectF[] rects = link.getRects();
	              
	    			for(int j=0;(rects != null)&&(j<rects.length);++j) {
	    				RectF boundsF = rects[j];

	    				if (boundsF.contains(docPoint[0],docPoint[1])) {
	    					mBoxNum = j;

	    					m_highlightedLink = link;
	    					invalidate();
	    					return true;
	    				}
	    			}
	    		}
	        	
	    		return false;
	        }
	    
	    	/**
	    	 * Rechecks only the rectangle hit at touch down; leaving it clears the highlighted
	    	 * link and redraws, and no recorded hit gives false.
	    	 */
	    	private boolean verifyLinkHit(float x,float y) {
	    		boolean result = true;
	    		
	    		float[] screenPoint = new float[] { x, y };
				getInversePageMatrix().mapPoints(screenPoint);
	    		float[] docPoint = screenPoint;
	    		
	    		if (mInLinkBox && (mBoxNum >= 0)) {
	    			RMLinkInfo link = m_highlightedLink;
	    			RectF boundsF = link.getRects()[mBoxNum];
	    		
	    			if (!boundsF.contains(docPoint[0],docPoint[1])) {
				    	mBoxNum = -1;

				    	m_highlightedLink = null;
				        invalidate();
				        result = false;
	    			}
	    		}
	    		else {
	    			result = false;
	    		}
	    		
	    		return result;
		    }
	    	
			/**
			 * The box sits at the top right of the centered page area; its size comes from
			 * m_bookmarkHitBoxSize and the touch is truncated to whole pixels.
			 */
			private boolean bookmarkHitTest(float x,float y) {
				boolean result;
				Point bookmarkBoxSize = m_bookmarkHitBoxSize;

				if(bookmarkBoxSize == null) {
					result = false;
				} else {
					float bookmarkBoxLeft = mDisplaySize.x - mDefaultOffsetX - bookmarkBoxSize.x;
					float bookmarkBoxRight = mDisplaySize.x - mDefaultOffsetX;
					float bookmarkBoxTop = mDefaultOffsetY;
					float bookmarkBoxBottom = mDefaultOffsetY + bookmarkBoxSize.y;
					RectF bookmarkBox = new RectF(bookmarkBoxLeft, bookmarkBoxTop, bookmarkBoxRight, bookmarkBoxBottom);
					result = bookmarkBox.contains((int)x,(int)y);
				}
				
				return result;
			}
		}
	}
	
	/**
	 * Does nothing for a book without a URI. Otherwise the preference stores 0 for on and 1 for
	 * off, while the book's database row gets the column value, and a rejected update is only
	 * logged.
	 */
	protected void setDBReflowField(boolean reflow) {
		int reflowInt = REFLOW_ON;
		if (m_bookURI != null) {
			ContentValues data = new ContentValues();
			reflowInt = reflow ? REFLOW_ON : REFLOW_OFF;

			viewerPreferencesEditor.putInt(REFLOW_PREF, reflowInt);
			viewerPreferencesEditor.commit();

			// the database column stores 1 when reflow is enabled
			data.put("reflow_enabled", reflow ? 1 : 0);

			try {
				getContentResolver().update(m_bookURI, data, null, null);
			} catch (IllegalArgumentException illegalArgEx) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + illegalArgEx.toString());
			}
		}

	}

	private void setDefaultMargins()
	{
        // Reader margins are pixel sizes from resources, handed to the adapter in top, right,
        // bottom, left order.
        double topMargin = getResources().getDimensionPixelSize(R.dimen.reader_margin_top);
        double rightMargin = getResources().getDimensionPixelSize(R.dimen.reader_margin_right);
        double bottomMargin = getResources().getDimensionPixelSize(R.dimen.reader_margin_bottom);
        double leftMargin = getResources().getDimensionPixelSize(R.dimen.reader_margin_left);
        
        mBookAdapter.setMargins(topMargin, rightMargin, bottomMargin, leftMargin);
	}

	/**
     * gets the text highlight color from the theme
     * @param ctx context to look for theme
     * @return android text highlight color
     */
	private int getHighlightColor(Context ctx) {
    	// Green is kept when the theme does not supply the attribute; the typed array is recycled
    	// after reading.
    	int sysHighlight = Color.GREEN;
        Context ctwt = new ContextThemeWrapper(ctx, android.R.style.TextAppearance);
        TypedArray ta = ctwt.getTheme().obtainStyledAttributes(new int [] {
            android.R.attr.textColorHighlight
        });
        int indexCount = ta.getIndexCount();
        if(indexCount > 0) {
        	int index = ta.getIndex(0);
        	sysHighlight = ta.getColor(index, sysHighlight);
        }
        ta.recycle();
    	return sysHighlight;
    }
	private int getLinkHighlightColor() {
		return getHighlightColor(this);
	}
    
    private int getSelectedTextColor() {
        return getResources().getColor(R.color.textSelectionColor);
    }

	private int getSearchResultHighlightColor() {
        return getResources().getColor(R.color.searchResultColor);
	}

	private int getTextHighlightColor() {
        return getResources().getColor(R.color.textHighlightColor); 
	}

    /**
     * Called when the app needs to switch from displaying one set of data
     * to another (i.e., when the user chooses a new file from the file manager)
     */
    public boolean prepareBookForDrawing() {
    	
    	boolean success = false;
    	
    	// check book previous state in database (reflowed or stdpdf)
		int reflow = REFLOW_ON;
		Log.d(TAG, "Creating page turner");
		
		// For a book with a URI the stored reflow column is read from its row, and the preference
		// is set to reflow off; without a URI the preference is also set to off.
		if (m_bookURI != null) {
			String[] projection = new String[] { "reflow_enabled" };
			Cursor cursor = getContentResolver().query(m_bookURI, projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idxReflowable = cursor.getColumnIndex("reflow_enabled");
					reflow = cursor.getInt(idxReflowable);

					reflow = REFLOW_OFF;
					viewerPreferencesEditor.putInt(REFLOW_PREF, reflow);
					viewerPreferencesEditor.commit();

				} 
				cursor.close();
			}
		} else {
			reflow = REFLOW_OFF;
			viewerPreferencesEditor.putInt(REFLOW_PREF, reflow);
			viewerPreferencesEditor.commit();
		}

        // Only a successful renderer makes the method return true; PDF books with the preference
        // at reflow on switch to flowed pages, then margins are set and the table of contents root
        // loaded.
        if (mBookAdapter.createRenderer()) {
        	
        	success = true;
                	
        	if (mondoApplication.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF)) {
            	reflow = viewerPreferences.getInt(REFLOW_PREF, REFLOW_OFF);
            	if (reflow == REFLOW_ON) {
                	mBookAdapter.setPageMode(RMBook.PagingMode.FLOW_PAGES);
            	}
        	}
        
            setDefaultMargins();
       
			mBookAdapter.getRootOfToc();
        }
	
		// Books opened from a file alone have no record, so the last read location stays null.
		if(mondoBook != null)
			m_lastReadLocation = mondoBook.getReadPos();
		
		int fontSizeIndex = MondoPreferences.getInstance(this).getFontSize();
		// The stored index picks an entry of the text_sizes array, given in dp and converted to
		// pixels.
		mBookAdapter.setFontSize(DeviceUtils.dpToPx(Double.parseDouble(getResources().getStringArray(R.array.text_sizes)[fontSizeIndex])));
		int brightnessLevel = MondoPreferences.getInstance(this).getBrightness();
		// -1 means no brightness has been saved yet, so the system setting (0..255) is used, less
		// the 40 that setBrightness adds. If that lookup fails, the value stays -1.
		if(brightnessLevel == -1) {
			try {
				brightnessLevel = Math.max(0, Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) - SCREEN_BRIGHTNESS_MIN);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		setBrightness(brightnessLevel);
		
		// Built last because it needs the adapter settings and last read location above.
		createPageTurner();
		return success;
    }
    
    /**
	 * set up the page turner view
	 */
	private void createPageTurner() {
		m_pageTurner = (PageTurner) findViewById(R.id.book);
        m_ptAdapter = new PTAdapter();
        m_pageTurner.setBookAdapter(mBookAdapter);
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        int gutterWidth = getResources().getInteger(R.integer.gutter_width);
        m_pageTurner.setSpacing(gutterWidth);
        
        m_pageTurner.setPTAdapter(m_ptAdapter);
        m_pageTurner.setDisplay(display);
        m_pageTurner.setOnPageChangeListener(m_ptAdapter);
        // Opens at the last read location taken from the record.
        m_pageTurner.setCurrentPage(m_lastReadLocation);
        
        // this component manages the lifecycle of the navigation bar all on its own
        @SuppressWarnings("unused")
		NavigationBar navigationBar = new NavigationBar(this, m_pageTurner);
        
	}
	
    /**
     * Seek bar over pages 0 to pageCount - 1 that registers itself with the page turner;
     * right-to-left books use a reversed bar and mirrored positions.
     */
    public class NavigationBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener{
		// Data Members
		private PageTurner mTurner;
		private PageTurnerAdapter mAdapter;
		private boolean mRightToLeft;
		private int mMaxPage;
		private int mCurrentPage;
		private SeekBar mSeekBar;

		public NavigationBar(Context context, PageTurner pt){
			super(context);
			
			this.mTurner = pt;
			this.mAdapter = pt.getPTAdapter();

			mRightToLeft = mBookAdapter.isRightToLeft();
        	
        	getLayoutInflater().inflate(R.layout.navigationbar, this, true);
        	
			mMaxPage = mBookAdapter.getPageCount() - 1;
			mCurrentPage = mBookAdapter.getCurrentPageNumber();

			mSeekBar = (SeekBar)findViewById(R.id.navigationbar_seek_bar);
			
			if(mRightToLeft){
				Drawable navBg = getResources().getDrawable(R.drawable.reverse_navibar_layers);
				mSeekBar.setProgressDrawable(navBg);
			}
			
			mSeekBar.setMax(mMaxPage);
			mSeekBar.setProgress(mCurrentPage);
			mSeekBar.setOnSeekBarChangeListener(this);
			pt.setNavigationBar(this);
        }
		
		/**
		 * Takes the whole page number from the current page view's start position and shows it
		 * mirrored for right-to-left books.
		 */
		void updateCurrentPosition(){
			mCurrentPage = (int) m_pageTurner.getCurrentView().m_pageStartPos;
        	mSeekBar.setProgress(calculatePagePosition(mCurrentPage));
		}
        
		/**
		 * Mirrors positions for right-to-left books, with the same formula in both directions:
		 * with mMaxPage 299, 10 maps to 289 and back to 10.
		 */
		private int calculatePagePosition(int position){
			int newPosition = position;
	        if(mRightToLeft)
	        {
	        	newPosition = mMaxPage - position;
	        }
	        
	        return newPosition;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The label is 1-based, so progress for page 0 reads "1".
			mCurrentPage = calculatePagePosition(progress);
       	 	updatePagePosLabel(mCurrentPage+1);
       	 	invalidateOptionsMenu();
       	 	Log.d(TAG, "onSliderProgressChanged(): currentpage " + mCurrentPage + " label " + (mCurrentPage+1));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The jump happens only when the finger lifts: the adapter moves to the page, the
			// turner opens that screen, and the view is moved to the page's starting corner for
			// the reading direction.
			mBookAdapter.jumpToPage(mCurrentPage);
            mTurner.setCurrentPage(mBookAdapter.getStartOfCurrentScreen());
            
            if(mBookAdapter.isRightToLeft()){
            	mTurner.getCurrentView().notifyLeftPage();
            } else {
            	mTurner.getCurrentView().notifyRightPage();
            }
            
		}
        
    }

	public void updatePagePosLabel(int pageNum) {
		TextView tv =(TextView)findViewById(R.id.pageNumView);
        // Shows the page as "n  of  total", with the total from the shared book.
        tv.setText(pageNum+"  "+getResources().getString(R.string.page_of)+"  "+ mondoApplication.currentBook.getPageCount());
	}
	
	private void createFontSettingsPopupWindow() {
		if (mFontSettingsPopupWindow == null) {
			mFontSettingsPopupWindow = new FontSettingsPopupWindow(this);
			
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Screens narrower than 600 dp get a full-width popup; a 1080 pixel screen at density
			// 3 is 360 dp wide and so gets full width.
			if (displayMetrics.widthPixels / displayMetrics.density < 600) {
				mFontSettingsPopupWindow.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
			} else {
				mFontSettingsPopupWindow.setWidth(DeviceUtils.dpToPx(360));
			}
			mFontSettingsPopupWindow.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
			mFontSettingsPopupWindow.setAnimationStyle(android.R.animator.fade_in);
			mFontSettingsPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
    private void showSelectFontSettings(View menuList, boolean onlyBrightness) {
    	if (mFontSettingsPopupWindow == null) {
    		createFontSettingsPopupWindow();
    	}
		int off[] = new int[2];
		menuList.getLocationOnScreen(off);
		Log.d(TAG, " Menubutton x: " + off[0] + " - getleft: " + menuList.getLeft());
		
		// Points the popup's arrow at the horizontal center of the menu button.
		mFontSettingsPopupWindow.setArrowPosition(off[0] + (menuList.getWidth() / 2));
		
		// set brightness
		int brightnessLevel = MondoPreferences.getInstance(this).getBrightness();
		mFontSettingsPopupWindow.setBrightnessSeekbar(brightnessLevel);
		// update selections
		int savedFontSizeIndex = MondoPreferences.getInstance(this).getFontSize();
		mFontSettingsPopupWindow.setFontSizeIndex(savedFontSizeIndex);
		int savedFontTypeIndex = MondoPreferences.getInstance(this).getFontType();
		mFontSettingsPopupWindow.setFontTypeIndex(savedFontTypeIndex);
		int savedThemeIndex = MondoPreferences.getInstance(this).getTheme();
		mFontSettingsPopupWindow.setThemeIndex(savedThemeIndex);
		
		if (onlyBrightness)
		{
			mFontSettingsPopupWindow.setShowOnlyBrightness();
		}
		
		// The listener is attached after showing and removed again when dismissSelectFontSettings
		// closes the popup.
		mFontSettingsPopupWindow.showAsDropDown(menuList, 0, DeviceUtils.dpToPx((-10)));

        mFontSettingsPopupWindow.setOnSelectReaderOptionsListener(this);
	}
    
    public void dismissSelectFontSettings() {
        if (mFontSettingsPopupWindow != null && mFontSettingsPopupWindow.isShowing()) {
        	mFontSettingsPopupWindow.dismiss();
        	mFontSettingsPopupWindow.setOnSelectReaderOptionsListener(null);
        }
    }
    
    /**
     * Replaces any existing TOC fragment with a new hidden one. It goes into the system action bar
     * container, looked up by name in the android package, except on sw600dp layouts, which use
     * the book's parent view.
     */
    private void createTocFragment() {
    	Fragment myFragment = getSupportFragmentManager().findFragmentByTag("fragment_toc");
    	if (myFragment != null) {
    		getSupportFragmentManager().beginTransaction().remove(myFragment).commit();
		}
    	myFragment = new SideMenuFragment();
		int resourceID=getResources().getIdentifier("action_bar_container", "id", "android");
		
    	Log.d(TAG, getString(R.string.screen_layout));
		if (getString(R.string.screen_layout).equals("sw600dp")) {
    		resourceID = R.id.book_parent;
		}
		
	   	getSupportFragmentManager().beginTransaction()
				.add(resourceID, myFragment, "fragment_toc")
		.hide(myFragment).commit();
    }
    
    private void showToc(View menuList) {
    	FragmentManager fm = getSupportFragmentManager();
    	
    	SideMenuFragment fragment = (SideMenuFragment) fm.findFragmentByTag("fragment_toc");
    	if (fragment == null)
    	{
    		fragment = new SideMenuFragment();
    		// The TOC root is set lazily, so a fragment restored without one is filled before it
    		// is shown.
    		fragment.setRootTocItem(mBookAdapter.getRootOfToc());
    		
    	}
    	Log.d(TAG, "TOC: " + fragment.getRootTocItem());
    	if(fragment.getRootTocItem() == null) {
    		fragment.setRootTocItem(mBookAdapter.getRootOfToc());
    	}
    	
    	int off[] = new int[2];
		menuList.getLocationOnScreen(off);	
		fragment.setArrowPosition(off[0] + (menuList.getWidth() / 2));

		fm.beginTransaction().show(fragment).commit();
    }
    
    /**
     * Scrolls the list back to the top before hiding it; failures are logged and ignored.
     */
    public void dismissToc() {
    	try {
	    	FragmentManager fm = getSupportFragmentManager();
	    	
	    	SideMenuFragment fragment = (SideMenuFragment) fm.findFragmentByTag("fragment_toc");
	    	if (fragment != null) {
	    		fragment.scroltoTop();
	    		fm.beginTransaction().hide(fragment).commit();
	    	}
    	} catch (Exception ex) {
    		Log.w(TAG, "could not dismiss tocfragment, probably not visible. dont worry", ex);
    	}
		
    }
    
    /**
     * Each instantiateCurrentItem builds a new PageView from the adapter's current screen and
     * keeps it as the current view; saving and restoring state are no-ops.
     */
    public class PTAdapter extends PageTurnerAdapter implements PageTurner.OnPageChangeListener {
 
	    private static final String TAG = "DLReader [PTAdapter]";
        private PageView mPV;
        
        public View getView() {
        	return mPV;
        }
        
	    @Override
        public Object instantiateCurrentItem(View container) {
            mPV = new PageView(ReadActivity.this);
		    return mPV;
	    }
	
	    @Override
	    public void destroyItem(View container, String location, Object pageObject) {
	    }
	
	    @Override
	    public boolean isViewFromObject(View view, Object pageObject) {
	        return view == pageObject;
	    }
	
	    @Override
	    public void restoreState(Parcelable savedState, ClassLoader loader) {
	    }
	
	    @Override
	    public Parcelable saveState() {
		    return null;
	    }
	
        // we catch these page turner events here so we can invalidate the options menu
	    // and force the action bar to update on any page turning actions
	    @Override
	    public void onPageScrollStateChanged(int state) {
	    	// Any state other than idle marks a turn in progress; settling also refreshes the menu
	    	// and closes the font popup.
	    	isTurning = true;
	    	
	    	if(state == PageTurner.SCROLL_STATE_IDLE)
	    	{
	    		isTurning = false;
	    	}
	    	else if(state == PageTurner.SCROLL_STATE_SETTLING)
	    	{
	    		invalidateOptionsMenu();
	    				
	    		dismissSelectFontSettings();
	    	}
	    }

	    @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        
	    @Override
        public void onPageSelected(String location) {
            // For books with a record the page position is stored times 1000, matching the scale
            // used in updateLastReadLocation, and the native location is released.
            if(mondoBook != null){
            	RMLocation loc = mBookAdapter.getLocationFromBookmark(location);
            	int locationPagePosition = (int)Math.round(RMLocationThreadAdapter.getPagePosition(loc)*1000);
            	RMLocationThreadAdapter.release(loc);
            	updateLastReadLocation(location, locationPagePosition);
            }    			
                		
			if (m_pageTurner != null && m_pageTurner.getCurrentView() != null) {
				// The label shows the page start position plus one.
				updatePagePosLabel((int)m_pageTurner.getCurrentView().m_pageStartPos + 1);
			}		
        }
    }
	
    private enum PageViewType {
    	EPUB,
    	STANDARD_PDF,
    	REFLOW_PDF
    }

	@Override
	public void onFinishedEditBookmarkDialog(String bookID,
			String bookmarkType, String bookmarkTitle, String bookmarkDetail,
			String startLocation, String endLocation) {
	}
	
	private void showEditHighlightDialog(String startLoc, String endLoc) {
	}

	@Override
	public void onFontSizeSelected(int fontSize) {
		// The index selects a dp size from text_sizes; it is reported to analytics, converted to
		// pixels, stored, and the pages are rendered again.
		float fontValue = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[fontSize]);
		analyticsReaderSettings(getString(R.string.ga_action_font_size), Float.toString(fontValue));
		mBookAdapter.setFontSize(DeviceUtils.dpToPx(fontValue));
		MondoPreferences.getInstance(this).setFontSize(fontSize);
		updateCSSTheme();
		
	}

	@Override
	public void onThemeSelected(int index) {
		selectedTheme = index;
		// Analytics reports themes 1-based, so THEME_NORMAL appears as 1.
		analyticsReaderSettings(getString(R.string.ga_action_color_theme), Integer.toString(index + 1));
		MondoPreferences.getInstance(this).setTheme(selectedTheme);
		updateCSSTheme();
	}
	
	@Override
	public void onFontSelected(int index) {
		Log.d(TAG, "change font to " + index);
		selectedFont = index;
		
		// send font selection analytics
		String fontLabel = getString(R.string.font_minion);
		// An index outside the three fonts keeps the first font's label.
		switch(selectedFont) {
		case FONT_MINION:
			fontLabel = getString(R.string.font_minion);
			break;
		case FONT_MYRIAD:
			fontLabel = getString(R.string.font_myriad);
			break;
		case FONT_COURIER:
			fontLabel = getString(R.string.font_courier);
			break;
		}
		analyticsReaderSettings(getString(R.string.ga_action_font_family), fontLabel);
		
		MondoPreferences.getInstance(this).setFontType(selectedFont);
		updateCSSTheme();
	}
	
	@Override
	public void onBrightnessChanged(int value) {
		setBrightness(value);
	}
	
	/**
	 * Brightness is the stored value plus 40 over 255: 100 gives 140/255, about 0.55, and 215
	 * gives 1.0. The raw value, not the sum, is saved.
	 */
	private void setBrightness(int value) {
		Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int modlevel = value + SCREEN_BRIGHTNESS_MIN;
        lp.screenBrightness = (float)modlevel/SCREEN_BRIGHTNESS_MAX;
        window.setAttributes(lp);  
        MondoPreferences.getInstance(this).setBrightness(value);
	}
	
    public void updateCSSTheme() {
    		// Removes the page views, sets the background for the theme and picks the CSS media
    		// type for the theme and font pair; unmatched values keep the white and first-font
    		// type. The cache is then cleared and the last location reopened.
    		m_pageTurner.removeAllItems();
    		    		
    		RMBook.CSSMediaType theme = RMBook.CSSMediaType.WHITEMINION;
    		if (selectedTheme == THEME_NORMAL) {
    			m_pageTurner.setBackgroundColor(Color.WHITE);
                switch (selectedFont) {
                case FONT_MINION:
                	theme = RMBook.CSSMediaType.WHITEMINION;
                	break;
                case FONT_MYRIAD:
                	theme = RMBook.CSSMediaType.WHITEMYRIAD;
                	break;
                case FONT_COURIER:                	
                	theme = RMBook.CSSMediaType.WHITECOURIER;
                	break;
                }
    		} else if (selectedTheme == THEME_SEPIA) {
    			m_pageTurner.setBackgroundColor(Color.parseColor("#f6f5f0"));
                switch (selectedFont) {
                case FONT_MINION:
                	theme = RMBook.CSSMediaType.SEPIAMINION;
                	break;
                case FONT_MYRIAD:
                	theme = RMBook.CSSMediaType.SEPIAMYRIAD;
                	break;
                case FONT_COURIER:
                	theme = RMBook.CSSMediaType.SEPIACOURIER;
                	break;
                }	
    		} else if (selectedTheme == THEME_NIGHT) {
    			m_pageTurner.setBackgroundColor(Color.BLACK);
                switch (selectedFont) {
                case FONT_MINION:
                	theme = RMBook.CSSMediaType.NIGHTMINION;
                	break;
                case FONT_MYRIAD:
                	theme = RMBook.CSSMediaType.NIGHTMYRIAD;
                	break;
                case FONT_COURIER:
                	theme = RMBook.CSSMediaType.NIGHTCOURIER;
                	break;
                }	
    		}
    		Log.d(TAG, "setting final cssmediatheme to " + theme);
    		mBookAdapter.getBook().setCSSMediaType(theme);
    		
			clearCacheAndResetPageTurner();
	}
    
	 @Override
	  protected void onPause() {
	    super.onPause();
	  }

	/**
	 * Backend data has the form "[position][location]". The first group is read as an integer,
	 * then as a float truncated to int, else left at 0. Local position is the last read location's
	 * page position times 1000. PDF books recompute the backend number from its location; EPUB
	 * uses it directly. Only a backend position ahead of the local one, such as 12500 against
	 * 12000, offers a jump.
	 */
	@Override
	public void onLoadBookPosSyncSuccess(WSLoadBookPositionResponse lbp) {
		Log.d(TAG,"loaded book pos to backend. all good.");
		Log.d(TAG,"loaded book pos from backend: "+lbp.getResult().getData()+" stamped at "+lbp.getResult().getUpdatedDate());
		
		int bookPos = 0;
		int localPos = 0;
		String bookMarkString = m_lastReadLocation;
		
		// Both groups are greedy, so with more than one "][" the split falls at the last one.
		Pattern r = Pattern.compile("\\[(.*)\\]\\[(.*)\\]");
		String data = lbp.getResult().getData();
		
		Log.d(TAG,"book pos data:"+data);
		
        if (data==null) {
        	Log.d(TAG,"no useful data from backend, skip");
        } else {
			
			// Now create matcher object.
			Matcher m = r.matcher(data);
			if (m.find( )) {
				
				try {
					bookPos = Integer.valueOf(m.group(1));
				}catch(Exception e) {
					Log.d(TAG,"could not get Int from valuestring", e);
					Log.d(TAG,"trying float");
					try {
						bookPos = (int)(Float.valueOf(m.group(1)).floatValue());
					} catch(Exception e2) {
						Log.d(TAG,"could not get Float from value string", e2);
					}
				}
				bookMarkString = m.group(2);
				
				try {
					if (m_lastReadLocation != null) {
						RMLocation rml = mBookAdapter.getLocationFromBookmark(m_lastReadLocation);
						double pagepos = RMLocationThreadAdapter.getPagePosition(rml);
						localPos = (int)Math.round(pagepos*1000);
					}
					if (mBookAdapter.getBook().getMimeType().equals(RMBook.RMMimeTypes.PDF)) {
						Log.d(TAG,"PDF: use bookmarkstring");					
						RMLocation rml = mBookAdapter.getLocationFromBookmark(bookMarkString);
						double pagepos = RMLocationThreadAdapter.getPagePosition(rml);
						bookPos = (int)Math.round(pagepos*1000);
					} else {
						Log.d(TAG,"EPUB: use intvalue already read");	
					}
				}catch(Exception e) {
					Log.d(TAG,"could not get position for location", e);
					// An unresolvable location ends the method without offering a jump.
					return;
				}
				
				Log.d(TAG,"backend pos: "+bookPos+" local pos: "+localPos);
				Log.d(TAG,"backend loc: "+bookMarkString+" local loc: "+m_lastReadLocation);
				
				if (bookPos > localPos) {
					Log.d(TAG,"Position from backend is greater than your position");
					
					final String bookMarkStringFinal = bookMarkString;					
					
			        new AlertDialog.Builder(this)
			        .setTitle(R.string.jalnolix)
			        .setMessage(R.string.book_pos_mismatch_message)
			        .setNegativeButton(R.string.cancel,
			            new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
			                }
			        })
			        .setPositiveButton(R.string.ok,
			            new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
								if (bookMarkStringFinal != null) {
									m_pageTurner.setCurrentPage(bookMarkStringFinal);
								}
			                	dialog.dismiss();
			                }
			        })
			        .show();
				}
			} else {
				Log.d(TAG,"no useful data from backend, skip");
			}
		}
	}

	@Override
	public void onLoadBookPosSyncFailed(Exception ex, Book book) {
		Log.w(TAG, "failed loading book pos from backend, do nothing", ex);
	}
	

	@Override
	public void onSaveBookPosSyncSuccess(Book book) {
		Log.d(TAG,"saved book pos to backend. all good.");
		
	}

	@Override
	public void onSaveBookPosSyncFailed(Exception ex, Book book) {
		Log.w(TAG, "failed saving book pos from backend, do nothing", ex);
		
	}

	/**
	 * Replaces local bookmarks with the backend list: entries are separated by ";" and fields by
	 * ",", as chapter, page and position, so "0, 12, 12.34; 0, 40, 40.5" makes two bookmarks. An
	 * empty string still splits into one empty entry, so local bookmarks are removed and none
	 * added. The record must exist, since it is dereferenced when adding and saving.
	 */
	@Override
	public void onLoadBookmarkSyncSuccess(WSLoadBookmarkResponse lbm) {
		Log.d(TAG,"loaded bookmarks from backend.");
		String data = lbm.getResult().getData();
		Log.d(TAG,"bookmark data:"+data);
		
		// overwrite strategy: remove old bookmarks, add new ones.
		List<String> bookmarkList = Arrays.asList(data.split("\\s*;\\s*"));
		
		// remove old
		LibraryRepository repo = new LibraryRepository(this);
		
		if (bookmarkList != null && bookmarkList.size() > 0) {
			if (mondoBook != null) {	        
				if (mondoBook.getBookmarks() != null)
	        	{
		    		Bookmark[] bmarr = new Bookmark[mondoBook.getBookmarks().size()];
		    		Bookmark[] bookmarkCopy = mondoBook.getBookmarks().toArray(bmarr);
					for (Bookmark bm : bookmarkCopy) {
						Log.d(TAG,"got old bookmark id "+bm.getId()+" for page "+bm.getBookMarkPercentage());
						int res = repo.deleteBookmarkFromBook(mondoBook, bm);
						Log.d(TAG,"deleted old bookmark: "+res);
					}
				}
			}
		}

		for (String currentBookmark : bookmarkList)
		{
			List<String> bookMarkDetailList = Arrays.asList(currentBookmark.split("\\s*,\\s*"));
			
			// Entries with fewer than three fields are skipped; one that fails to parse is logged
			// and the rest continue.
			if(currentBookmark.length() > 0 && bookMarkDetailList.size() > 2)
			{
				String chapterIndex = bookMarkDetailList.get(0);
				String pageNumber = bookMarkDetailList.get(1);
				String bookmarkPercentage = bookMarkDetailList.get(2);				
				
				try {
					Bookmark bm = new Bookmark();
					bm.setChapterIndex(Integer.parseInt(chapterIndex));
					bm.setPageNumber(Double.parseDouble(pageNumber));
					bm.setBookMarkPercentage(Double.parseDouble(bookmarkPercentage));
					bm.setIsbn10(mondoBook.getISBN10());
					mondoBook.getBookmarks().add(bm);
				} catch (Exception e) {
					Log.e(TAG, "could not create bookmark", e);
				}
			}
		}
		
		// update & reload (to make sure we have a current book)
		repo.update(mondoBook);
		// The record is reloaded from the repository after saving, so the in-memory copy matches
		// what was stored.
		mondoBook = repo.getBookByProductId(mondoBook.getProductId());
		Log.d(TAG,"reloaded book from db, "+mondoBook.getBookmarks().size()+" bookmarks");
		
		updateBookmarkList();
		
	}

	/**
	 * Sends a sorted copy of the record's bookmarks to the side menu; when the fragment is
	 * missing, a new unattached instance receives it. Does nothing without a record.
	 */
	private void updateBookmarkList() {
		if (mondoBook == null) {
			return;
		}
		List<Bookmark> finalBookmarks = new ArrayList<Bookmark>(mondoBook.getBookmarks());
		Collections.sort(finalBookmarks);
		
	    FragmentManager fm = getSupportFragmentManager();
	    
		SideMenuFragment fragment = (SideMenuFragment)fm.findFragmentByTag("fragment_toc");
		if (fragment == null)
		{
			fragment = new SideMenuFragment();
		} 
		fragment.setBookmarkData(finalBookmarks);
		
		
		invalidateOptionsMenu();
	}

	@Override
	public void onLoadBookmarkSyncFailed(Exception ex, Book book) {
		Log.w(TAG, "failed loading bookmarks from backend, do nothing", ex);
	}

	@Override
	public void onSaveBookmarkSyncSuccess(WSBaseResponse wsbr) {
		Log.d(TAG,"saved bookmarks to backend. all good.");
	}


	@Override
	public void onSaveBookmarkSyncFailed(Exception ex, Book book) {
		Log.w(TAG, "failed saving bookmarks from backend, do nothing", ex);
		
	}

	@Override
	public void onTocItemClick(String bookmark) {
		Log.d(TAG,"go to chapter: "+bookmark);
		m_pageTurner.setCurrentPage(bookmark);
        dismissToc();
        m_pageTurner.dismissNavigationBar();
	}
	
	@Override
	public void onBookmarkItemClick(double bookMarkPercentage) {
		Log.d(TAG,"go to bookmark: " + bookMarkPercentage);
		mBookAdapter.jumpToPage(bookMarkPercentage);
		m_pageTurner.setCurrentPage(mBookAdapter.getStartOfCurrentScreen());
		dismissToc();
        m_pageTurner.dismissNavigationBar();
	}
}
