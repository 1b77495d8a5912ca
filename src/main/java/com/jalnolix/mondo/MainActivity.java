/*
 * Runs the app's main screen: a navigation drawer that puts the library or settings fragment into
 * the content frame or opens store pages in a browser, a sliding-up panel holding an audio player
 * fragment, and the flow that opens an ebook in the reader. onCreate prepares folders, the reading
 * SDK, the session, two broadcast receivers, the action bar and the drawer items, then shows the
 * first drawer item. A book opens in steps: launchEBook or onLaunchSideloadedEbook creates an
 * RMBook and calls load(this), the SDK calls loadingFinished back, and openBookAfterLoad checks
 * the book's error lists before it starts ReadActivity. The loadingForSideloadinfo flag sends the
 * same callback to getBookinfoAfterLoad when a load is only for metadata. bookToRead and
 * sideloadedBookToRead are shared by these steps and by the permission retry, and they decide
 * which file is opened.
 */
package com.jalnolix.mondo;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolix.mondo.adapters.DrawerAdapter;
import com.jalnolix.mondo.adapters.LibraryBaseBookAdapter;
import com.jalnolix.mondo.audio.AudioPlayer;
import com.jalnolix.mondo.dal.DatabaseManager;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.domain.MondoAnalytics;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.domain.SubscriptionManager;
import com.jalnolix.mondo.domain.SyncManager;
import com.jalnolix.mondo.fragments.AudioPlayerFragment;
import com.jalnolix.mondo.fragments.LibraryFragment;
import com.jalnolix.mondo.fragments.SettingsFragment;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.model.DrawerItem;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.webservices.MondoDownloadManager;
import com.jalnolix.mondo.webservices.domain.WSSubscriptionInfoResponse;
import com.jalnolix.mondo.webservices.listeners.IGetSubscriptionInfoListener;
import com.jalnolix.mondo.webservices.tasks.GetSubscriptionInfoTask;
import com.crashlytics.android.Crashlytics;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.ReadActivity;
import com.peldevo.dlreader.jni.RMBook;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.http.ResponseEntity;

/**
 * Main activity, menu, library grid/list
 */
public class MainActivity extends FragmentActivity
        implements LibraryBaseBookAdapter.OnStartAudioPlayerListener,
        LibraryBaseBookAdapter.OnLaunchEbookListener,
        IGetSubscriptionInfoListener {
	private static final String TAG = MainActivity.class.getName();
	/**
	 * Request code for the storage permission request; onRequestPermissionsResult handles only
	 * this code and passes any other code to the superclass.
	 */
	private static final int REQUIRED_APP_PERMISSIONS = 255;

	/**
	 * Action of the broadcast that mReceiver listens for; when it arrives, the app drops the
	 * session and returns to StartUpActivity.
	 */
	public static final String KEY_ACCOUNT_REMOVED = "com.jalnolix.ACCOUNT_REMOVED";
	/**
	 * Intent extra holding a drawer position; onActivityResult reads it and navigates there when
	 * it is 0 or more.
	 */
	public static final String RESULT_NAV_KEY = "navigate";
    /**
     * Last connectivity state seen by mConnectionReceiver. It starts true, so a connected
     * broadcast reloads the library only after a disconnect has been seen.
     */
    private boolean mIsConnected = true;
    /**
     * True only while a load was started by loadRMSDKInfoForBook; loadingFinished reads it and
     * resets it to pick the metadata path over the reader path.
     */
    private boolean loadingForSideloadinfo = false;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

    private GetSubscriptionInfoTask mGetSubscriptionInfoTask;

    /**
     * Last successful subscription response, set by getSubscriptionInfoSuccess; it stays null
     * until the task has succeeded once.
     */
    public ResponseEntity<WSSubscriptionInfoResponse> subResponse;

    /**
     * Receives the result of metadata-only loads from getBookinfoAfterLoad; it stays null until
     * setBookInfoListener is called, and while it is null results are dropped.
     */
    private LibraryFragment.OnBookInfoLoadedListener bookInfoListener;

    private SlidingUpPanelLayout mSlidingUpPanelLayout;

	/**
	 * Title the custom action bar view shows while the drawer is closed; setTitle updates it and
	 * onDrawerClosed writes it back after the drawer heading was shown.
	 */
	private CharSequence mTitle = "";
	/**
	 * Built once in onCreate in the same order as the nav_drawer_names and nav_drawer_headings
	 * arrays; selectItem maps a clicked position back to those arrays by title.
	 */
	private ArrayList<DrawerItem> mDrawerItems;

    // bookUri is the URI of the current book in use.
    Uri currentBookURI = null;

    // temporary class memeber to remember book  that was clicked to read
    private Book bookToRead = null;

    /**
     * File of the sideloaded book being opened. launchEBook and openBookAfterLoad use it only when
     * bookToRead is null.
     */
    private File sideloadedBookToRead = null;


    /**
     * Cached fragment instances. selectItem reuses one when the fragment manager has no fragment
     * under that tag, so state such as the library layout survives switching between drawer items.
     */
    private LibraryFragment libraryFragment;
    private SettingsFragment settingsFragment;

	/**
	 * Ends the signed-in state when an account is removed. It broadcasts the player close action,
	 * destroys the session if one exists, finishes this activity and starts StartUpActivity in a
	 * fresh task.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, intent.getAction());
			if (intent.getAction().equals(KEY_ACCOUNT_REMOVED)) {
				Log.e(TAG, "Account was removed. Close the application");
				Intent closeIntent = new Intent("com.jalnolix.player.key_close");
				sendBroadcast(closeIntent);
                if(SessionManager.hasInstance()){
                    SessionManager.getInstance(MainActivity.this).destroy();
                }
                Intent startUpIntent = new Intent(MainActivity.this,StartUpActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity of the current task, so back
                // cannot return to a screen that needs the removed account.
                startUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				finish();
                startActivity(startUpIntent);
			}
		}
	};

	/**
	 * Tells a visible library fragment about connectivity changes. The library fragment is looked
	 * up by tag on each broadcast, and nothing is reloaded when it is absent.
	 */
	BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//check internet
			Bundle extras = intent.getExtras();

			FragmentManager man = getSupportFragmentManager();
			LibraryFragment libFr = null;
			if(man == null){
				Log.e(TAG,"no fragmentmanager");
			}else{
				libFr = (LibraryFragment) man.findFragmentByTag(LibraryFragment.LIBRARY_FRAGMENT_TAG);
			}

			// EXTRA_NO_CONNECTIVITY is true when the device has lost all connectivity. The library
			// is then reloaded with false on every such broadcast, even repeated ones.
			if (extras != null && extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				Log.d(TAG, "No connection!");
				mIsConnected = false;
				if(libFr != null){
					libFr.reloadLibraryConnectionChanged(false);
				}
			} else {
				// Only the change from disconnected to connected reloads the library. Further
				// connected broadcasts find mIsConnected already true and do nothing.
				if (!mIsConnected){
					Log.d(TAG, "Connected!");
					mIsConnected = true;
					if(libFr != null){
						libFr.reloadLibraryConnectionChanged(true);
					}

				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        Log.d(TAG, "onCreate()");

        // check the .nomedia tag file
        if (DeviceUtils.checkNomediatag()){
            // The check result is only logged; startup goes on either way.
            Log.d(TAG, ".nomedia tag file OK");
        }else {
            Log.w(TAG, ".nomedia tag file error, downloads might be indexed on older android versions ");
        }
        //check if sideload folder exists, create if not
        DeviceUtils.createSideloadFolder();
        // The reading SDK is initialized here, before activation records are updated below and
        // before any RMBook is created later through mondoApplication.
        mondoApplication = (MondoApplication) getApplication();
        mondoApplication.initializeRMSDK();

        SessionManager.getInstance(this); //Make sure session exists

        // make sure RMSDK  active records  are synced
        DRMProcessorClient.getInstance().updateActivationRecords();

        // listen for account removal and connectivity changes
        this.registerReceiver(mReceiver, new IntentFilter(KEY_ACCOUNT_REMOVED));	
		// Both receivers stay registered for the activity's whole lifetime; onDestroy unregisters
		// them.
		this.registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        initNotifications();

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			// An invisible icon keeps the home/up area in place without showing a logo; the
			// hamburger drawable comes from the drawer toggle.
			actionBar.setIcon(R.drawable.invisible_block);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mondo_green_block));

			actionBar.setDisplayShowCustomEnabled(true);
			// The title is shown in this custom view (actionbar_title) and not through setTitle of
			// the action bar, which is kept empty throughout the class.
			actionBar.setCustomView(R.layout.actionbar_title_custom);
            // Try to fix position of hamburger menu icon
            int upId = android.content.res.Resources.getSystem().getIdentifier(
                    "up", "id", "android" );
            // The platform's "up" view id is looked up by name. When it cannot be resolved or
            // found, upView is null and only a log line is written.
            View upView = findViewById( upId );
            Log.d(TAG, "UP view: " + upView);
            if (upView != null) {
                upView.setPadding( 10, 0, 10, 0 );
            } else {
                Log.d(TAG, "no UP view found (menu hamburger)");
            }

			actionBar.show();
		}

        // task to get subscription info from the backend
        mGetSubscriptionInfoTask = new GetSubscriptionInfoTask(this);
        // The task is created once per activity instance. An AsyncTask can run only once, so
        // onResume starts it only while it is still pending.
        mGetSubscriptionInfoTask.addListener(this);

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        // hide sliding panel
        mSlidingUpPanelLayout.hidePanel();

        // The panel starts hidden and is shown only by startMiniAudioPlayer. This listener keeps
        // the mini player and the action bar in step with the panel position.
        mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                // v is the slide offset, 0 when collapsed and 1 when expanded, so the mini player
                // fades out as the panel opens: at v = 0.25 its alpha is 0.75.
                setAlphaMiniPlayer(1 - v);
            }

            @Override
            public void onPanelCollapsed(View view) {
                // The action bar is hidden while the full player is expanded and shown again when
                // the panel collapses; onKeyDown also shows it again on back.
                showMiniPlayer();
                getActionBar().show();
            }

            @Override
            public void onPanelExpanded(View view) {
                getActionBar().hide();
            }

            @Override
            public void onPanelAnchored(View view) {

            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });

		// Parallel arrays: index i gives the title and heading of drawer item i, so headings must
		// be at least as long as titles for the loop below.
		String[] titles = getResources().getStringArray(R.array.nav_drawer_names);
		String[] headings = getResources().getStringArray(R.array.nav_drawer_headings);


		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// The toggle writes the drawer heading into the custom title view when the drawer opens
		// and restores mTitle when it closes. invalidateOptionsMenu makes onPrepareOptionsMenu
		// hide the library layout items while the drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.menu_hamburger, R.string.empty_string_resource, R.string.empty_string_resource) {
			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				actionBar.setTitle(R.string.empty_string_resource);

                TextView tv = (TextView)getActionBar().getCustomView().findViewById(R.id.actionbar_title);
                if(tv != null){
                    tv.setText(mTitle);
                }
                invalidateOptionsMenu();
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				actionBar.setTitle(R.string.empty_string_resource);

                TextView tv = (TextView)getActionBar().getCustomView().findViewById(R.id.actionbar_title);
                if(tv != null){
                    tv.setText(R.string.menu_actionbar_heading);
                }
                invalidateOptionsMenu();
			}
		};

		actionBar.setTitle(R.string.empty_string_resource);

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The heading chooses the drawer row's icon and navigation symbol. Headings not matched
		// below give a row with both drawables null.
		mDrawerItems = new ArrayList<DrawerItem>();

        Log.d(TAG, MondoPreferences.getInstance(this).getLocale());
		for (int i = 0; i < titles.length; i++) {
			String title = titles[i];
			String heading = headings[i];
			Drawable icon = null, navigation_symbol = null;

			if("BIBLIOTEK".equals(heading)){
				icon = getResources().getDrawable(R.drawable.bibliotek);
				navigation_symbol = getResources().getDrawable(R.drawable.sidemenu_arrow);
			}else if("BUTIK".equals(heading)){
				icon = getResources().getDrawable(R.drawable.butik);
			}else if("EBOOKS".equals(heading) || "AUDIOBOOKS".equals(heading)){
				navigation_symbol = getResources().getDrawable(R.drawable.browser);
			}else if("KONTO".equals(heading)){
				icon = getResources().getDrawable(R.drawable.konto);
				navigation_symbol = getResources().getDrawable(R.drawable.sidemenu_arrow);
			}

			DrawerItem di = new DrawerItem(title, icon, heading, navigation_symbol);
			mDrawerItems.add(di);
		}

        // set heading
        if(actionBar != null){
            // The first drawer item's title is shown until selectItem(0) below sets the title
            // through setTitle.
            TextView tv = (TextView)getActionBar().getCustomView().findViewById(R.id.actionbar_title);
            if(tv != null){
                tv.setText(mDrawerItems.get(0).getTitle());
            }
        }
		mDrawerList.setAdapter(new DrawerAdapter(this, mDrawerItems));
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// The clicked position is an index into mDrawerItems; selectItem turns it into an
				// index into the resource arrays.
				selectItem(position);
			}

		});
		
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		// Logs an app-start event to analytics once per activity creation.
		MondoAnalytics.getInstance().UXEvent(R.string.ga_action_appstart);
		// makes sure library is shown by default
		selectItem(0);

		Log.d(TAG, "onCreate() done");
	}


    /**
     * From API level 26 on, notifications need a channel. This creates the audiobook channel with
     * default importance and no badge, only when it does not exist yet; an existing channel is
     * left unchanged.
     */
    private void initNotifications(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager
                        .getNotificationChannel("Jalnolix_Letto_Audiobook");
                if (notificationChannel == null) {
                    final int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel("Jalnolix_Letto_Audiobook",
                            getString(R.string.jalnolix), importance);
                    channel.setShowBadge(false);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
	}

	/**
	 * Handle activity results
	 * result code 35 - ReaderActivity (book reading finished)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both result code 35 and a navigation extra are handled here; the request code is only
        // logged.
        Log.d(TAG,"onActivityResult:" + resultCode + " request:" + requestCode);

		if(resultCode == 35){
			// when reader activity finishes, check the currently read book to remember page location
			if(bookToRead != null){
				// A position is saved only for a store book; for a sideloaded book bookToRead is
				// null, so nothing is sent.
				SyncManager man = new SyncManager();
				Log.d(TAG,"onPause, saving book pos to backend");
				man.saveBookPosToBackend(bookToRead, this);
			}
		}else if (data != null){
			// check for other nav requests
			int item = data.getIntExtra(RESULT_NAV_KEY, -1);
			// The extra defaults to -1, so results without it cause no navigation.
			if(item > -1){
				Log.d(TAG, "force nav to item " + item);
				// The library filter is reset to its first value before the delayed navigation.
				MondoPreferences.getInstance(this).setFilter(0);	// set to first
				final int finItem = item;
				Handler handler = new Handler();
				// The menu refresh and the drawer switch are posted to run 500 ms later on this
				// thread, after this callback has returned.
				handler.postDelayed(new Runnable() {
					public void run() {
						invalidateOptionsMenu();
						selectItem(finItem);
					}
				}, 500);
			}
		}
	}

	/**
     * Swaps fragments in the main content view
      */
	private void selectItem(int clickedPosition) {
		// The title of the clicked item is looked up in the resource array to get the index used
		// for headings. Items are built in array order, so this is normally the same index; with
		// duplicate titles indexOf returns the first match.
		String[] titles = getResources().getStringArray(R.array.nav_drawer_names);
		int position = Arrays.asList(titles).indexOf(mDrawerItems.get(clickedPosition).getTitle());
        Log.d(TAG, "drawer clicked " + position);
		Fragment fragment = null;
        String fragmentTag = null;

		FragmentManager fragmentManager = getSupportFragmentManager();

        if(fragmentManager == null){
            Log.e(TAG,"fragmentmanager is null, something's broken. skip");
            return;
        }

		String[] headings = getResources().getStringArray(R.array.nav_drawer_headings);
		// Fragment sources are tried in order: the fragment manager by tag, then the cached field,
		// then a new instance that receives this activity's intent extras as arguments.
		if ("BIBLIOTEK".equals(headings[position])) {
            fragmentTag = LibraryFragment.LIBRARY_FRAGMENT_TAG;
            fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if(fragment == null){
                if(libraryFragment == null) {
                    fragment = new LibraryFragment();
                    fragment.setArguments(getIntent().getExtras());
                    Log.d(TAG, "creating new instance of library fragment");
                }else{
                    fragment = libraryFragment;
                    Log.d(TAG,"got stored instance of library fragment");
                }
            }else{
                Log.d(TAG,"found existing instance of library fragment in fragmentManager (should never do that but it should work anyway if this happens)");
            }
            libraryFragment = (LibraryFragment) fragment;
		} else if ("EBOOKS".equals(headings[position])) {
			try{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_ebooks_url)));
				startActivity(browserIntent);
			}catch(ActivityNotFoundException e){
				Toast.makeText(this,"No application can handle this request. Please install a webbrowser",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}  else if ("AUDIOBOOKS".equals(headings[position])) {
			try{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_audiobooks_url)));
				startActivity(browserIntent);
			}catch(ActivityNotFoundException e){
				Toast.makeText(this,"No application can handle this request. Please install a webbrowser",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if ("KONTO".equals(headings[position])) {
            fragmentTag = SettingsFragment.SETTINGS_FRAGMENT_TAG;
            fragment = fragmentManager.findFragmentByTag(fragmentTag);
            // Same lookup order as for the library: fragment manager, then cached field, then a
            // new instance.
            if(fragment == null) {
                if(settingsFragment == null) {
                    fragment = new SettingsFragment();
                    fragment.setArguments(getIntent().getExtras());
                    Log.d(TAG, "creating new instance of settings fragment");
                }else{
                    fragment = settingsFragment;
                    Log.d(TAG,"got stored instance of settings fragment");
                }
            }else{
                Log.d(TAG,"found existing instance of store fragment in fragmentManager (should never do that but it should work anyway if this happens)");
            }
            settingsFragment = (SettingsFragment) fragment;
		}

		if (fragment != null) {
			// Insert the fragment by replacing any existing fragment
			if(!fragment.isVisible()){
				// The replace is skipped when the fragment is already visible, so choosing the
				// current item again does not recreate it. executePendingTransactions runs the
				// commit at once, so tag lookups such as the one in onPrepareOptionsMenu find the
				// new fragment.
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragmentTag).commit();
                fragmentManager.executePendingTransactions(); // force the fragment to attach now
			}

			// Highlight the selected item, update the title, and close the drawer
			mDrawerList.setItemChecked(clickedPosition, true);
			setTitle(mDrawerItems.get(clickedPosition).getTitle());
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			Log.d(TAG, "no fragment found, skip");
		}
	}

	/**
	 * Writes the title into the custom action bar view and keeps it in mTitle, which
	 * onDrawerClosed puts back after the drawer heading.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
        TextView tv = (TextView)getActionBar().getCustomView().findViewById(R.id.actionbar_title);
        if(tv != null){
            tv.setText(mTitle);
        }
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncing after the superclass call makes the toggle icon match a drawer state restored
		// from savedInstanceState.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

    /**
     * Inflates the main menu with the grid and list layout items; onPrepareOptionsMenu decides
     * whether they are visible.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "Preparing options menu");
		// If the nav drawer is open, hide action items related to the content view
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		
		// The layout items appear only while a library fragment is visible, being neither removed
		// nor detached, and the drawer is closed; otherwise both are hidden.
		Fragment libfragment = getSupportFragmentManager().findFragmentByTag(LibraryFragment.LIBRARY_FRAGMENT_TAG);
		if(libfragment != null 
				&& libfragment.isVisible() 
				&& !libfragment.isRemoving() 
				&& !libfragment.isDetached())
		{
			Log.d(TAG, "Libraryfragment visible");
			menu.findItem(R.id.library_grid_item).setVisible(!drawerOpen);
			menu.findItem(R.id.library_list_item).setVisible(!drawerOpen);
		} else{
			Log.d(TAG, "Else");
			menu.findItem(R.id.library_grid_item).setVisible(false);
			menu.findItem(R.id.library_list_item).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
	/**
	 * The drawer toggle gets the item first so the home icon opens or closes the drawer. Grid and
	 * list items switch the library layout only while it is visible, and other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (!mDrawerToggle.onOptionsItemSelected(item)) { 
        	// Handle your other action bar items...
	        switch (item.getItemId()) {
	        case R.id.library_grid_item: {
	            if (libraryFragment != null) {
	            	if(libraryFragment.isVisible()){
	            		libraryFragment.switchLibraryLayout(true);
	            	}
	            }
	            break;
	        }
	        case R.id.library_list_item: {
	            if (libraryFragment != null) {
	            	if(libraryFragment.isVisible()){
	            		libraryFragment.switchLibraryLayout(false);
	            	}
	            }	           
	            break;
	        }
	        default: {
	            result = super.onOptionsItemSelected(item);
	        }
	
	        }
        } 
	    return result;       
	}

	/**
	 * The library fragment registers here to get the results of metadata-only loads started by
	 * loadRMSDKInfoForBook.
	 */
	public void setBookInfoListener(LibraryFragment.OnBookInfoLoadedListener listener){
         bookInfoListener = listener;
    }

    /**
     * Removes a listener from the subscription task; a call before onCreate has created the task
     * does nothing.
     */
    public void removeSubscriptionListener(IGetSubscriptionInfoListener listener){
        if(mGetSubscriptionInfoTask != null){
            mGetSubscriptionInfoTask.removeListener(listener);
        }
    }

    /**
     * check new intents for extra "commands"
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() in onResume keeps returning the intent the
        // activity was started with.
        Log.d(TAG, "onNewIntent()");
        checkIntentForActions(intent);
    }


    /**
     *     Check if intent has extra "commands"
     */
    private void checkIntentForActions(Intent intent){
        // Only the audioplayer action is recognized. Its extra is removed from the intent, so
        // later onResume checks of the same intent do not see it again; launchAudioPlayerOnResume
        // is what restores the player.
        Log.d(TAG,"checking intent " + intent.getAction() + " for extras");
        // use custom extras to launch stuff:
        String val = intent.getStringExtra(DomainConstants.INTENT_ACTION_KEY);
        if(val != null && val.length() > 0){
            Log.d(TAG,"intent action: " + val);
            if(val.equals(DomainConstants.INTENT_ACTION_AUDIOPLAYER)){
                intent.removeExtra(DomainConstants.INTENT_ACTION_KEY);
                Log.d(TAG, "intent wants to launch audioplayer");
                Fragment fr = getSupportFragmentManager().findFragmentByTag("mini_audioplayer");
                if(fr != null && fr.isVisible()){
                    Log.d(TAG,"audioplayer fragment is already visible, ignore request");
                }

            }
        }

    }

	/**
	 * A first back press collapses an expanded player panel. Otherwise default back handling runs
	 * and the menu is refreshed for the fragment then shown.
	 */
	@Override
	public void onBackPressed() {
		if(mSlidingUpPanelLayout != null && mSlidingUpPanelLayout.isPanelExpanded()) {
			mSlidingUpPanelLayout.collapsePanel();
		} else {
			super.onBackPressed();
			invalidateOptionsMenu();
		}
	}

    /**
     * On back, the menu is refreshed, an expanded panel collapses, and the action bar is shown
     * again if the expanded panel had hidden it. The key still goes on to the superclass.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "system back button pressed");
            invalidateOptionsMenu();
            collapseExistingSlidingPanel();

            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                if (!actionBar.isShowing()) {
                    Log.d(TAG,"back pressed, show actionbar");
                    actionBar.show();
                }
            }
        }
	
	    return super.onKeyDown(keyCode, event);
	}

    /**
     * Does nothing when the panel is missing or not expanded.
     */
    private void collapseExistingSlidingPanel() {
        if (mSlidingUpPanelLayout != null && mSlidingUpPanelLayout.isPanelExpanded()) {
            mSlidingUpPanelLayout.collapsePanel();
        }
    }


    /**
     * Inflate the audio player fragment and slide it up to preview or full size...
     */
    private void startMiniAudioPlayer(boolean expand, boolean showMiniPlayer) {

        // A new AudioPlayerFragment is created on each call; it is added when no fragment has the
        // tag and replaces the old one otherwise. onStartAudioPlayer calls this with (true, false)
        // for the full player, and launchAudioPlayerOnResume with (false, true) for a collapsed
        // mini bar.
        FragmentManager fm = getSupportFragmentManager();
        AudioPlayerFragment fragment;
        String tag = "mini_audioplayer";
        if(fm.findFragmentByTag(tag) == null) {
            fragment= AudioPlayerFragment.newInstance(showMiniPlayer);
            fm.beginTransaction().add(R.id.miniAudioPlayer, fragment, tag).commit();
        }else{
            fragment = AudioPlayerFragment.newInstance(showMiniPlayer);
            getSupportFragmentManager().beginTransaction().replace(R.id.miniAudioPlayer, fragment, tag).commit();
        }
		// The fragment gets the panel so it can control the panel itself; the panel is then shown
		// and moved to the requested state.
		fragment.setSlidingUpPanelLayout(mSlidingUpPanelLayout);
        mSlidingUpPanelLayout.showPanel();
		if(showMiniPlayer) {
			findViewById(R.id.miniAudioPlayer).setVisibility(View.VISIBLE);
		}
        if(expand){
            mSlidingUpPanelLayout.expandPanel();
        }else {
            mSlidingUpPanelLayout.collapsePanel();
        }
    }

    /**
     * Forwards the alpha from the panel slide listener; nothing happens while no player fragment
     * exists.
     */
    private void setAlphaMiniPlayer(float alpha){
        FragmentManager fm = getSupportFragmentManager();
        String tag = "mini_audioplayer";
        if(fm.findFragmentByTag(tag) != null) {
            AudioPlayerFragment fragment = (AudioPlayerFragment) fm.findFragmentByTag(tag);
            fragment.setAlphaMiniPlayer(alpha);
        }
    }

    /**
     * Called when the panel collapses so the fragment shows its compact bar again; does nothing
     * without a player fragment.
     */
    private void showMiniPlayer(){
        FragmentManager fm = getSupportFragmentManager();
        String tag = "mini_audioplayer";
        if(fm.findFragmentByTag(tag) != null) {
            AudioPlayerFragment fragment = (AudioPlayerFragment) fm.findFragmentByTag(tag);
            fragment.showMiniPlayer();
        }
    }

    /**
     * Public so other classes can hide the compact bar; does nothing without a player fragment.
     */
    public void hideMiniPlayer(){
        FragmentManager fm = getSupportFragmentManager();
        String tag = "mini_audioplayer";
        if(fm.findFragmentByTag(tag) != null) {
            AudioPlayerFragment fragment = (AudioPlayerFragment)fm.findFragmentByTag(tag);
            fragment.hideMiniPlayer();
        }
    }

    /**
     * Copies sample books from the assets to the sideload folder,
     * skipping samples the user has already removed
     */
    public void copySampleBooks() {
        // Samples are copied only when the library has no book with a status other than
        // sideloaded. Any such book (count greater than 0) returns at once, so samples are not
        // added to a library that already has books.
        LibraryRepository repo = new LibraryRepository(this);

        long count = repo.getNumBooksExcludeByStatus(DomainConstants.LIBRARY_STATUS_Sideloaded);

        if(count > 0){
            Log.d(TAG,"No books");
            return;
        }

        File sideLoadFolder = DeviceUtils.getSideloadFolder();
        String booksFolder = getResources().getString(R.string.sample_books_folder_name);
        try {
            String[] bookList = this.getAssets().list(booksFolder);
            // loop files in sampleBooks folder
            for (String book : bookList) {
                // check if it already exists in the sideload folder
                File assetFile = new File(sideLoadFolder.getAbsolutePath() + "/" + book);
                // An asset is copied only when no file of the same name is in the sideload folder
                // and its full target path is not in the removed-samples set. The path comparison
                // ignores case.
                if(!assetFile.exists()) {
                    Log.d(TAG, book + " do not exist in " + assetFile.getAbsolutePath());

                    boolean skip = false;
                    // check for removed samples
                    Set<String> removedBooks = MondoPreferences.getInstance(this).getRemovedSamples();
                    if(removedBooks != null){
                        Iterator<String> iter = removedBooks.iterator();
                        while(iter.hasNext()){
                            String bookFile = iter.next();
                            Log.d(TAG,"removed sample book: " + bookFile);
                            if(bookFile.equalsIgnoreCase(assetFile.getAbsolutePath())){
                                Log.d(TAG,"dont add book it has already been removed by user");
                                skip = true;
                                break;
                            }
                        }
                    }

                    if(!skip) {
                        // An IOException from listing or copying leaves the loop, so assets after
                        // the failing one are not copied in this call; the exception is reported
                        // to Crashlytics.
                        DeviceUtils.copyFile(this.getAssets().open(booksFolder + "/" + book), sideLoadFolder.getAbsolutePath(), book);
                    }
                }else {
                    Log.d(TAG, book + " exists in " + assetFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
			Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

	@Override
	protected void onResume(){
		super.onResume();

        // Closes a progress dialog left open by book opening, for example after returning from
        // ReadActivity.
        dismissProgressDialog();


        // Registered here and unregistered in onPause, so download status broadcasts are handled
        // only while the activity is in the foreground.
        MondoDownloadManager.getInstance(this).registerDownloadStatusReceiver(this);

        // update book records for downloads that may have completed meanwhile
        Log.d(TAG,"onResume in MainActivity: manually calling update current downloads:" + this);
        // Updates book records for downloads that finished while no receiver was registered.
        MondoDownloadManager.getInstance(this).updateCurrentDownloads();

        Intent in = this.getIntent();
        if(in != null){
            // check incoming intent for extra actions
            Log.d(TAG,"onResume() - check intent for action");
            checkIntentForActions(in);
        }


        Log.d(TAG, "check launchAudioOnResume()");

        // Shows the player collapsed again when the audio player still has a current book.
        launchAudioPlayerOnResume();


        Log.d(TAG,"onResume(): checking for unreported audio sessions");
        SubscriptionManager.getInstance(this).reportOfflineAudioSessions();

        // execute the task only if it has not been started yet
        if(mGetSubscriptionInfoTask.getStatus() != AsyncTask.Status.RUNNING && mGetSubscriptionInfoTask.getStatus() != AsyncTask.Status.FINISHED){
            // Runs only while the task is still pending, on the first resume. Calling execute on a
            // running or finished AsyncTask would throw.
            mGetSubscriptionInfoTask.execute();
        }
	}

    /**
     * Hides the player panel and, when the content frame holds the library, forces a full row
     * update and scrolls the library to the top.
     */
    public void removeAudioPlayer(){

        if(mSlidingUpPanelLayout != null) {
            mSlidingUpPanelLayout.hidePanel();
        }

        // do a full update of library
        Fragment fri = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if(fri instanceof LibraryFragment){
            Log.d(TAG,"removing audioplayer so update library");
            LibraryFragment lfr = (LibraryFragment)fri;
            lfr.onForceFullRowUpdate();
            lfr.resetLibraryToTop();
        }
    }

    /**
     * If the audio player has a current book, the player is shown as a collapsed mini bar. The
     * method returns early when the mini player fragment is already visible, so a resume does not
     * replace it.
     */
    private void launchAudioPlayerOnResume(){
        Book bpl = AudioPlayer.getInstance(this, null).getBookToPlay();
        // check if we already have a book as current in audio player: launch audio player in mini mode
        if(bpl != null){
            AudioPlayer.getInstance(this, null).setBookToPlay(bpl);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // skip if the mini audio player is already visible
            String tag = "mini_audioplayer";

            if(fragmentManager.findFragmentByTag(tag) != null){
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if(fragment.isVisible()){
                    return;
                }
            }

            startMiniAudioPlayer(false, true);

        }else{
            // no book to return to in audio player
            Log.d(TAG,"audioplayer has no current book, ignore start request");
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
        Log.d(TAG,"onPause()");
		//releasing DatabaseHelper instance
		DatabaseManager.releaseHelper();
		
		// DatabaseManager.releaseHelper and this unregister pair with work done in onResume and
		// elsewhere while in the foreground.
		MondoDownloadManager.getInstance(this).unregisterDownloadStatusReceiver(this);
	}

	@Override
	protected void onStart() {	
		super.onStart();
		Log.d(TAG, "Main activity on start");
		// start and bind the player service if a player exists
		if(AudioPlayer.hasInstance()){
            // Guarded by hasInstance, so the service is started only for a player that already
            // exists; this method does not create one.
            AudioPlayer.getInstance(this, null).startService();
			Log.d(TAG, "Service bind");
		}
    }
	
	/**
	 * Unbinds only when the player exists and reports a bound service, matching the start in
	 * onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(AudioPlayer.hasInstance() && AudioPlayer.getInstance(this, null).isServiceBound()){
            AudioPlayer.getInstance(this, null).unbindService();
			Log.d(TAG, "Service unbound");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.d(TAG,"onDestroy()");

		// Both receivers were registered in onCreate; listeners are dropped from the task so it
		// does not call back into a destroyed activity.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mConnectionReceiver);

        if(mGetSubscriptionInfoTask != null)
            mGetSubscriptionInfoTask.removeAllListeners();


	}


	/**
	 * callback from library adapter - if the book is an audio book to play open  audioplayer
	 * this method picks up the book to play and launches audioplayer by putting it in a miniplayer fragment
	 * @param book
     */
	@Override
	public void onStartAudioPlayer(Book book) {

        // The book is handed to the player first, so the fragment created next finds it; the panel
        // opens expanded without the mini bar.
        AudioPlayer.getInstance(this, null).setBookToPlay(book);
        startMiniAudioPlayer(true, false);

	}

    /**
     * Stores the response in the public subResponse field for other code to read.
     */
    @Override
    public void getSubscriptionInfoSuccess(ResponseEntity<WSSubscriptionInfoResponse> result) {
        Log.d(TAG,"should remove");
        subResponse = result;

        Log.d(TAG,"getSubscriptionInfoSuccess: " + result);

        WSSubscriptionInfoResponse body = result.getBody();

        body.getResult();
    }

    /**
     * A failed request is not handled here; subResponse keeps its previous value, which is null if
     * no request has succeeded.
     */
    @Override
    public void getSubscriptionInfoFailed(Exception e, ResponseEntity<WSSubscriptionInfoResponse> result) {

    }

    /**
     * Shown while a book is being opened; dismissed on each error path, when a password is needed,
     * and in onResume after returning from the reader.
     */
    private ProgressDialog progressDialog;

    /**
     * Each call creates a new indeterminate dialog and replaces the reference, so
     * dismissProgressDialog affects only the most recent one.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.opening_the_book));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks the library fragment up by tag in the fragment manager, not through the cached
     * libraryFragment field; returns null when it is not added.
     */
    public LibraryFragment getmLibraryFragment(){
        FragmentManager man = getSupportFragmentManager();
        return (man == null ? null : (LibraryFragment)man.findFragmentByTag(LibraryFragment.LIBRARY_FRAGMENT_TAG));
    }


    /**
     * Set in onCreate. It holds currentBook, the book being opened, and bookToInfoload, the book
     * loaded for metadata only, which keeps the two load paths apart.
     */
    MondoApplication mondoApplication;


    /**
     * callback from library view for ebooks:  open
     */
    @Override
    public void onLaunchEbook(Book book) {

        // Kept in a field because the permission retry and openBookAfterLoad read the same book
        // again later.
        bookToRead = book;

        launchEBook();

    }

    /**
     * Opens whichever book is current, bookToRead first and sideloadedBookToRead otherwise. Called
     * from onLaunchEbook and again from onRequestPermissionsResult after storage permissions are
     * granted.
     */
    private void launchEBook(){
        showProgressDialog();


        // instantiate RMBook with book file
        Log.d(TAG,"instantiate RMBook");

        try {
            // The smaller of the two screen densities is passed. For example, xdpi 320.0 and ydpi
            // 318.7 give 318.7. Without a store book, as on the permission retry for a sideloaded
            // file, the sideloaded file is opened.
            mondoApplication.currentBook = bookToRead != null
                    ? new RMBook(bookToRead, Math.min(MondoApplication.metrics.xdpi, MondoApplication.metrics.ydpi))
                    : new RMBook(sideloadedBookToRead, Math.min(MondoApplication.metrics.xdpi, MondoApplication.metrics.ydpi));
        }catch(IOException e){
            Log.e(TAG,"failed to open book for Reading", e);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.general_error).setMessage(R.string.verify_file).setNegativeButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            ).show();
            dismissProgressDialog();
            return;
        }
        // load() uses this activity as listener for its callbacks
        Log.d(TAG,"load RMBook");
        // Loading finishes asynchronously through loadingFinished or askUserForPassword on this
        // activity; the progress dialog stays open until then.
        mondoApplication.currentBook.load(this);

    }
    /**
     * callback from library view for sideloaded books: open
     * throws IOException if the book file cannot be opened
     * */
    @Override
    public void onLaunchSideloadedEbook(File bookFile) throws IOException {
        // Unlike launchEBook, an IOException from the RMBook constructor is not caught here but
        // passes to the caller.
        sideloadedBookToRead = bookFile;
        // A store book opened before is not this one.
        bookToRead = null;

        showProgressDialog();

        // instantiate RMBook with book file
        Log.d(TAG, "instantiate sideloaded RMBook");
        // Replaces mondoApplication.currentBook, so openBookAfterLoad later checks this sideloaded
        // book.
        mondoApplication.currentBook = new RMBook(sideloadedBookToRead,
                Math.min(MondoApplication.metrics.xdpi, MondoApplication.metrics.ydpi));
        // load() uses this activity as listener for its callbacks
        Log.d(TAG, "load sideloaded RMBook");
        mondoApplication.currentBook.load(this);
    }
    /**
     * load the book only to get its RMSDK info
     *
     * @param bookFile
     */
    public void loadRMSDKInfoForBook(File bookFile) {
        // Loads a book only to read its metadata, into bookToInfoload so currentBook is not
        // touched.
        try {
            Log.d(TAG, "loadRMSDKInfoForBook()");

            // instantiate RMBook with book file
            Log.d(TAG, "instantiate sideloaded RMBook");
            mondoApplication.bookToInfoload = new RMBook(bookFile,
                    Math.min(MondoApplication.metrics.xdpi, MondoApplication.metrics.ydpi));
            // load() uses this activity as listener for its callbacks
            Log.d(TAG, "load sideloaded RMBook");
            // The flag is set just before load so loadingFinished sends the callback to
            // getBookinfoAfterLoad; any exception clears it again so a later load goes to the
            // reader path.
            loadingForSideloadinfo = true;
            mondoApplication.bookToInfoload.load(this);
        }catch(Exception e){
            loadingForSideloadinfo = false;
            Log.e(TAG,"could not load book file to get RMBook info");
        }
    }



    /**
     * get only RMSDK info for the book
     *
     * @param book - the RMSDK book
     */
    private ContentValues getMetadataFromRMSDK(RMBook book) {
        // Builds values only for a non-blank format and language, trimmed: a format of " epub " is
        // stored as "epub", while a null or empty language leaves dc_language out.
        if (book.isLoaded()) {
            book.getMetadata();
        }
        ContentValues values = new ContentValues();
        if (book.getFormat() != null && book.getFormat().length() > 0) {
            values.put("dc_format", book.getFormat().trim());
        }
        if (book.getLanguage() != null && book.getLanguage().length() > 0) {
            values.put("dc_language", book.getLanguage().trim());
        }
        return values;
    }

    /**
     * Called when a book needs a password, which is not supported
     */
    public void askUserForPassword(){
        // Called by the loading SDK for a book that needs a password. The user is told this is not
        // supported and the progress dialog is closed, so the book is not opened.
        Log.d(TAG, "loadingFinished() callback: ask user for password NOT IMPLEMENTED");

        new AlertDialog.Builder(MainActivity.this)
                .setMessage(R.string.book_read_open_password_not_supported)
                .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }
                ).show();
        dismissProgressDialog();
    }

    /**
     * The flag is reset before the metadata path runs, so the next load of a book to read goes to
     * openBookAfterLoad.
     */
    public void loadingFinished() {
        Log.d(TAG, "loadingFinished() callback: finished loading book");
        if(loadingForSideloadinfo){
            loadingForSideloadinfo = false;
            getBookinfoAfterLoad();
        }else {
            openBookAfterLoad();
        }
    }

    /**
     * Called when RMBook is finish loading   and we want to get metadata about the book
     */
    public void getBookinfoAfterLoad(){
        // Any exception while reading metadata goes to onBookinfoFailed; on success the loaded
        // RMBook is passed to the listener. With no listener set, the result is dropped.
        Log.d(TAG,"getBookinfoAfterLoad()");
        try{
            getMetadataFromRMSDK(mondoApplication.bookToInfoload);
            Log.d(TAG, "got metadata");
            if(bookInfoListener != null){
                bookInfoListener.onBookinfoLoaded(mondoApplication.bookToInfoload);
            }
        } catch (Exception ex) {
            Log.d(TAG, "could not open book to read info", ex);
            if(bookInfoListener != null){
                bookInfoListener.onBookinfoFailed(mondoApplication.bookToInfoload);
            }
        }
    }

    /**
     * Called when RMBook is finish loading   and we want to open book in reader
     * <p/>
     */
    public void openBookAfterLoad() {

        // Ends in one of three ways: the reader opens at once, a confirmation dialog opens the
        // reader on OK, or an error dialog shows the warning text. The storage permission request
        // is a fourth case that returns early.
        Log.d(TAG, "openBookAfterLoad()");

        // shouldContinue decides between opening and the error dialog; showWarning decides whether
        // opening needs confirmation first.
        boolean shouldContinue = true;
        boolean showWarning = false;
        File f;
        // The file matches the book passed to the RMBook: a store book's local file when
        // bookToRead is set, the sideloaded file otherwise.
        if(bookToRead == null){
            f = sideloadedBookToRead;
        }else {
            f = DeviceUtils.getLocalFileForBook(bookToRead);
        }
        Uri bookUri = Uri.parse(f.getAbsolutePath());

        // Default text for the error dialog; the state errors below can replace it.
        String warning = getResources().getString(R.string.book_read_error_cant_open);

        if(bookUri != null) {
            currentBookURI = bookUri;
             Log.d(TAG,"opening file " + currentBookURI + " in ReaderActivity");

            try {
                getMetadataFromRMSDK(mondoApplication.currentBook);
                Log.d(TAG, "got metadata");
                // A book that is not loaded always ends in the error dialog, since shouldContinue
                // is already false. The state error scan only picks which message it shows, or
                // asks for permissions.
                if(!mondoApplication.currentBook.isLoaded()) {
                    Log.w(TAG, "book not loaded, check for errors");
                    // a book that is not loaded is treated as a problem
                    shouldContinue = false;

                    String res = "";
                    mondoApplication.currentBook.receiveDocumentErrorFromJNI(res);
                    if(res != null && res.length() > 0){
                        Log.w(TAG,"loading caused JNI error");
                        shouldContinue = false;
                    }

                    // A non-empty process error message sets showWarning; null and empty entries
                    // are only logged.
                    Vector<String> perr = mondoApplication.currentBook.getProcessErrorMessages();
                    if(perr != null) {
                        for (String ers : perr) {
                            Log.w(TAG, "process error: " + ers);
                            if(ers != null && ers.length() > 0){
                                showWarning = true;
                            }
                        }
                    }

                    // examine errors to decide if we show warning
                    Vector<String> serr = mondoApplication.currentBook.getStateErrorMessages();
                    // Each non-null state error sets showWarning, and a later match overwrites the
                    // warning text. For example, an expired error followed by a not-activated
                    // error shows the not-activated message.
                    if(serr != null) {
                        for (String ers : serr) {
                            Log.w(TAG, "state error: " + ers);
                            if(ers != null){
                                showWarning = true;
                                if (ers.contains("W_ADEPT_CORE_EXPIRED")) {
                                    Log.d(TAG, "expired!");
                                    warning = getResources().getString(R.string.adobe_expired);
                                } else if (ers.contains("E_ADEPT_CORE_USER_NOT_ACTIVATED")) {
                                    Log.d(TAG, "not activated or wrong user!");
                                    // check if we have requested  permissions
                                    if(!allNeededPermissions()) {
                                        // ask user to give rights
                                        checkAndRequestPermissions();
                                        // Storage permissions are requested, and the book opens
                                        // through launchEBook from onRequestPermissionsResult once
                                        // both are granted. The progress dialog is closed because
                                        // that retry shows a new one.
                                        dismissProgressDialog();
                                        return; // we exit here
                                    }else {
                                        warning = getResources().getString(R.string.adobe_device_not_activated);
                                    }
                                }else if(ers.contains("W_ADEPT_CORE_FINGERPRINT_MISMATCH")) {
                                    // A fingerprint mismatch clears showWarning, but only for the
                                    // errors before it: [mismatch, other] ends true, while [other,
                                    // mismatch] ends false.
                                    Log.d(TAG, "fingerprint has changed should mean book was originally fulfilled on other device, ignore this");
                                    showWarning = false;
                                }
                            }
                        }
                    }
                } else {
                    // For a loaded book the same scan runs without the permission check. Here a
                    // not-activated error only changes the warning text and does not stop the
                    // opening.
                    Log.w(TAG, "book loaded, check for error");
                    String res = "";
                    mondoApplication.currentBook.receiveDocumentErrorFromJNI(res);
                    if(res != null && res.length() > 0){
                        Log.w(TAG,"loading caused JNI error");
                        shouldContinue = false;
                    }

                    Vector<String> perr = mondoApplication.currentBook.getProcessErrorMessages();
                    if(perr != null) {
                        for (String ers : perr) {
                            Log.w(TAG, "process error: " + ers);
                            if(ers != null && ers.length() > 0){
                                showWarning = true;
                            }
                        }
                    }
                    // examine errors to decide if we show warning
                    Vector<String> serr = mondoApplication.currentBook.getStateErrorMessages();
                    if(serr != null) {
                        for (String ers : serr) {
                            Log.w(TAG, "state error: " + ers);
                            if(ers != null){
                                showWarning = true;
                                if (ers.contains("W_ADEPT_CORE_EXPIRED")){
                                    Log.d(TAG,"expired!");
                                    warning = getResources().getString(R.string.adobe_expired);
                                }else if (ers.contains("E_ADEPT_CORE_USER_NOT_ACTIVATED")){
                                    Log.d(TAG,"not activated or wrong user!");
                                    warning = getResources().getString(R.string.adobe_device_not_activated);
                                }else if(ers.contains("W_ADEPT_CORE_FINGERPRINT_MISMATCH")) {
                                    Log.d(TAG, "fingerprint has changed should mean book was originally fulfilled on other device, ignore this");
                                    showWarning = false;
                                }
                            }
                        }
                    }
                }
            }catch(Exception ex) {
                // An exception while reading metadata or error lists shows the cannot-open dialog;
                // shouldContinue false keeps the reader from starting.
                Log.e(TAG, "error while initializing book", ex);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.book_read_error_cant_open)
                        .setPositiveButton(
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();

                                    }
                                }
                        ).show();

                dismissProgressDialog();

                shouldContinue = false;
            }
        }else{
            Log.e(TAG,"could not get URI to book file " + f );
            shouldContinue = false;
        }

        if (shouldContinue) {
            try {
                // With showWarning set, the reader starts only if the user taps OK; the progress
                // dialog stays open until onResume closes it.
                if (showWarning) {
                    // ask user if we should go anyway!
                     new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.book_read_error_warn_and_open)
                            .setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            Log.d(TAG, "book has problems after load, go to reader anyway");
                                            // Page progression direction is set on the loaded book
                                            // before ReadActivity starts, on both the warning path
                                            // and the direct path.
                                            mondoApplication.currentBook.initializePageProgressionDirection();
                                            Log.d(TAG, "initialized page progress direction");

                                            // ReadActivity gets the file URI; productId is added
                                            // only for a store book. Its result code 35 makes
                                            // onActivityResult save the reading position.
                                            Intent readIntent = new Intent(MainActivity.this,ReadActivity.class);
                                            readIntent.putExtra("uri", currentBookURI);
                                            if(bookToRead != null) {
                                                readIntent.putExtra("productId", bookToRead.getProductId());
                                            }
                                            // call read Activity with request code 35
                                           startActivityForResult(readIntent, ReadActivity.REQUEST_ID);

                                        }
                                    }
                            ).show();

                } else {
                    Log.d(TAG, "book seems ok after load, go to reader");
                    // No warnings were found: the reader starts at once without asking the user.
                    mondoApplication.currentBook.initializePageProgressionDirection();
                    Log.d(TAG, "initialized page progress direction");
                    // open reader activity with the book!!

                    Intent readIntent = new Intent(MainActivity.this,ReadActivity.class);
                    readIntent.putExtra("uri", currentBookURI);
                    if(bookToRead != null) {
                        readIntent.putExtra("productId", bookToRead.getProductId());
                    }
                    // call read Activity with request code 35
                    startActivityForResult(readIntent, ReadActivity.REQUEST_ID);


                }
            }catch(Exception ex) {
                Log.e(TAG, "error while opening book", ex);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.book_read_error_cant_open)
                        .setPositiveButton(
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();

                                    }
                                }
                        ).show();

                dismissProgressDialog();

            }
        }else{
            // Shows the warning chosen during the state error scan, or the default cannot-open
            // text, and closes the progress dialog.
            Log.e(TAG, "error while initializing book");
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(warning)
                    .setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }
                    ).show();
            dismissProgressDialog();
        }
    }


    /**
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * needs; it opens the subscription page in a browser.
     */
    public void onMoreInfoClicked(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bookstore.example/subscription"));
        startActivity(browserIntent);
    }


    /**
     * CHeck current status of permissions needed, if they are not standing ask user for permissions
     */
    private void checkAndRequestPermissions(){
        // permissionsList gets every storage permission not granted yet; permissionsNeeded gets a
        // label for each of those that addPermission reports without a rationale.
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();

        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("läsa extern lagring");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("skriva till extern lagring");

        // When nothing is missing, the method returns without any request.
        if (permissionsList.size() > 0) {
            // If any missing permission had no rationale, a dialog is shown first and the system
            // request runs when its button is tapped. For example, read granted and write missing
            // without a rationale gives [WRITE] and one label, so the dialog appears.
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = "Android Letto behöver rättigheter för att " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showPermissionRequest(getString(R.string.request_app_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, permissionsList.toArray(new String[permissionsList.size()]),
                                REQUIRED_APP_PERMISSIONS);
                    }
                });
                return;
           }else {
                // All missing permissions had a rationale, so the system request is made at once.
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                        REQUIRED_APP_PERMISSIONS);
                return;
            }
        }
    }

    /**
     * Shows a message with a single neutral button whose listener runs when it is tapped.
     */
    private void showPermissionRequest(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setNeutralButton(R.string.ok, onClickListener);
        dialogBuilder.show();
    }

    private boolean allNeededPermissions(){

        // True only when both read and write storage permissions are granted.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED){
            return true;
        }

        return false;
    }

    private boolean addPermission(List<String> permissionsList, String permission) {
        // Returns true when the permission is granted or when the platform says a rationale should
        // be shown. It returns false only for a permission that is missing and has no rationale,
        // which is the case before the first request or after the user chose not to be asked
        // again.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // check for first time
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only REQUIRED_APP_PERMISSIONS is handled; other codes go to the superclass.
        switch (requestCode) {
            case REQUIRED_APP_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with both permissions
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Both permissions start as granted and the reported results overwrite them, so a
                // permission missing from the result counts as granted. An empty result therefore
                // also leads to launchEBook.
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for all permissions
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    launchEBook();

                } else {
                    // Permission Denied
                    showPermissionRequest(getApplication().getString(R.string.request_app_permission_denied), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Granting both permissions reopens the current book through
                            // launchEBook. On denial, closing the dialog also closes the progress
                            // dialog.
                            dismissProgressDialog();
                        }
                    });
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
