/*
 * Opens the local SQLite database through ORMLite and owns its three tables: books, audio sessions
 * and bookmarks. DAOs are created lazily on first request and cached in fields, and close() clears
 * the cache so a reopened helper builds fresh ones. Any change of DATABASE_VERSION makes onUpgrade
 * drop all three tables and run onCreate again, so every local row is lost on upgrade.
 */
package com.jalnolix.mondo.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalnolix.mondo.model.AudioSession;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.model.Bookmark;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * @class DatabaseHelper
 * <p/>
 * Helper class for DB related things, connections, all data access objects are located here
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private final static String DATABASE_NAME  = "mondo.db";
    /**
     * Changing this number triggers onUpgrade on existing installs, which wipes all stored books,
     * sessions and bookmarks.
     */
    private final static int DATABASE_VERSION  = 18;
    private static final String TAG = DatabaseHelper.class.getName();


    private Dao<Bookmark, String> bookmarksDao = null;
    private Dao<Book, String>     booksDao     = null;
    private Dao<AudioSession, String>   sessionDao   = null;
    private RuntimeExceptionDao<Book, String>   booksRuntimeDao   = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // All three creations share one try, so if Book fails the later tables are not attempted.
        // The if-not-exists form lets onUpgrade call this without errors from tables that still
        // exist.
        try {
            Log.i(TAG, "onCreate");
            TableUtils.createTableIfNotExists(connectionSource, Book.class);
            TableUtils.createTableIfNotExists(connectionSource, AudioSession.class);
            TableUtils.createTableIfNotExists(connectionSource, Bookmark.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
        }
        Log.i(TAG, "created new tables onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(TAG, "onUpgrade db from version " + oldVersion + " to version " + newVersion);
            // The true argument tells ORMLite to ignore errors such as a missing table, so a
            // partial schema can still be dropped.
            TableUtils.dropTable(connectionSource, Book.class, true);
            TableUtils.dropTable(connectionSource, AudioSession.class, true);
            TableUtils.dropTable(connectionSource, Bookmark.class, true);
            onCreate(db, connectionSource);
        } catch (Exception e) {
            Log.e(TAG, "Can't drop databases", e);
        }
        Log.i(TAG, "re-created tables onCreate, all data cleared");
    }

    /**
     * Lazily creates the DAO once and returns the same instance until close() resets it.
     */
    public Dao<Book, String> getBooksDao() throws SQLException {
        if (booksDao == null) {
            booksDao = getDao(Book.class);
        }
        return booksDao;
    }

    public Dao<AudioSession, String> getSessionDao() throws SQLException {
        if (sessionDao == null) {
            sessionDao = getDao(AudioSession.class);
        }
        return sessionDao;
    }

    public Dao<Bookmark, String> getBookmarksDao() throws SQLException {
        if (bookmarksDao == null) {
            bookmarksDao = getDao(Bookmark.class);
        }
        return bookmarksDao;
    }

    /**
     * A RuntimeExceptionDao wraps SQLExceptions in runtime exceptions, which is why this getter
     * declares no checked exception.
     */
    public RuntimeExceptionDao<Book, String> getBooksDataDao() {
        if (booksRuntimeDao == null) {
            booksRuntimeDao = getRuntimeExceptionDao(Book.class);
        }
        return booksRuntimeDao;
    }

    /**
     * Clearing the cached DAOs after closing keeps later getter calls from handing out DAOs bound
     * to the closed connection.
     */
    @Override
    public void close() {
        super.close();
        booksDao = null;
        sessionDao = null;
        bookmarksDao = null;
        booksRuntimeDao = null;
    }
}
