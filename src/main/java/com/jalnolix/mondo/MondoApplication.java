/*
 * Performs process-wide setup: loads the native library when the class loads, keeps a static
 * instance, the display metrics and a one-thread executor, and configures the image loader in
 * onCreate. Native SDK work is sent through submitRMSDKOperation, so tasks run one after another
 * on that executor. initializeRMSDK creates the JNI wrapper there on first use and blocks until
 * that task ends. Analytics trackers are built lazily for each TrackerName, cached, and tagged
 * with the stored customer number.
 */
package com.jalnolix.mondo;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalnolix.mondo.utils.MondoPreferences;
import com.crashlytics.android.Crashlytics;
import com.peldevo.dlreader.PausableExecutor;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMSDK_JNI;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MondoApplication extends MultiDexApplication {

    private static final String PROPERTY_ID = "UA-00000000-0";
    /**
     * Filled in onCreate from resources and passed to the native SDK; public and static, so other
     * classes can read it.
     */
    public static DisplayMetrics metrics = null;
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static MondoApplication mInstance;
    private static PausableExecutor executor;
    /**
     * Unbounded queue, so tasks submitted while the single thread is busy wait in it and are not
     * rejected.
     */
    private static LinkedBlockingQueue<Runnable> queue;
    private final static String TAG = MondoApplication.class.getName();
    // START RMSDK JNI

    static {
        Log.d(TAG, "loading static library...");
        // Runs once, when the class is first loaded and before onCreate; if the library cannot be
        // found, loading fails with UnsatisfiedLinkError.
        System.loadLibrary("mondo-jni");
        Log.d(TAG, "load static library done");
    }

    public RMBook currentBook;
    public RMBook bookToInfoload;    //intermediary
    /**
     * Filled only by getTracker, whose synchronized modifier guards access to this map.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    /**
     * Static, so one SDK instance serves the whole process; non-null means initialised.
     */
    private static RMSDK_JNI m_jni;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;

        if (metrics == null) {
            metrics = getResources().getDisplayMetrics();
        }

        // Create an Executor that executes tasks one at a time to
        // ensure multiple toc/thumb loading threads don't step on each
        // others toes.
        //
        // We need some queue -- abuse LinkedBlockingQueue.
        if (queue == null) {
            queue = new LinkedBlockingQueue<Runnable>();
        }

        if (executor == null) {
            // One core thread and one maximum thread with zero keep-alive, so queued tasks run in
            // submission order on a single worker.
            executor = new PausableExecutor(1, 1, 0, TimeUnit.NANOSECONDS,
                    queue); // there can only be one.
        }

        initImageLoader(getApplicationContext());
    }

    @Override
    public void onTerminate() {

        Log.d(TAG, "terminating application");

        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "application configuration changed");
        super.onConfigurationChanged(newConfig);
    }

    private boolean isRMSDKInitialized() {
        return m_jni != null;
    }

    public void initializeRMSDK() {

        // Fast-path check outside the executor. The check inside run repeats it because two
        // callers can both pass here before either task runs; the single thread then runs the
        // second task after the first has set m_jni.
        if (!isRMSDKInitialized()) {

            Runnable initialization = new Runnable() {
                @Override
                public void run() {

                    if (m_jni == null) {
                        RMSDK_JNI jni = new RMSDK_JNI(getApplicationContext(), metrics);

                        // Passes the app name, client version, client OS and the device's current
                        // language to the native SDK.
                        jni.initRMSDK(MondoApplication.this.getString(R.string.app_name),
                                MondoApplication.this.getString(R.string.clientVersion),
                                MondoApplication.this.getString(R.string.clientOS), Locale.getDefault().getLanguage());
                        // Kept only once initialised, so a failed start is tried again.
                        m_jni = jni;
                    }
                }
            };

            // Must not be called from the executor's own thread: get would then wait for a task
            // queued behind the current one.
            Future<?> initialized = submitRMSDKOperation(initialization);

            try {
                // Failures are logged and swallowed. If the constructor or initRMSDK threw, m_jni
                // stays null and the next call tries again. An interrupt is kept for the caller.
                initialized.get();
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

    }

    public static Future<?> submitRMSDKOperation(Runnable task) {
        // Tasks submitted after initializeRMSDK has returned run after initialisation, because the
        // executor has one thread; executor is null until onCreate has run.
        return executor.submit(task);
    }

    public static <T> Future<T> submitRMSDKOperation(Callable<T> task) {
        return executor.submit(task);
    }

    // END RMSDK JNI

    public static MondoApplication getInstance() {
        return mInstance;
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    public void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // 4 MB memory cache and 16 MB disk cache, with files named by an MD5 hash of the image
        // URI; LIFO loads the most recently requested images first, and the lowered priority keeps
        // loader threads behind the UI thread.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCacheSize(4 * 1024 * 1024)
                .diskCacheSize(16 * 1024 * 1024)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Synchronized, so two threads cannot each create a tracker for the same key.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            Tracker t;

            // The app tracker comes from its XML config, the global tracker from PROPERTY_ID, and
            // any other name, which is ECOMMERCE_TRACKER, from the e-commerce XML.
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(R.xml.app_tracker);
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                t = analytics.newTracker(PROPERTY_ID);
            else
                t = analytics.newTracker(R.xml.ecommerce_tracker);

            // The customer number is read only when a tracker is first created; a later login does
            // not update trackers already cached.
            setUserId(t);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Set the google analytics user id, using the users customer number.
     * If there is no customer number, the user id is left unset.
     *
     * @param t
     */
    private void setUserId(Tracker t) {
        // set user id, if logged in
        String customerNo = MondoPreferences.getInstance(
                getApplicationContext()).getCustomerNumber();
        // "&uid" is the Analytics user-id field; an empty or missing customer number leaves it
        // unset.
        if (customerNo != null && !customerNo.isEmpty())
            t.set("&uid", customerNo);
    }

}
