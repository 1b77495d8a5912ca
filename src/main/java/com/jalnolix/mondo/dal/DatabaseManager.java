/*
 * Keeps one process-wide DatabaseHelper obtained from OpenHelperManager. getHelper returns null
 * only when no helper is cached and the context is null; once a helper exists, the context
 * argument is ignored. releaseHelper closes it and clears the field, so the next getHelper call
 * builds a new one.
 */
package com.jalnolix.mondo.dal;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getName();
    static private DatabaseHelper databaseHelper = null;

    static public DatabaseHelper getHelper(Context context) {
        if (databaseHelper == null) {
            if (context == null) {
                Log.d(TAG, "context is null, skip this");
                return null;
            }
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Log.d(TAG, "created database helper");
        }

        return databaseHelper;
    }

    static public void releaseHelper() {
        if (databaseHelper != null) {
            databaseHelper.close();
            OpenHelperManager.releaseHelper();
            Log.d(TAG, "released database helper");
            databaseHelper = null;
        }
    }
}
