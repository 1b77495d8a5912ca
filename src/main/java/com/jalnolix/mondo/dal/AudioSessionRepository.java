/*
 * Stores listening sessions in the local ORMLite database, keyed by user name and book. The
 * constructor takes the session DAO from the shared DatabaseHelper that DatabaseManager hands out.
 * Every public method runs its own query and logs any SQLException instead of rethrowing it.
 * Callers therefore see failures only as 0, false or null results. A session counts as active
 * while its is_finished column is false, and finishActiveSessionForUser is what flips it and
 * records the end position.
 */
package com.jalnolix.mondo.dal;

import android.content.Context;
import android.util.Log;

import com.jalnolix.mondo.model.AudioSession;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * @class AudioSessionRepository
 *
 * Repository for storing all audiosession data of a given user that has run mondo.
 */
public class AudioSessionRepository {
    private static final String TAG = LibraryRepository.class.getName();
    private DatabaseHelper db;
    Dao<AudioSession, String> sessionDao;
    private boolean isFirstRun;

    public AudioSessionRepository(Context ctx) {

        try {
            db = DatabaseManager.getHelper(ctx);
            sessionDao = db.getSessionDao();
        } catch (SQLException e) {
            Log.e(TAG, "could not init audiosession repository", e);
        }

        isFirstRun = MondoPreferences.getInstance(ctx).isFirstRun();
    }

    /**
     * Returns the row count from ORMLite, or 0 when the insert throws.
     */
    public int create(AudioSession session) {
        int result = 0;
        try {
            result = sessionDao.create(session);
        } catch (SQLException e) {
            Log.e(TAG, "could not create audiosession", e);
        }

        return result;
    }

    /**
     * Writes every field of the session back by its id; 0 means nothing was updated or the update
     * failed.
     */
    public int update(AudioSession session) {
        int result = 0;
        try {
            result = sessionDao.update(session);
        } catch (SQLException e) {
            Log.e(TAG, "could not update audiosession", e);
        }

        return result;
    }

    public int delete(AudioSession session) {
        int result = 0;
        try {
            result = sessionDao.delete(session);
        } catch (SQLException e) {
            Log.e(TAG, "could not delete audiosession", e);
        }

        return result;
    }

    /**
     * Loads the user's sessions first and then removes them with a single collection delete on the
     * DAO.
     */
    public void deleteAllSessionsForUser(String userName) {
        try {
            Collection<AudioSession> allSessions = getAllForUser(userName);
            sessionDao.delete(allSessions);
            Log.d(TAG, "deleted all audiosessions");
        } catch (SQLException e) {
            Log.e(TAG, "could not delete audiosessions", e);
        }
    }

    /**
     * Same two-step load-then-delete as above, limited to sessions already marked finished, so
     * open sessions survive.
     */
    public void deleteAllFinishedSessionsForUser(String userName) {
        try {
            Collection<AudioSession> allSessions = getAllFinishedSessionsForUser(userName);
            sessionDao.delete(allSessions);
            Log.d(TAG, "deleted all finished audiosessions");
        } catch (SQLException e) {
            Log.e(TAG, "could not delete finished audiosessions", e);
        }
    }

    /**
     * The strings passed to eq must match the column names ORMLite maps on AudioSession, or the
     * query throws and null is returned.
     */
    public List<AudioSession> getAllForUser(String userName) {
        List<AudioSession> res = null;

        try {
            res = sessionDao.queryBuilder().where().eq("user_name", userName).query();
        } catch (SQLException e) {
            Log.e(TAG, "could not load all audiosessions", e);
        }

        return res;
    }

    public List<AudioSession> getAllFinishedSessionsForUser(String userName) {
        List<AudioSession> res = null;

        try {
            res = sessionDao.queryBuilder().where().eq("user_name", userName)
                    .and().eq("is_finished", true).query();
        } catch (SQLException e) {
            Log.e(TAG, "could not load all finished audiosessions", e);
        }

        return res;
    }

    /**
     * Closes only the first open session found for this user and book; any further open ones stay
     * unfinished. book must be non-null because its product id is read for the query. Returns
     * false both when no open session exists and when the database throws.
     */
    public boolean finishActiveSessionForUser(String userName, long endPos, Book book) {
        boolean result = true;

        try {
            List<AudioSession> openSessions = sessionDao.queryBuilder().where().eq("user_name", userName)
                    .and().eq("product_id", book.getProductId())
                    .and().eq("is_finished", false).query();

            if (openSessions != null && openSessions.size() != 0) {
                // Marking the session finished and storing the position happen in memory first;
                // the update call is what persists both.
                AudioSession session = openSessions.get(0);
                session.setFinished(true);
                session.setEndPosition(endPos);
                sessionDao.update(session);
            } else {
                Log.d(TAG, "no active audiosession for user");
                result = false;
            }

        } catch (SQLException e) {
            Log.e(TAG, "could not finish current active session", e);
            result = false;
        }

        return result;
    }

    /**
     * Returns every unfinished session of the user across all books, or null if the query fails.
     */
    public List<AudioSession> getActiveSessionForUser(String userName) {
        List<AudioSession> res = null;

        try {
            res = sessionDao.queryBuilder().where().eq("user_name", userName)
                    .and().eq("is_finished", false).query();
        } catch (SQLException e) {
            Log.e(TAG, "could not load all finished audiosessions", e);
        }

        return res;
    }
}
