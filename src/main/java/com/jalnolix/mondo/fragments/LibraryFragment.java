/*
 * Shows the user's book library as a list or grid under a header of four format filter tabs, keeps
 * the local LibraryRepository in step with the web service, and passes download progress to the
 * shared MondoDownloadManager. After the view is created, a user-info request starts a chain. If
 * it succeeds, books the server no longer lists are removed first; if it fails, that step is
 * skipped. Either way, the library is then loaded page by page, 20 books at a time, and each page
 * is written into the repository. The load ends by copying sample books, scanning the sideload
 * folder and updating the tab counts, and a pull to refresh restarts the chain at the removal
 * step. The filter saved in MondoPreferences and the two adapters are shared by every reload, and
 * each reload feeds both adapters so either layout shows the same books.
 */
package com.jalnolix.mondo.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.MondoConstants;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.adapters.LibraryBaseBookAdapter;
import com.jalnolix.mondo.adapters.LibraryGridBookAdapter;
import com.jalnolix.mondo.adapters.LibraryListBookAdapter;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.FontManager;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.utils.Utils;
import com.jalnolix.mondo.webservices.MondoDownloadManager;
import com.jalnolix.mondo.webservices.domain.WSAllLibraryIdsResponse;
import com.jalnolix.mondo.webservices.domain.WSBookResponse;
import com.jalnolix.mondo.webservices.domain.WSLibraryResponse;
import com.jalnolix.mondo.webservices.domain.WSUserInfoResponse;
import com.jalnolix.mondo.webservices.listeners.IGetAllLibraryIdsListener;
import com.jalnolix.mondo.webservices.listeners.ILoadLibraryListener;
import com.jalnolix.mondo.webservices.listeners.ILoadUserInfoListener;
import com.jalnolix.mondo.webservices.tasks.GetAllLibraryIdsTask;
import com.jalnolix.mondo.webservices.tasks.LoadLibraryTask;
import com.jalnolix.mondo.webservices.tasks.LoadUserInfoTask;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.peldevo.dlreader.jni.RMBook;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as the callback target for the three web-service tasks and for the download cursor loader,
 * so every task result lands in one of the success or failure methods below.
 */
public class LibraryFragment extends ListFragment
		implements ILoadLibraryListener, ILoadUserInfoListener, IGetAllLibraryIdsListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LibraryFragment.class.getName();
	public static final String LIBRARY_FRAGMENT_TAG = "LIBRARY_FRAGMENT";

	private static boolean IS_PAUSED = false;

	/**
	 * Identifies the download-progress loader in the activity's support LoaderManager;
	 * onActivityCreated and onResume both look it up by this id so the loader is created once and
	 * only restarted after a reset.
	 */
	private static final int LOADER_ID = 51;

	private ViewGroup mRootView;

	/**
	 * Active adapter shown by the list; once onViewCreated has run it points at adapterList or
	 * adapterGrid, and switchLibraryLayout swaps between them.
	 */
	private LibraryBaseBookAdapter adapter = null;
	/**
	 * Both concrete adapters are kept so switching layouts reuses them; every repository reload
	 * gives both the same book list.
	 */
	private LibraryListBookAdapter adapterList = null;
	private LibraryGridBookAdapter adapterGrid = null;

	/**
	 * Set true in onCreateView and onResume; onResume passes it to the reload so the selected row
	 * and book index are cleared.
	 */
	private boolean shouldResetLibrarySelection = false;

	private RelativeLayout filterAllButton;
	private RelativeLayout filterAudioButton;
	private RelativeLayout filterEbooksButton;
	private RelativeLayout filterEsinglesButton;

	private RelativeLayout header;

	/**
	 * PullToRefresh layout wrapped around the list
	 */
	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Kept so onPause and onResume can detach and re-attach this fragment as the task's listener;
	 * a new task replaces it on each removal pass.
	 */
	private GetAllLibraryIdsTask mGetAllLibraryIdsTask;

	private HorizontalScrollView mFilterScrollView;

	private Tracker mTracker;

	MondoApplication mondoApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance for Google Analytics.
		mTracker = ((MondoApplication) getActivity().getApplication()).getTracker(
				MondoApplication.TrackerName.APP_TRACKER);
	}

	/**
	 * Only inflates the filter header and wires its tabs; the header is added to the list later in
	 * onViewCreated, because the list view comes from the superclass view returned here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ActionBar actionBar = getActivity().getActionBar();

		if (actionBar != null) {
			actionBar.show();
		}

		// Inflated without a parent, so it gets its layout params only when addHeaderView attaches
		// it to the list.
		header = (RelativeLayout) inflater.inflate(R.layout.library_header,
				null, false);

		filterAllButton = (RelativeLayout) header.findViewById(R.id.filterAllButton);
		filterAllButton.setOnClickListener(filterListener);
		filterAudioButton = (RelativeLayout) header.findViewById(R.id.filterAudioButton);
		filterAudioButton.setOnClickListener(filterListener);
		filterEbooksButton = (RelativeLayout) header.findViewById(R.id.filterEbooksButton);
		filterEbooksButton.setOnClickListener(filterListener);
		filterEsinglesButton = (RelativeLayout) header.findViewById(R.id.filterSinglesButton);
		filterEsinglesButton.setOnClickListener(filterListener);

		TextView all = (TextView) header.findViewById(R.id.filter_all_numberText);
		all.setTypeface(FontManager.getInstance().getLettoRegular());

		TextView eb = (TextView) header.findViewById(R.id.filter_ebooks_numberText);
		eb.setTypeface(FontManager.getInstance().getLettoRegular());

		TextView ab = (TextView) header.findViewById(R.id.filter_audio_numberText);
		ab.setTypeface(FontManager.getInstance().getLettoRegular());

		TextView sb = (TextView) header.findViewById(R.id.filter_singles_numberText);
		sb.setTypeface(FontManager.getInstance().getLettoRegular());

		// Needs the four tab fields assigned above, since it sets a background on each of them.
		updateCurrentFilterMarker();

		mondoApplication = (MondoApplication) getActivity().getApplication();

		Log.d(TAG, "initial onCreate - load from server");
		shouldResetLibrarySelection = true;

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Maps the tapped tab to a format filter, with 0 meaning all books, logs the choice to
	 * analytics, saves it and reloads from the local repository only; no network call is made.
	 */
	View.OnClickListener filterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int filter = 0;
			switch (v.getId()) {
			case R.id.filterAllButton:

				analyticsLibraryFilter(getString(R.string.ga_label_filter_all));
				filter = 0;
				break;

			case R.id.filterAudioButton:

				analyticsLibraryFilter(getString(R.string.ga_label_filter_audiobook));
				filter = DomainConstants.PHYSICAL_FORMAT_DownloadableMp3;
				break;

			case R.id.filterEbooksButton:

				analyticsLibraryFilter(getString(R.string.ga_label_filter_ebook));
				filter = DomainConstants.PHYSICAL_FORMAT_Electronic;
				break;

			case R.id.filterSinglesButton:

				analyticsLibraryFilter(getString(R.string.ga_label_filter_esingle));
				filter = DomainConstants.PHYSICAL_FORMAT_ElectronicSingle;
				break;
			}

			// Saved before updateCurrentFilterMarker, which reads the filter back from preferences
			// rather than taking it as an argument.
			MondoPreferences.getInstance(getActivity()).setFilter(filter);

			updateCurrentFilterMarker();

			// Passing true resets the selected row and book index to -1 before the newly filtered
			// list is shown.
			reloadLibraryFromRepoWithType(filter, true);

		}

	};

	/**
	 * Keeps the list's top margin equal to the action bar height, and sets it to 0 when the bar is
	 * hidden; the hidden check runs second, so a hidden bar always ends with margin 0.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			int barHeight = getActivity().getActionBar().getHeight();

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getListView()
					.getLayoutParams();

			if (params.topMargin != barHeight) {
				params.topMargin = barHeight;
				getListView().setLayoutParams(params);
			}

			if (!getActivity().getActionBar().isShowing()) {
				params.topMargin = 0;
				getListView().setLayoutParams(params);
			}

		}
	};

	/**
	 * Highlights the tab matching the saved filter with the green indicator and paints the other
	 * three with the passive color; a saved value matching none of the four cases leaves all
	 * backgrounds as they were.
	 */
	public void updateCurrentFilterMarker() {
		int filter = MondoPreferences.getInstance(getActivity()).getFilter();

		int passiveBackground = getResources().getColor(R.color.library_tabs_background);

		switch (filter) {
		case 0:
			filterAllButton.setBackground(getResources().getDrawable(
					R.drawable.tab_green_bottom_indicator));
			filterAudioButton.setBackgroundColor(passiveBackground);
			filterEsinglesButton.setBackgroundColor(passiveBackground);
			filterEbooksButton.setBackgroundColor(passiveBackground);
			break;

		case DomainConstants.PHYSICAL_FORMAT_Electronic:
			filterAllButton.setBackgroundColor(passiveBackground);
			filterAudioButton.setBackgroundColor(passiveBackground);
			filterEsinglesButton.setBackgroundColor(passiveBackground);
			filterEbooksButton.setBackground(getResources().getDrawable(
					R.drawable.tab_green_bottom_indicator));
			break;

		case DomainConstants.PHYSICAL_FORMAT_DownloadableMp3:
			filterAllButton.setBackgroundColor(passiveBackground);
			filterAudioButton.setBackground(getResources().getDrawable(
					R.drawable.tab_green_bottom_indicator));
			filterEsinglesButton.setBackgroundColor(passiveBackground);
			filterEbooksButton.setBackgroundColor(passiveBackground);
			break;

		case DomainConstants.PHYSICAL_FORMAT_ElectronicSingle:
			filterAllButton.setBackgroundColor(passiveBackground);
			filterAudioButton.setBackgroundColor(passiveBackground);
			filterEsinglesButton.setBackground(getResources().getDrawable(
					R.drawable.tab_green_bottom_indicator));
			filterEbooksButton.setBackgroundColor(passiveBackground);
			break;

		}
	}

	/**
	 * Switches to grid for true and list for false, but only when the active adapter is of the
	 * other kind; with a null adapter or one already of the requested kind, nothing changes and
	 * preferences are not written.
	 */
	public void switchLibraryLayout(boolean gridLayout) {

		if (gridLayout) {

			// The outgoing adapter drops its download listener before the incoming one registers
			// in assignAdapterListeners, so the two are never listening at once.
			if (adapter != null && adapter instanceof LibraryListBookAdapter) {
				adapter.removeDownloadManagerListener();
				if (adapterGrid == null) {
					adapterGrid = new LibraryGridBookAdapter(getActivity(), new ArrayList<>(
							20), getListView());

				}
				adapter = adapterGrid;
				// 0 stores grid and 1 stores list, the same mapping onViewCreated reads back,
				// where any other value also gives grid.
				MondoPreferences.getInstance(getActivity()).setLibraryView(0);
				assignAdapterListeners(adapter);

			}

		} else {

			if (adapter != null && adapter instanceof LibraryGridBookAdapter) {
				adapter.removeDownloadManagerListener();
				if (adapterList == null) {
					adapterList = new LibraryListBookAdapter(getActivity(),
							new ArrayList<>(20), getListView());
				}
				adapter = adapterList;
				MondoPreferences.getInstance(getActivity()).setLibraryView(1);
				assignAdapterListeners(adapter);

			}

		}

	}

	/**
	 * Makes the given adapter the live one: clears its selection, sets it on the list, attaches
	 * MainActivity as the audio and ebook launch target, registers for download updates and forces
	 * a redraw. The host activity must be a MainActivity or the casts fail.
	 */
	private void assignAdapterListeners(LibraryBaseBookAdapter adapter) {

		adapter.selectedRow = -1;
		adapter.selectedBookIndex = -1;
		setListAdapter(adapter);
		adapter.setOnStartAudioPlayerListener((MainActivity) getActivity());
		adapter.setOnLaunchEbookListener((MainActivity) getActivity());
		adapter.setDownloadManagerListener();

		adapter.notifyDataSetChanged();

	}

	/**
	 * Builds both adapters, picks the active one from the saved layout, adds the header, installs
	 * pull to refresh and starts the network chain with getUserInfo.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Both adapters start with empty lists of capacity 20; their data arrives later through
		// reloadLibraryFromRepoWithType.
		adapterList = new LibraryListBookAdapter(getActivity(), new ArrayList<>(20),
				getListView());
		adapterGrid = new LibraryGridBookAdapter(getActivity(), new ArrayList<>(20),
				getListView());

		// set adapter from prefs
		int libraryView = MondoPreferences.getInstance(getActivity()).getLibraryView();
		switch (libraryView) {
		case 0:
			adapter = adapterGrid;
			break;
		case 1:
			adapter = adapterList;
			break;
		default:
			adapter = adapterGrid;
			break;
		}

		adapter.setOnStartAudioPlayerListener((MainActivity) getActivity());
		adapter.setOnLaunchEbookListener((MainActivity) getActivity());
		adapter.setDownloadManagerListener();

		// Older ListView versions need header views added before an adapter is set, so any adapter
		// already present is cleared first and the real one is set after addHeaderView.
		setListAdapter(null);

		getListView().addHeaderView(header);
		getListView().setDividerHeight(0);
		setListAdapter(adapter);

		adapter.setHeaderView(header);

		mRootView = (ViewGroup) view;

		attachPullToRefresh();

		// Only logs; returning false leaves the touch unconsumed, so scrolling and pull to refresh
		// still handle it.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {

				ListView myListView = getListView();

				Log.d(TAG, "list: "+myListView);
				return false;
			}
		});

		TextView refreshText = (TextView) mPullToRefreshLayout.getHeaderView().findViewById(
				R.id.ptr_text);
		// The refresh header may lack a ptr_text view, so the font is only set when one is found.
		if (refreshText != null) {
			refreshText.setTypeface(FontManager.getInstance().getLettoLight());
		}

		// On first run the refresh indicator shows at once and stays until the load chain calls
		// setRefreshComplete; loadLibrarySuccess clears the first-run flag when loading finishes.
		boolean isFirstRun = MondoPreferences.getInstance(getActivity()).isFirstRun();

		if (isFirstRun) {
			Log.d(TAG, "this is first run");
			mPullToRefreshLayout.setRefreshing(true);
		}

		// Starts the network chain: user info, then removal of books the server no longer lists,
		// then paged library loading.
		getUserInfo();
	}

	/**
	 * Method that handles making the call to setup {@link PullToRefreshLayout}
	 */
	public void attachPullToRefresh() {
		// Does nothing until onViewCreated has set mRootView; before that, mPullToRefreshLayout
		// stays null.
		if (mRootView != null) {

			mPullToRefreshLayout = new PullToRefreshLayout(mRootView.getContext());

			// We can now setup the PullToRefreshLayout
			Options options = Options.create().noMinimize().scrollDistance(0.25f).build();
			// Inserts the refresh layout into the root view and makes the list and its empty view
			// pullable; a pull starts the chain at the removal step, without the user-info
			// request.
			ActionBarPullToRefresh
					.from(getActivity())
					.insertLayoutInto(mRootView)

					.options(options)
					.theseChildrenArePullable(getListView(), getListView().getEmptyView())
					.listener(new OnRefreshListener() {
						@Override
						public void onRefreshStarted(View view) {

							Log.d(TAG, "Pull to refresh!");
							removeDeletedBooksFromLibrary();
						}

					}).setup(mPullToRefreshLayout);
		}
	}

	/**
	 * Sends one analytics event per filter tap, with the library category, the filter action and
	 * the given tab label.
	 */
	private void analyticsLibraryFilter(String filter) {
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.ga_cat_library))
				.setAction(getString(R.string.ga_action_filter))
				.setLabel(filter)
				.build());
	}

	/**
	 * Points both adapters at the current activity, then makes sure the download loader exists. It
	 * creates the loader when absent and restarts it when reset; an existing live loader is left
	 * as it is.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		adapterGrid.updateToNewContext(getActivity());
		adapterList.updateToNewContext(getActivity());

		MainActivity ma = (MainActivity) getActivity();
		if (ma == null) {
			Log.e(TAG, "mainactivity is null, skip this step since app is in bad state");
		} else {
			LoaderManager slm = ma.getSupportLoaderManager();
			if (slm == null) {
				Log.e(TAG, "loadermanager is null, skip this step since app is in bad state");

			} else {
				Loader<Cursor> l = slm.getLoader(LOADER_ID);
				if (l == null) {
					slm.initLoader(LOADER_ID, null, this);
				} else if (l.isReset()) {
					slm.restartLoader(LOADER_ID, null, this);
				}

			}

		}

	}

	/**
	 * Uses the download manager's cursor loader, so onLoadFinished receives rows from the system
	 * download table.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "onCreateLoader");
		return MondoDownloadManager.getInstance(getActivity()).getDownloadCursorLoader();
	}

	/**
	 * Forwards bytes downloaded so far and total size for each download row to
	 * MondoDownloadManager, keyed by download id; the status is read only for logging.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d(TAG, "loadfinished() - cursor has new data");
		// moveToNext advances from the cursor's current position, so a fresh cursor is walked from
		// its first row; a null cursor skips the loop.
		while (cursor != null && cursor.moveToNext()) {
			Log.d(TAG, "cursor is valid, update load progress");
			long downloadedSize = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			long totSize = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
			long status = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			Log.d(TAG, "book download status " + status);
			MondoDownloadManager.getInstance(getActivity()).onProgressUpdate(
					downloadId,
					downloadedSize,
					totSize);

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoadReset() - download");

	}

	/**
	 * Re-attaches the listeners removed in onPause, reloads the filtered library with the
	 * selection reset, makes sure the download loader exists, refreshes the tab counts and scrolls
	 * to the top.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");

		mTracker.setScreenName("Library view");
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		// if we have created servicetask, set this fragment as listener again
		if (mGetAllLibraryIdsTask != null) {
			mGetAllLibraryIdsTask.setGetAllLibraryIdsTaskListener(this);
		}

		// Pairs with the removal in onPause, so the active adapter is registered for download
		// events while the fragment is resumed.
		adapter.setDownloadManagerListener();

		shouldResetLibrarySelection = true;
		int filter = MondoPreferences.getInstance(getActivity()).getFilter();
		reloadLibraryFromRepoWithType(filter, shouldResetLibrarySelection);

		// Same create-or-restart check as onActivityCreated; a live loader is reused.
		Loader<Cursor> l = getActivity().getSupportLoaderManager().getLoader(LOADER_ID);
		if (l == null) {
			getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} else if (l.isReset()) {
			getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}

		updateNumBooksOnFilterButtons();

		resetLibraryToTop();

	}

	/**
	 * Detaches the removal task and the active adapter from their callbacks; an exception from the
	 * adapter removal is caught and logged so pausing continues.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (mGetAllLibraryIdsTask != null) {
			mGetAllLibraryIdsTask.removeGetAllLibraryIdsTaskListener();
		}
		try {
			adapter.removeDownloadManagerListener();
			Log.e(TAG, "removed download listener from adapter");
		} catch (Exception ex) {
			Log.e(TAG, "could not remove downloadlistener from adapter");
		}
	}

	/**
	 * Scrolls the list to position 0 with no offset using the grid adapter's static helper,
	 * whichever layout is active.
	 */
	public void resetLibraryToTop() {

		getResources().getDimensionPixelSize(R.dimen.library_header_separator);

		LibraryGridBookAdapter.smoothScrollToPositionFromTop(getListView(), 0, 0f);

	}

	/**
	 * Gives the active adapter the new connection state and redraws from the repository with the
	 * selection cleared; no network load starts here.
	 */
	public void reloadLibraryConnectionChanged(boolean isConnected) {
		adapter.setIsConnected(isConnected);
		int filter = MondoPreferences.getInstance(getActivity()).getFilter();
		reloadLibraryFromRepoWithType(filter, true);

	}

	/**
	 * Reads books of the given type, or all books when type is 0 or less, and hands the same list
	 * to both adapters. A repository exception is logged and leaves library null, and the adapters
	 * then keep their previous data. For example, type 0 calls repo.getAll, while any type above 0
	 * calls getBooksByType.
	 */
	public void reloadLibraryFromRepoWithType(int type, boolean resetSelection) {
		LibraryRepository repo = new LibraryRepository(getActivity());

		List<Book> library = null;

		Log.d(TAG, "reload with type: " + type);

		try {
			if (type > 0) {
				library = repo.getBooksByType(type);
			} else {
				library = repo.getAll();
			}
		} catch (Exception ex) {
			Log.e(TAG, "could not get books from repo", ex);
		}

		if (library == null) {

			Log.d(TAG, "no library data");

		} else {
			Log.d(TAG, "loaded " + library.size() + " books from db");
			if (resetSelection) {
				adapter.selectedRow = -1;
				adapter.selectedBookIndex = -1;
			}

			// Both adapters receive the list so a later switchLibraryLayout shows current data;
			// only the active one is notified here.
			adapterList.setData(library);
			adapterGrid.setData(library);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Queries the repository for the total count and the three per-format counts and writes them
	 * into the tab labels; a label missing from the header is skipped.
	 */
	public void updateNumBooksOnFilterButtons() {
		LibraryRepository repo = new LibraryRepository(getActivity());
		int numBooks = (int) repo.getNumBooksAll();
		TextView all = (TextView) header.findViewById(R.id.filter_all_numberText);
		if (all != null) {
			all.setText(numBooks + "");
		}

		numBooks = (int) repo.getNumBooksByType(DomainConstants.PHYSICAL_FORMAT_Electronic);
		TextView eb = (TextView) header.findViewById(R.id.filter_ebooks_numberText);
		if (eb != null) {
			eb.setText(numBooks + "");
		}
		numBooks = (int) repo.getNumBooksByType(DomainConstants.PHYSICAL_FORMAT_DownloadableMp3);

		TextView ab = (TextView) header.findViewById(R.id.filter_audio_numberText);
		if (ab != null) {
			ab.setText(numBooks + "");
		}

		numBooks = (int) repo.getNumBooksByType(DomainConstants.PHYSICAL_FORMAT_ElectronicSingle);
		TextView sb = (TextView) header.findViewById(R.id.filter_singles_numberText);
		if (sb != null) {
			sb.setText(numBooks + "");
		}

	}

	/**
	 * First step of a refresh: asks the server for every owned product id in the used formats.
	 * Both the success and failure callbacks end by calling loadLibraryFromBackend.
	 */
	public void removeDeletedBooksFromLibrary() {
		mGetAllLibraryIdsTask = new GetAllLibraryIdsTask(getActivity());
		// Stored in mGetAllLibraryIdsTask before execution so onPause can detach this listener
		// from it.
		mGetAllLibraryIdsTask.setGetAllLibraryIdsTaskListener(this);
		mGetAllLibraryIdsTask.getWantedFormats().addAll(
				Arrays.asList(MondoConstants.WS_USED_LIBRARY_E_PROD_FORMATS));
		mGetAllLibraryIdsTask.execute();
		// library loading starts after getAllLibraryIds is done
	}

	/**
	 * Requests page 1 of the library at 20 books per page; loadLibrarySuccess then requests the
	 * following pages one at a time.
	 */
	public void loadLibraryFromBackend() {
		LoadLibraryTask llt = new LoadLibraryTask(this, getActivity()); // this is fragment
		llt.setPage(1);
		llt.setPageSize(20);
		llt.getWantedFormats().addAll(Arrays.asList(MondoConstants.WS_USED_LIBRARY_E_PROD_FORMATS));
		llt.execute();

	}

	/**
	 * Same request as loadLibraryFromBackend for a later page; the page size must stay 20 to match
	 * the page arithmetic in loadLibrarySuccess.
	 */
	private void loadLibraryPage(int page) {
		LoadLibraryTask llt = new LoadLibraryTask(this, getActivity()); // this is fragment
		Log.d(TAG, "load library page " + page);
		llt.setPage(page);
		llt.setPageSize(20);
		llt.getWantedFormats().addAll(Arrays.asList(MondoConstants.WS_USED_LIBRARY_E_PROD_FORMATS));
		llt.execute();

	}

	/**
	 * Writes each returned book into the repository, then uses the returned page number and the
	 * total count to decide whether to fetch another page or finish. Finishing clears the
	 * first-run flag, stops the refresh spinner, copies sample books, scans the sideload folder
	 * and refreshes the tab counts. Apart from the early return, each call ends by reloading the
	 * adapters without clearing the selection, so the list grows page by page.
	 */
	@Override
	public void loadLibrarySuccess(ResponseEntity<WSLibraryResponse> response) {

		WSLibraryResponse lib = response.getBody();

		if (lib != null && lib.getLibrary() != null) {

			// Returning here skips the repository writes and the final reload, and no further page
			// is requested.
			if (getActivity() == null) {
				return;
			}
			LibraryRepository repo = new LibraryRepository(getActivity());

			Log.d(TAG, "load library success, books in server library: "
					+ lib.getTotalNumberOfBooks() + " books in this fetch(): "
					+ lib.getLibrary().size() + " (should be " + lib.getNumBooksReturned()
					+ " according to server)");

			for (WSBookResponse wsbook : lib.getLibrary()) {
				Book dbBook = new Book(wsbook);
				// Each book is inserted or updated on its own; a failure is logged and the loop
				// goes on with the next book.
				boolean success = repo.createOrUpdateFromBackend(dbBook);

				if (!success) {
					Log.e(TAG, "dbBook " + dbBook.getProductId() + " could not be created/updated");
				}
			}

			// Used only for the log line; if counting fails, localCount stays 0 and loading is
			// unaffected.
			int localCount = 0;
			try {
				List<Book> local = repo.getAll();
				localCount = local.size();
			} catch (Exception ex) {
				Log.d(TAG, "could not get all books to count library size", ex);
			}
			Log.d(TAG, "num books in local library after update: " + localCount);

			int gotPage = lib.getPageReturned();
			// Page count from the server total at 20 books per page; for example, a total of 40
			// gives maxPage 2.
			int maxPage = (int) Math.ceil(lib.getTotalNumberOfBooks() / 20);
			Log.d(TAG, "got page " + gotPage + " max page: " + maxPage);

			// Below maxPage the next page is requested. At maxPage one more page is requested only
			// when the total is not a multiple of 20; for example, total 40 with page 2 returned
			// finishes here. A page beyond maxPage also finishes.
			if (gotPage < maxPage) {

				gotPage++;
				loadLibraryPage(gotPage);
			} else if (gotPage == maxPage) {
				if (lib.getTotalNumberOfBooks() % 20 > 0) {
					gotPage++;
					loadLibraryPage(gotPage);

				} else {
					// done loading, copy samplebooks
					MondoPreferences.getInstance(getActivity()).setFirstRun(false);
					mPullToRefreshLayout.setRefreshComplete();
					Log.d(TAG, "Load library complete, exact page");
					MainActivity ma = (MainActivity) getActivity();
					if (ma != null) {
						ma.copySampleBooks();
					}
					scanSideloadedFiles();
					updateNumBooksOnFilterButtons();
				}
			} else {
				// done loading, copy samplebooks
				MondoPreferences.getInstance(getActivity()).setFirstRun(false);
				mPullToRefreshLayout.setRefreshComplete();
				Log.d(TAG, "Load library complete");
				MainActivity ma = (MainActivity) getActivity();
				if (ma != null) {
					ma.copySampleBooks();
				}
				scanSideloadedFiles();
				updateNumBooksOnFilterButtons();

			}

		} else {
			// An empty body stops the spinner without the finishing steps, so the first-run flag
			// stays set and no sideload scan runs.
			mPullToRefreshLayout.setRefreshComplete();

		}
		int filter = MondoPreferences.getInstance(getActivity()).getFilter();
		reloadLibraryFromRepoWithType(filter, false);

	}

	/**
	 * Stops the spinner and still copies sample books, scans sideloaded files and reloads from the
	 * repository, so locally stored books stay visible. An error dialog and a LIBRARY_UPDATE
	 * analytics event follow unless the response has status 500; a null response counts as not 500
	 * and is logged with status_code null.
	 */
	@Override
	public void loadLibraryFailed(Exception e, ResponseEntity<WSLibraryResponse> response) {
		Log.d(TAG, "load library failed. exception:" + e + ", response:" + response);

		mPullToRefreshLayout.setRefreshComplete();

		MainActivity ma = (MainActivity) getActivity();
		if (ma != null) {
			ma.copySampleBooks();
		}
		scanSideloadedFiles();
		if (ma != null) {
			updateNumBooksOnFilterButtons();
		}

		int filter = MondoPreferences.getInstance(getActivity()).getFilter();
		reloadLibraryFromRepoWithType(filter, false);

		if (response == null || response.getStatusCode() != HttpStatus.INTERNAL_SERVER_ERROR) {
			if (getActivity() != null) {
				// Only show error if there is no internal server error
				new AlertDialog.Builder(getActivity()).setMessage(R.string.load_library_failed)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).show();

				// Send crashlytics event
				Answers.getInstance().logCustom(
						new CustomEvent("LIBRARY_UPDATE").putCustomAttribute("status_code",
								response == null ? "null" : response.getStatusCode().toString()));
			}
		}
	}

	/**
	 * Runs the user-info request with this fragment as callback; its result decides whether the
	 * removal pass runs before the library load.
	 */
	private void getUserInfo() {

		LoadUserInfoTask ws = new LoadUserInfoTask(this, getActivity());
		ws.execute();

	}

	/**
	 * Stores the email and customer number when present, then starts the removal pass. A field
	 * that is null, or the text null in any letter case, is treated as absent and leaves the
	 * stored preference unchanged. An empty response only logs, so no library load follows.
	 */
	@Override
	public void loadUserInfoSuccess(ResponseEntity<WSUserInfoResponse> response) {
		Log.d(TAG, "got user info");

		if (response != null && response.getBody() != null) {
			WSUserInfoResponse info = response.getBody();

			Log.d(TAG, "logged in user " + info.getResult().getUserName() + ": "
					+ info.getResult().getFirstName() + " " + info.getResult().getLastName());

			StringBuilder sb = new StringBuilder();

			if (info.getResult().getFirstName() != null
					&& !info.getResult().getFirstName().equalsIgnoreCase("null")) {
				sb.append(info.getResult().getFirstName());
			}

			if (info.getResult().getLastName() != null
					&& !info.getResult().getLastName().equalsIgnoreCase("null")) {
				sb.append(" ");
				sb.append(info.getResult().getLastName());
			}

			if (info.getResult().getEmail() != null
					&& !info.getResult().getEmail().equalsIgnoreCase("null")) {
				MondoPreferences.getInstance(getActivity()).setEmail(info.getResult().getEmail());
			}

			if (info.getResult().getCustomerNumber() != null
					&& !info.getResult().getCustomerNumber().equalsIgnoreCase("null")) {
				MondoPreferences.getInstance(getActivity()).setCustomerNumber(
						info.getResult().getCustomerNumber());
			}

			removeDeletedBooksFromLibrary();

		} else {
			Log.e(TAG, "loaded user info but response is empty");
		}
	}

	/**
	 * On failure the removal pass is skipped and the library load starts directly, so books the
	 * server dropped are not removed this time.
	 */
	@Override
	public void loadUserInfoFailed(Exception e, ResponseEntity<WSUserInfoResponse> response) {

		Log.e(TAG, "error getting user info", e);

		loadLibraryFromBackend();

	}

	/**
	 * Reloads the saved filter from the repository with the selection cleared.
	 */
	public void onForceFullRowUpdate() {
		int filter = MondoPreferences.getInstance(getActivity()).getFilter();
		reloadLibraryFromRepoWithType(filter, true);
	}

	/**
	 * Deletes, from disk and from the repository, each book that repo.getBooksExceptIds returns
	 * for the server's id list. It then loads the library whether or not anything was deleted. A
	 * null body, a missing activity or a null id list skips only the deletion.
	 */
	@Override
	public void getAllLibraryIdsSuccess(ResponseEntity<WSAllLibraryIdsResponse> response) {

		if (response != null && response.getBody() != null && getActivity() != null) {
			LibraryRepository repo = new LibraryRepository(getActivity());

			WSAllLibraryIdsResponse allLibraryIdsResponse = response.getBody();

			List<String> productIds = allLibraryIdsResponse.getResult().getProductIds();

			if (productIds != null) {

				Log.d(TAG, "num books owned by user: " + productIds.size());

				List<Book> books = repo.getBooksExceptIds(productIds);

				if (books != null) {
					Log.d(TAG, "num books that is in db and will be deleted: " + books.size());
					// The book file and its temp file are removed one book at a time; the
					// repository rows are deleted together after the loop.
					for (Book book : books) {
						// Delete also the file
						DeviceUtils.deleteFileForBook(book);
						DeviceUtils.deleteTempFileForBook(book);
						Log.d(TAG, "deleting book: " + book.getTitle() + " : " + book.getEAN());

					}
					// Delete from repository
					repo.deleteBooks(books);
				} else {
					Log.d(TAG, "no books in db will be deleted");
				}

			}

		} else {
			Log.e(TAG, "loaded all library ids but response is empty");
		}

		loadLibraryFromBackend();
	}

	/**
	 * A failed id request skips deletion and goes straight to loading the library.
	 */
	@Override
	public void getAllLibraryIdsFailed(Exception e,
			ResponseEntity<WSAllLibraryIdsResponse> response) {
		Log.d(TAG, "Failed to load library ids. Load library anyway.");
		loadLibraryFromBackend();

	}

	/**
	 * Exposes the refresh layout, which is null until attachPullToRefresh has run with a root
	 * view.
	 */
	public PullToRefreshLayout getmPullToRefreshLayout() {
		return mPullToRefreshLayout;
	}

    /**
     * Scans the sideload-folder to add books to the library that can be side-loaded (ebooks)
     */
    private void scanSideloadedFiles() {

        // Collects .pdf and .epub files from the sideload folder and turns each into a Book
        // through MainActivity's RMSDK info callback. It then deletes stored sideloaded books that
        // match no parsed file and adds parsed books not already stored under their product id.
        File folder = DeviceUtils.getSideloadFolder();

        List<File> scanned = new ArrayList<File>();

        MainActivity ma = (MainActivity) getActivity();

        if (ma == null) {
            Log.d(TAG, "mainActivity is null, skip scansideloaded files");
        } else {

            LibraryRepository repo = new LibraryRepository(ma);

            // Create folder if it does not exist (first run)
            if (folder == null || !folder.exists() || folder.listFiles() == null) {

                // A null listFiles result covers a path that is not a readable directory; the
                // folder is created and checked again, and the scan stops if it still fails.
                DeviceUtils.createSideloadFolder();
                folder = DeviceUtils.getSideloadFolder();

                // We failed to discover or create folder
                if (folder == null || !folder.exists() || folder.listFiles() == null) {
                    Log.e(TAG, "could not find or create folder for sideloading");
                    return;
                }

            }

            // Scan folder for sideloaded files
            for (File f : folder.listFiles()) {
                Log.d(TAG, "sideloaded file: " + f);

                // The extension check is case-insensitive, so names ending in .EPUB or .Pdf also
                // qualify.
                if (f.getName().toLowerCase().endsWith(".pdf")
                        || f.getName().toLowerCase().endsWith(".epub")) {
                    scanned.add(f);
                }

            }

            Log.d(TAG, "sideload-folder contains " + scanned.size() + " valid files");

            /** Load rmsdk info to get the Book-object for each sideloaded file */
            // Handle callback from listener
            final List<Book> newBooks = new ArrayList<Book>();

            if (ma == null) {
                Log.e(TAG, "activity is null, skip this step");
            } else {
                // The listener collects parsed books into newBooks. Sample files, recognised by a
                // fixed substring in their path, get a release year from resources, and each book
                // gets a generated cover thumbnail. An exception is logged, and a book already
                // added before it stays in newBooks.
                ma.setBookInfoListener(new OnBookInfoLoadedListener() {

                    @Override
                    public void onBookinfoLoaded(RMBook loadedBook) {

                        try {
                            Book b = new Book(loadedBook);

                            Log.d(TAG, "filename is " + loadedBook.getFileUrl());
                            if (loadedBook.getFileUrl().contains("provlas_jalnolix")) {
                                Log.d(TAG, "filename contains sample. Setting year to ");
                                b.setReleaseYear(getActivity().getResources().getString(
                                        R.string.sample_ebook_release_year));

                                Log.d(TAG, "filename contains sample. Setting year to " + b.getReleaseYear());

                            }

                            newBooks.add(b);

                            // Manually create the cover image for the sideloaded book
                            Utils.createThumbnail(getActivity(), loadedBook, b);

                            Log.d(TAG, "created mondobook from rmbook: " + b.getEAN() + "," + b.getTitle() + ","
                                    + b.getLanguage() + "," + b.getBookFileFormat());

                        } catch (Exception ex) {
                            Log.e(TAG, "onBookinfoLoaded", ex);
                        }

                    }

                    @Override
                    public void onBookinfoFailed(RMBook loadedBook) {
                        Log.e(TAG, "onBookinfoLoaded FAILED");

                    }

                });

                // Each file is handed to MainActivity, which reports back through the listener set
                // above.
                for (File f : scanned) {
                    Log.d(TAG, "load RMSDK info for file " + f.getName());
                    ma.loadRMSDKInfoForBook(f);

                }
            }
            // The listener is cleared right after the loop, so the pruning and inserts below use
            // only the books added to newBooks by then.
            ma.setBookInfoListener(null);

            Log.d(TAG, "all sideloaded books handled, successfully parsed " + newBooks.size());

            /**
             * Check if we have some old sideloaded books to remove in our repo
             */
            List<Book> existingSideloaded = repo.getSideloadedBooks();
            if (existingSideloaded != null) {
                List<Book> booksToRemove = new ArrayList<Book>();

                Log.d(TAG, "library currently contains " + existingSideloaded.size()
                        + " sideloaded books since before");

                // Matching is by product id: a stored sideloaded book survives only if some parsed
                // file yields the same id, so a file whose parse failed also loses its stored
                // book.
                for (Book oldB : existingSideloaded) {
                    Log.d(TAG, "checking " + oldB.getProductId() + " for survival");
                    boolean letLive = false;
                    for (Book fileBook : newBooks) {
                        if (oldB.getProductId().equals(fileBook.getProductId())) {
                            letLive = true;
                            break;
                        }

                    }
                    if (!letLive) {
                        // no file found for this db-book, kill it
                        Log.d(TAG, "no matching file found, kill it");
                        booksToRemove.add(oldB);

                    } else {
                        // there is a matching file, let it live
                        Log.d(TAG, "matching file found, let live");
                    }

                }

                // Delete the books that have no matching file
                for (Book die : booksToRemove) {
                    repo.delete(die);

                    Log.d(TAG, "deleted " + die.getProductId());
                }

            }

            // Add books to db
            for (Book b : newBooks) {
                // Make sure book isn't already there

                if (repo.getBookByProductId(b.getProductId()) != null) {
                    Log.d(TAG, "sideloaded book " + b.getTitle() + " exists, do nothing");
                    continue;
                }

                // Books whose product id is already stored were skipped above, so rescans do not
                // duplicate rows; the create result is only logged.
                int res = repo.create(b);
                Log.d(TAG, "crated " + b.getProductId() + ": " + res);

            }

        }

    }

    /**
     * Callback set on MainActivity through setBookInfoListener; scanSideloadedFiles installs an
     * instance before handing files to loadRMSDKInfoForBook and clears it afterwards.
     */
    public interface OnBookInfoLoadedListener {
        void onBookinfoLoaded(RMBook loadedBook);

        void onBookinfoFailed(RMBook loadedBook);
    }

}
