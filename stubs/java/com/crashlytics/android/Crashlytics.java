/*
 * Stand-in for the Crashlytics crash reporter, not the real library: it sends nothing and only
 * writes what it is given to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.i(tag, "(" + priority + ") " + msg);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
