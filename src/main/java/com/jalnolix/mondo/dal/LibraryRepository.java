/*
 * Reads and writes books and their bookmarks in the local ORMLite database, using DAOs taken from
 * the shared DatabaseHelper. Every method catches SQLException, logs it and returns 0, false, null
 * or, for one query, an empty list instead. Lists are mostly ordered by last_action_time
 * descending, newest first. createOrUpdateFromBackend merges a book fetched remotely with the
 * stored copy, so download state, positions and other local-only fields survive a backend sync.
 */
package com.jalnolix.mondo.dal;

import android.content.Context;
import android.util.Log;

import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.model.Bookmark;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * @class LibraryRepository
 * <p/>
 * Repository for storing all Book-related data in the client
 */
public class LibraryRepository {
    private static final String TAG = LibraryRepository.class.getName();
    private DatabaseHelper db;
    Dao<Book, String> booksDao;
    Dao<Bookmark, String> bookmarksDao;
    private boolean isFirstRun;

    /**
     * Catching Exception here, not just SQLException, means a failed setup leaves the DAO fields
     * null instead of aborting construction. The getBook overloads check for that null.
     */
    public LibraryRepository(Context ctx) {
        try {
            db = DatabaseManager.getHelper(ctx);
            booksDao = db.getBooksDao();
            bookmarksDao = db.getBookmarksDao();
        } catch (Exception e) {
            Log.e(TAG, "could not init library repository", e);
        }

        // Read once at construction; createOrUpdateFromBackend uses it to decide whether newly
        // seen books get a fresh timestamp.
        isFirstRun = MondoPreferences.getInstance(ctx).isFirstRun();
    }

    /**
     * Stamps the current time as last action time before inserting, so a new book sorts first in
     * getAll. Returns the inserted row count, or 0 on failure.
     */
    public int create(Book book) {
        int result = 0;
        try {
            book.setLastActionTime(System.currentTimeMillis());
            result = booksDao.create(book);
        } catch (SQLException e) {
            Log.e(TAG, "could not create book", e);
        }

        return result;
    }

    public int update(Book book) {
        int result = 0;
        try {
            result = booksDao.update(book);
        } catch (SQLException e) {
            Log.e(TAG, "could not update book", e);
        }
        return result;
    }

    public Book getBookByProductId(String productId) {
        Book result = null;
        try {
            result = booksDao.queryForId(productId);
        } catch (SQLException e) {
            Log.e(TAG, "could not load book", e);
        }
        return result;
    }

    /**
     * Writes remoteBook, not the stored copy. If a local row exists, its local-only fields are
     * copied into remoteBook first. For example, a stored audio position of 5000 overwrites
     * whatever position the backend object held. Returns true after either branch writes, and
     * false only when the database throws.
     */
    public boolean createOrUpdateFromBackend(Book remoteBook) {
        try {
            Book localBook = booksDao.queryForId(remoteBook.getProductId());
            if (localBook != null) {
                Log.d(TAG, "book " + localBook.getTitle() + " exists, sync local-only values");

                //Keep the local-only values of the stored book in the book from backend
                remoteBook.setDownloadState(localBook.getDownloadState());
                Log.d(TAG, "downloadstatus set to " + remoteBook.getDownloadState());
                remoteBook.setBookFileFormat(localBook.getBookFileFormat());
                remoteBook.setAddedTime(localBook.getAddedTime());
                remoteBook.setStartedTime(localBook.getStartedTime());
                remoteBook.setAudioPos(localBook.getAudioPos());
                remoteBook.setReadPos(localBook.getReadPos());
                remoteBook.setLastPosSyncTime(localBook.getLastPosSyncTime());
                remoteBook.setDownloadId(localBook.getDownloadId());
                remoteBook.setDownloadProgress(localBook.getDownloadProgress());
                remoteBook.setTotLength(localBook.getTotLength());
                remoteBook.setPageLocation(localBook.getPageLocation());
                remoteBook.setLastActionTime(localBook.getLastActionTime());
                remoteBook.setIsDrm(localBook.getIsDrm());

                // The local row was found just above, so this is expected to update; a create here
                // is only logged as a warning.
                Dao.CreateOrUpdateStatus st = booksDao.createOrUpdate(remoteBook);

                if (st.isCreated()) {
                    Log.w(TAG, "book was created but should already exist?");
                } else {
                    Log.d(TAG, "book was updated");
                }

            } else {
                // On first run new books keep whatever last action time remoteBook already
                // carries; otherwise they are stamped now and sort to the top.
                if (!isFirstRun) {
                    remoteBook.setLastActionTime(System.currentTimeMillis());
                }

                Dao.CreateOrUpdateStatus st = booksDao.createOrUpdate(remoteBook);

                if (st.isCreated()) {
                    Log.d(TAG, "book was created");
                } else {
                    Log.w(TAG, "book was updated but should already exist?");
                }
            }

            return true;

        } catch (SQLException e) {
            Log.e(TAG, "could not update book", e);
        }


        return false;
    }

    // create or update a book record
    public boolean createOrUpdate(Book book) {
        try {
            Dao.CreateOrUpdateStatus st = booksDao.createOrUpdate(book);
            if (st.isCreated()) {
                Log.d(TAG, "book was created on db " + db.getDatabaseName());
            } else {
                Log.d(TAG, "book was updated on db " + db.getDatabaseName());
            }

            return true;

        } catch (SQLException e) {
            Log.e(TAG, "could not update book", e);
        }

        return false;
    }

    public int delete(Book book) {
        int result = 0;
        try {
            result = booksDao.delete(book);
        } catch (SQLException e) {
            Log.e(TAG, "could not delete book", e);
        }
        return result;
    }

    public void deleteAllBooks() {
        try {
            Collection<Book> allBooks = getAll();
            booksDao.delete(allBooks);
            Log.d(TAG, "deleted all books");
        } catch (SQLException e) {
            Log.e(TAG, "could not delete book", e);
        }
    }

    /**
     * The bookmark is removed from the book's collection before the row delete, so a failing
     * delete still leaves it out of that collection. Returns the deleted row count or 0.
     */
    public int deleteBookmarkFromBook(Book book, Bookmark bookmark) {
        int result = 0;
        try {
            book.getBookmarks().remove(bookmark);
            result = bookmarksDao.delete(bookmark);
        } catch (SQLException e) {
            Log.e(TAG, "could not delete bookmark", e);
        }
        return result;
    }

    /**
     * Setting the back-reference before insert is what ties the stored bookmark row to this book.
     */
    public int createBookmarkForBook(Book book, Bookmark bookmark) {
        int result = 0;
        try {
            bookmark.setBook(book);
            result = bookmarksDao.create(bookmark);
        } catch (SQLException e) {
            Log.e(TAG, "could not create bookmark", e);
        }
        return result;
    }

    /**
     * false in orderBy means descending, so the most recently used book comes first; null is
     * returned on failure.
     */
    public List<Book> getAll() {
        List<Book> res = null;
        try {
            // order by is made here
            res = booksDao.queryBuilder().orderBy("last_action_time", false)
                    .query();
        } catch (SQLException e) {
            Log.e(TAG, "could not load all books", e);
        }

        return res;
    }

    public long getNumBooksAll() {
        long res = 0;
        try {
            // order by is made here
            res = booksDao.queryBuilder().orderBy("last_action_time", false)
                    .countOf();
        } catch (SQLException e) {
            Log.e(TAG, "could not load all books", e);
        }

        return res;
    }

    /**
     * Deletes the given books by id in one DAO call and returns how many rows went, or 0 on error.
     */
    public int deleteBooks(List<Book> books) {
        int ret = 0;
        try {
            ret = booksDao.delete(books);
        } catch (SQLException e) {
            Log.e(TAG, "could delete books", e);
        }
        return ret;
    }

    /**
     * Returns stored books whose product id is not in the given list, leaving sideloaded books out
     * regardless.
     */
    public List<Book> getBooksExceptIds(List<String> productIds) {
        List<Book> ret = null;
        try {
            // library status 3 marks sideloaded books
            ret = booksDao.queryBuilder().where().not().in("product_id", productIds).and().
                    ne("library_status", DomainConstants.LIBRARY_STATUS_Sideloaded).query();
        } catch (SQLException e) {
            Log.e(TAG, "could delete books", e);
        }
        return ret;
    }

    /**
     * Returns null when the DAO was never set up, when the id is unknown, or when the query fails.
     */
    public Book getBook(String productId) {
        if (booksDao != null) {
            try {
                return booksDao.queryForId(productId);
            } catch (SQLException e) {
                Log.e(TAG, "could not find book with id: " + productId, e);
            }
        }

        return null;
    }

    /**
     * Finds the first book whose download id matches; null if none matches or the lookup fails.
     */
    public Book getBook(Long downloadId) {
        if (booksDao != null) {
            try {
                return booksDao.queryBuilder().where().eq("download_id", downloadId).queryForFirst();
            } catch (SQLException e) {
                Log.e(TAG, "could not find book with download id: " + downloadId, e);
            }
        }

        return null;
    }

    /**
     * Filters by the physical_format column, newest action first.
     */
    public List<Book> getBooksByType(int type) {
        List<Book> ret = null;
        try {
            ret = booksDao.queryBuilder().orderBy("last_action_time", false).where().
                    eq("physical_format", type).query();
        } catch (SQLException e) {
            Log.e(TAG, "could not find book with download id: " + type, e);
        }
        return ret;
    }

    /**
     * Unlike the other list queries, this one returns an empty list rather than null when the
     * database throws.
     */
    public List<Book> getBooksByDownLoadStatus(int status) {
        List<Book> ret = null;
        try {
            ret = booksDao.queryBuilder().orderBy("last_action_time", false).where().
                    eq("download_state", status).query();
        } catch (SQLException e) {
            Log.e(TAG, "could not find book with download_status: " + status, e);
            ret = Collections.emptyList();
        }
        return ret;
    }

    /**
     * Counts the books whose library status differs from the given value.
     */
    public long getNumBooksExcludeByStatus(int statusToNotInclude) {
        long ret = 0;
        try {
            ret = booksDao.queryBuilder().orderBy("last_action_time", false).where().
                    not().eq("library_status", statusToNotInclude).countOf();
        } catch (SQLException e) {
            Log.e(TAG, "could not find any book with status: " + statusToNotInclude, e);
        }

        return ret;
    }

    /**
     * Newest first, limited to books with the sideloaded library status; null on failure.
     */
    public List<Book> getSideloadedBooks() {
        List<Book> res = null;
        try {
            // order by is made here
            res = booksDao.queryBuilder().orderBy("last_action_time", false).where().
                    eq("library_status", DomainConstants.LIBRARY_STATUS_Sideloaded).query();
        } catch (SQLException e) {
            Log.e(TAG, "could not load sideloaded books", e);
        }

        return res;
    }

    /**
     * Counts the books of one physical format, returning 0 on error.
     */
    public long getNumBooksByType(int type) {
        long ret = 0;
        try {
            ret = booksDao.queryBuilder().orderBy("last_action_time", false).where().
                    eq("physical_format", type).countOf();
        } catch (SQLException e) {
            Log.e(TAG, "could not find book with download id: " + type, e);
        }
        return ret;
    }

    /**
     * Exact title match; if several books share the title, only the first row the query returns is
     * given back.
     */
    public Book getBookByTitle(String title) {
        Book res = null;
        try {
            res = booksDao.queryBuilder().where().eq("title", title).queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "could not find book with title: " + title, e);
        }

        return res;
    }
}
