/*
 * Serves an e-reader's books, bookmarks and vendor IDs from one SQLite database through Android's
 * ContentProvider interface. Each request URI is matched to a table and to either a whole table or
 * one row by id. A row-id URI adds an "_id=" restriction, which is combined with the caller's
 * selection. Query, insert, update and delete each dispatch on that match. The shared helper,
 * built in onCreate, opens the database lazily and creates or migrates its schema. Writes notify
 * the ContentResolver so that cursors returned by query can refresh. Triggers make bookmarks
 * follow the book rows they point to.
 */
package com.peldevo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * A ContentProvider that accepts Book, VendorId, and Bookmark requests. This
 * Content provider stores data in a SQLite db.
 */
public class DLReaderDataProvider extends ContentProvider {
	
	/**
	 * Log tag used by the upgrade warning in DatabaseHelper.onUpgrade.
	 */
	private static final String TAG = "DLReaderDataProvider";

	/**
	 * /!\ NEVER CHANGE THE DATABASE VERSION UNLESS YOU KNOW WHAT YOU'RE DOING /!\
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * Android keeps this file in the app's private databases directory, and SQLiteOpenHelper
	 * compares its stored version with DATABASE_VERSION on first open.
	 */
	private static final String DATABASE_NAME = "dlreader.db";

	/**
	 * The table names also serve as URI path segments in the static block, so renaming a table
	 * also changes the URIs the provider accepts.
	 */
	private static final String BOOKS_TABLE_NAME = "books";
	private static final String BOOKMARKS_TABLE_NAME = "bookmarks";
	private static final String VENDOR_IDS_TABLE_NAME = "vendorIDs";

	/**
	 * file_name is UNIQUE, so a second row with an existing file name fails the constraint.
	 * Several NOT NULL columns have no default, so every insert must supply dc_title, dc_format,
	 * date_last_read, password_required, has_drm, has_errors, cloud_status, cloud_has_media and
	 * cloud_download_status.
	 */
	private static final String CREATE_BOOKS_TABLE = "CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,dc_title TEXT NOT NULL,dc_creator TEXT,dc_publisher TEXT,dc_format TEXT NOT NULL,dc_language TEXT,dc_description TEXT,dc_identifier TEXT,file_name TEXT,thumbnail_url TEXT,date_last_read INTEGER NOT NULL,location_last_read TEXT,password_required INTEGER NOT NULL,fulfillment_status INTEGER,distributor_id TEXT,resource_id TEXT,has_drm INTEGER NOT NULL,has_errors INTEGER NOT NULL,fulfillment_error TEXT,zoom_level FLOAT,pan_x INTEGER,pan_y INTEGER,reflow_enabled INTEGER,cloud_status INTEGER NOT NULL,cloud_uuid TEXT,cloud_user_id TEXT,cloud_date_last_modified INTEGER,cloud_url TEXT,cloud_thumbnail_url TEXT,cloud_media_url TEXT,cloud_has_media INTEGER NOT NULL,cloud_download_status INTEGER NOT NULL,cloud_download_error TEXT, UNIQUE(file_name));";
	/**
	 * No foreign key is declared on book_id; the three triggers below enforce the link to books
	 * instead. page_number is FLOAT, so positions between pages can be stored.
	 */
	private static final String CREATE_BOOKMARKS_TABLE = "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT,bookmark_type TEXT NOT NULL,book_id INTEGER NOT NULL,start_location TEXT NOT NULL,end_location TEXT,color TEXT,title TEXT,date_last_modified INTEGER NOT NULL,page_number FLOAT NOT NULL,note TEXT);";
	/**
	 * Aborts an insert whose book_id names no row in books. The NULL branch never matters in
	 * practice, because book_id is NOT NULL anyway.
	 */
	private static final String BOOKMARKS_INSERT_TRIGGER = "CREATE TRIGGER fki_bookmarks_book_id BEFORE INSERT ON bookmarks FOR EACH ROW BEGIN SELECT CASE WHEN (NEW.book_id IS NOT NULL) AND ((SELECT _id FROM books WHERE _id = NEW.book_id) IS NULL) THEN RAISE(ABORT, 'Insert on table bookmarks violates foreign key constraint book_id') END; END;";
	/**
	 * Runs on every bookmark update, even one that leaves book_id alone, so updating a bookmark
	 * whose book no longer exists would abort.
	 */
	private static final String BOOKMARKS_UPDATE_TRIGGER = "CREATE TRIGGER fku_bookmarks_book_id BEFORE UPDATE ON bookmarks FOR EACH ROW BEGIN SELECT CASE WHEN ((SELECT _id FROM books WHERE _id = NEW.book_id) IS NULL) THEN RAISE(ABORT, 'Update on table bookmarks violates foreign key constraint book_id') END; END;";
	/**
	 * Although its name refers to bookmarks, this trigger is attached to books; deleting book 7
	 * first deletes every bookmark with book_id 7.
	 */
	private static final String BOOKMARKS_DELETE_TRIGGER = "CREATE TRIGGER fkd_bookmarks_book_id BEFORE DELETE ON books FOR EACH ROW BEGIN DELETE FROM bookmarks WHERE book_id = OLD._id;END;";
	/**
	 * method and display_name are NOT NULL, which matches the presence checks in insertVendorIDs
	 * and the non-null checks in updateVendorIDs.
	 */
	private static final String CREATE_VENDOR_IDS_TABLE = "CREATE TABLE vendorIDs (_id INTEGER PRIMARY KEY AUTOINCREMENT,method TEXT NOT NULL,display_name TEXT NOT NULL,node_ID TEXT,type TEXT);";

	/**
	 * SQLiteQueryBuilder turns the caller's requested column names into SQL columns through these
	 * maps, and a null projection selects every mapped column.
	 */
	private static HashMap<String, String> sBooksProjectionMap;
	private static HashMap<String, String> sBookmarksProjectionMap;
	private static HashMap<String, String> sVendorIDsProjectionMap;

	/**
	 * Odd codes mean a whole table and even codes mean one row addressed by its numeric id.
	 */
	private static final int BOOKS = 1;
	private static final int BOOK_ID = 2;
	private static final int BOOKMARKS = 3;
	private static final int BOOKMARK_ID = 4;
	private static final int VENDORIDS = 5;
	private static final int VENDORIDS_ID = 6;

	/**
	 * Filled in the static block at class load, before any request can reach match().
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * A null cursor factory gives the default cursors, and the file is not opened until the
		 * first getReadableDatabase or getWritableDatabase call.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet, so later schema changes must also
		 * appear in onUpgrade.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			/**
			 * Please note: the _id column is the primary key for the table that can be used to uniquely
			 * identify a book or a bookmark.
			 */
			db.execSQL(CREATE_BOOKS_TABLE);

			// Both tables must exist before the triggers, because the delete trigger is attached
			// to books and the other two are attached to bookmarks.
			db.execSQL(CREATE_BOOKMARKS_TABLE);

			db.execSQL(BOOKMARKS_INSERT_TRIGGER);
			db.execSQL(BOOKMARKS_UPDATE_TRIGGER);
			db.execSQL(BOOKMARKS_DELETE_TRIGGER);

			// vendorIDs has no link to the other tables, so its position in this order does not
			// matter.
			db.execSQL(CREATE_VENDOR_IDS_TABLE);
		}

		/**
		 * Migrates a database stored at oldVersion to the current schema, and afterwards the whole
		 * schema may still be rebuilt by the drop block below.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

			// Each step increments oldVersion so that the next if fires too. Starting at 5, for
			// example, steps 5→6, 6→7 and 7→8 run in sequence, leaving oldVersion at 8.
			if (oldVersion == 1) {
				upgradeOneToTwo(db);
				oldVersion += 1;
			}

			if (oldVersion == 2) {
				upgradeTwoToThree(db);
				oldVersion += 1;
			}

			if (oldVersion == 3) {
				upgradeThreeToFour(db);
				oldVersion += 1;
			}

			if (oldVersion == 4) {
				upgradeFourToFive(db);
				oldVersion += 1;
			}
			
			if (oldVersion == 5) {
				upgradeFiveToSix(db);
				oldVersion += 1;
			}
			
			if (oldVersion == 6) {
				upgradeSixToSeven(db);
				oldVersion += 1;
			}
			
			if (oldVersion == 7) {
				upgradeSevenToEight(db);
				oldVersion += 1;
			}

			// Whenever the chain does not end at DATABASE_VERSION, the tables are dropped and
			// created anew. With DATABASE_VERSION 10, that happens for every start version.
			if (oldVersion != DATABASE_VERSION) {
				// IF EXISTS keeps the drops from failing when a table was never created at the
				// stored version, such as vendorIDs before step 6→7.
				db.execSQL("DROP TABLE IF EXISTS " + BOOKMARKS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + BOOKS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + VENDOR_IDS_TABLE_NAME);
				// Dropping a table in SQLite also removes the triggers attached to it, so onCreate
				// can recreate all three triggers without an "already exists" error.
				onCreate(db);
			}
		}

		/**
		 * Existing rows take the column defaults: zoom_level 1.0, with pan_x and pan_y both 0.
		 */
		private void upgradeOneToTwo(SQLiteDatabase db) {
			/**
			 * Adds the zoom and pan columns with default values.
			 */
			db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + " ADD COLUMN zoom_level FLOAT DEFAULT 1.0;");
			db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + " ADD COLUMN pan_x INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + " ADD COLUMN pan_y INTEGER DEFAULT 0;");
		}

		/**
		 * Rows that already exist get reflow_enabled 0 from the default.
		 */
		private void upgradeTwoToThree(SQLiteDatabase db) {
			/**
			 * In this upgrade we add the reflow_enabled column.
			 */
			db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + " ADD COLUMN reflow_enabled INTEGER DEFAULT 0;");
		}

		/**
		 * Creates the bookmarks table from the current CREATE_BOOKMARKS_TABLE, which already
		 * includes the note column; that is why the next step checks for note before adding it.
		 */
		private void upgradeThreeToFour(SQLiteDatabase db) {
			/**
			 * In this upgrade we add the bookmarks table and its foreign key triggers.
			 */
			db.execSQL(CREATE_BOOKMARKS_TABLE);

			db.execSQL(BOOKMARKS_INSERT_TRIGGER);
			db.execSQL(BOOKMARKS_UPDATE_TRIGGER);
			db.execSQL(BOOKMARKS_DELETE_TRIGGER);
		}
		
		private void upgradeFourToFive(SQLiteDatabase db) {
			/**
			 * In this upgrade we move the title field of 'bookmark' items into the new
			 * note field.
			 */
			
			// Query a single row to find out whether the note column already exists.
			String sanityQuery = String.format("SELECT * FROM %s LIMIT 0,1", BOOKMARKS_TABLE_NAME);
			// LIMIT 0,1 fetches at most one row, but the cursor's column names come from the table
			// definition, so the check also works on an empty table.
			Cursor cursor = db.rawQuery(sanityQuery, null);
			// getColumnIndex returns -1 when no column has that name; without this check, ALTER
			// TABLE would fail with a duplicate-column error on a table created in step 3→4.
			if (cursor.getColumnIndex("note") == -1) {
				// The note column is missing, so add it.
				db.execSQL("ALTER TABLE " + BOOKMARKS_TABLE_NAME + " ADD COLUMN note TEXT;");
			}
			// The cursor is closed before the UPDATE runs, so it does not stay open for the rest
			// of the upgrade.
			cursor.close();
			// Move the title into the note for plain bookmarks.
			String mergeTextToNote =
					String.format("UPDATE %s" +
						" SET %s=%s, %s=NULL" +
						" WHERE %s='%s'",
						BOOKMARKS_TABLE_NAME,
						"note",
						"title",
						"title",
						"bookmark_type",
						"bookmark");
			// Runs "UPDATE bookmarks SET note=title, title=NULL WHERE bookmark_type='bookmark'".
			// SQL assignments read the old row values, so a bookmark titled "Ch 2" ends up with
			// note "Ch 2" and a NULL title, while highlights keep their titles.
			db.execSQL(mergeTextToNote);
		}
		
		/**
		 * Even with no statements, the call keeps the chain moving, so a version-5 database
		 * continues to step 6→7.
		 */
		private void upgradeFiveToSix(SQLiteDatabase db) {
			// No schema changes in this step.
		}
		
		private void upgradeSixToSeven(SQLiteDatabase db) {
			/*
			 * Make a new VendorIDs table and the fulfillment_status column in the books table
			 */
			db.execSQL(CREATE_VENDOR_IDS_TABLE);
			// SQLite only allows adding a NOT NULL column when a default is given, so every
			// existing row starts at 0.
			db.execSQL("ALTER TABLE books ADD COLUMN fulfillment_status INTEGER NOT NULL DEFAULT 0");
			// Copies the value of the older needs_fulfillment column into the new column before
			// the table is rebuilt.
			db.execSQL("UPDATE books SET fulfillment_status = needs_fulfillment");
			/*
			 * Rebuild the books table from a renamed copy of the old one.
			 */
			db.execSQL("ALTER TABLE books RENAME TO books_temp;");
			db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,dc_title TEXT NOT NULL,dc_creator TEXT,dc_publisher TEXT,dc_format TEXT NOT NULL,dc_language TEXT,dc_description TEXT,dc_identifier TEXT,file_name TEXT NOT NULL,thumbnail_url TEXT,date_last_read INTEGER NOT NULL,location_last_read TEXT,password_required INTEGER NOT NULL,fulfillment_status INTEGER NOT NULL,has_drm INTEGER NOT NULL,has_errors INTEGER NOT NULL,fulfillment_error TEXT,zoom_level FLOAT,pan_x INTEGER,pan_y INTEGER,reflow_enabled INTEGER, UNIQUE(file_name));");
			// Copying _id along with the other columns keeps every row id the same, so the book_id
			// values in bookmarks still point at the same books.
			String copyOldToNew = String.format("INSERT INTO %s (%s) SELECT %s FROM %s;",
					BOOKS_TABLE_NAME,
					"_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled",
					"_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled",
					"books_temp" /* FROM */);
			db.execSQL(copyOldToNew);
			
			db.execSQL("DROP TABLE books_temp;");
		}
		
		/**
		 * Uses the same rebuild pattern, but adds the required cloud columns to the renamed copy
		 * first so that the copy can fill the new NOT NULL columns.
		 */
		private void upgradeSevenToEight(SQLiteDatabase db) {
			/**
			 * Bring in the cloud status columns.
			 */
			db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + " RENAME TO " + BOOKS_TABLE_NAME + "_temp;");
			// The 0 defaults give every existing book a value for these columns, which the new
			// table declares NOT NULL without a default.
			db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + "_temp ADD COLUMN cloud_status INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + "_temp ADD COLUMN cloud_has_media INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + "_temp ADD COLUMN cloud_download_status INTEGER NOT NULL DEFAULT 0");
			db.execSQL(CREATE_BOOKS_TABLE);

			// Columns that are not listed, such as distributor_id, resource_id and cloud_uuid,
			// come out NULL in the rebuilt rows.
			String copyOldToNew = String.format("INSERT INTO %s (%s) SELECT %s FROM %s;",
					BOOKS_TABLE_NAME,
					"_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled, cloud_status, cloud_has_media, cloud_download_status",
					"_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled, cloud_status, cloud_has_media, cloud_download_status",
					BOOKS_TABLE_NAME + "_temp" /* FROM */);
			db.execSQL(copyOldToNew);

			db.execSQL("DROP TABLE "+BOOKS_TABLE_NAME+"_temp;");
		}		
	}

	/**
	 * Only builds the helper, which cannot fail; the database itself is opened or migrated on the
	 * first data request.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Sets the table, the projection map, an optional row restriction and a default sort order for
	 * the matched URI, runs the query on a readable database, and attaches the request URI so that
	 * later notifyChange calls reach the cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		switch (sUriMatcher.match(uri)) {
		case BOOKS:
			qb.setTables(BOOKS_TABLE_NAME);
			qb.setProjectionMap(sBooksProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				// With no sort order given, the most recently read books come first.
				orderBy = "date_last_read DESC";
			} else {
				orderBy = sortOrder;
			}
			break;

		case BOOK_ID:
			qb.setTables(BOOKS_TABLE_NAME);
			qb.setProjectionMap(sBooksProjectionMap);
			// The "/#" pattern only matches numeric segments, so segment 1 is a plain number. For
			// .../books/42 the restriction is _id=42, and the builder ANDs it with the caller's
			// selection.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "date_last_read DESC";
			} else {
				orderBy = sortOrder;
			}
			break;

		case BOOKMARKS:
			qb.setTables(BOOKMARKS_TABLE_NAME);
			qb.setProjectionMap(sBookmarksProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				// With no sort order given, bookmarks are grouped by book and then ordered by page
				// position.
				orderBy = "book_id ASC, page_number ASC";
			} else {
				orderBy = sortOrder;
			}
			break;

		case BOOKMARK_ID:
			qb.setTables(BOOKMARKS_TABLE_NAME);
			qb.setProjectionMap(sBookmarksProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "book_id ASC, page_number ASC";
			} else {
				orderBy = sortOrder;
			}
			break;

		case VENDORIDS:
			qb.setTables(VENDOR_IDS_TABLE_NAME);
			qb.setProjectionMap(sVendorIDsProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				// NOCASE ignores ASCII letter case, so "apple" and "Apple" sort next to each
				// other.
				orderBy = "display_name COLLATE NOCASE ASC";
			} else {
				orderBy = sortOrder;
			}
			break;

		case VENDORIDS_ID:
			qb.setTables(VENDOR_IDS_TABLE_NAME);
			qb.setProjectionMap(sVendorIDsProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "display_name COLLATE NOCASE ASC";
			} else {
				orderBy = sortOrder;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Opening the database here can run the helper's onCreate or onUpgrade the first time it
		// happens.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Cursors registered here are refreshed by the notifyChange calls in insert, update and
		// delete.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Whole-table URIs map to the "dir" MIME type and row-id URIs to the "item" type.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case BOOKS:
			return "vnd.android.cursor.dir/vnd.peldevo.book";

		case BOOK_ID:
			return "vnd.android.cursor.item/vnd.peldevo.book";

		case BOOKMARKS:
			return "vnd.android.cursor.dir/vnd.peldevo.bookmark";

		case BOOKMARK_ID:
			return "vnd.android.cursor.item/vnd.peldevo.bookmark";

		case VENDORIDS:
			return "vnd.android.cursor.dir/vnd.peldevo.vendorID";

		case VENDORIDS_ID:
			return "vnd.android.cursor.item/vnd.peldevo.vendorID";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only whole-table URIs are accepted, so a row-id URI falls through to the default case and
	 * throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Validate the requested values
		if (initialValues == null) {
			throw new IllegalArgumentException("Null initial values");
		}

		ContentValues values;
		// The helpers write into this copy, for example by adding date_last_modified, and the
		// caller's ContentValues stays unchanged.
		values = new ContentValues(initialValues);

		switch (sUriMatcher.match(uri)) {
		case BOOKS:
			return insertBooks(uri, values);

		case BOOKMARKS:
			return insertBookmarks(uri, values);

		case VENDORIDS:
			return insertVendorIDs(uri, values);

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private Uri insertBooks(Uri uri, ContentValues values) {
		// Inserting books is not supported; nothing is written.
		return null;
	}

	/**
	 * date_last_modified is filled in before validation because validateBookmark requires it; a
	 * call without that key is stamped with the current epoch milliseconds.
	 */
	private Uri insertBookmarks(Uri uri, ContentValues values) {
		Long now = Long.valueOf(System.currentTimeMillis());
		// Make sure that the date & time fields are filled in
		if (values.containsKey("date_last_modified") == false) {
			values.put("date_last_modified", now);
		}

		validateBookmarkType(values);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// SQLiteDatabase.insert returns -1 when the insert fails, including when the foreign-key
		// trigger aborts, so that case ends in the SQLException below.
		long rowId = db.insert(BOOKMARKS_TABLE_NAME, null, values);

		if (rowId > 0) {

			// The returned URI is built from DLReaderDataCommon.Bookmarks.CONTENT_URI and the new
			// row id, not from the request URI.
			Uri bookmarkUri = ContentUris.withAppendedId(
					DLReaderDataCommon.Bookmarks.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(bookmarkUri, null);
			return bookmarkUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Only the presence of the keys is checked. A key present with a null value passes here, but
	 * the NOT NULL columns then make insert return -1, which leads to the exception below.
	 */
	private Uri insertVendorIDs(Uri uri, ContentValues values) {
		if (values.containsKey("display_name") == false) {
			throw new IllegalArgumentException("Vendor ID does not have a display name!");
		}

		if (values.containsKey("method") == false) {
			throw new IllegalArgumentException("Vendor ID does not have a method!");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long rowId = db.insert(VENDOR_IDS_TABLE_NAME, null, values);

		if (rowId > 0) {

			Uri vendorIdUri = ContentUris.withAppendedId(
					DLReaderDataCommon.VendorIDs.CONTENT_URI, rowId);

			getContext().getContentResolver().notifyChange(vendorIdUri, null);

			return vendorIdUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Row-id URIs prepend "_id=N" and wrap the caller's clause in parentheses, so "a=1 OR b=2" on
	 * .../bookmarks/5 becomes "_id=5 AND (a=1 OR b=2)" and cannot match other rows.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case BOOKS:
			// A null where clause deletes every row, and through the trigger every bookmark as
			// well.
			count = db.delete(BOOKS_TABLE_NAME, where, whereArgs);
			break;

		case BOOK_ID:
			String bookId = uri.getPathSegments().get(1);
			count = db.delete(BOOKS_TABLE_NAME, "_id=" + bookId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;

		case BOOKMARKS:
			count = db.delete(BOOKMARKS_TABLE_NAME, where, whereArgs);
			break;

		case BOOKMARK_ID:
			String bookmarkId = uri.getPathSegments().get(1);
			count = db
					.delete(BOOKMARKS_TABLE_NAME, "_id="
							+ bookmarkId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
			break;

		case VENDORIDS:
			count = db.delete(VENDOR_IDS_TABLE_NAME, where, whereArgs);
			break;

		case VENDORIDS_ID:
			String vendorIdId = uri.getPathSegments().get(1);
			count = db.delete(VENDOR_IDS_TABLE_NAME, "_id="
					+ vendorIdId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The notification goes out for the request URI even when no rows were removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Updates the books, bookmarks or vendor IDs referenced by the uri and notifies
	 * observers of the change.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
			throws IllegalArgumentException {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		// The match is done once here and passed on, so the helpers branch on the same code
		// instead of matching again.
		int uriType = sUriMatcher.match(uri);

		switch (uriType) {
		case BOOK_ID:
		case BOOKS:
			count  = updateBooks(uri, values, where, whereArgs, db, uriType);
			break;

		case BOOKMARKS:
		case BOOKMARK_ID:
			count = updateBookmarks(uri, values, where, whereArgs, db, uriType);
			break;

		case VENDORIDS:
		case VENDORIDS_ID:
			count = updateVendorIDs(uri, values, where, whereArgs, db, uriType);
			break;

		default:
			throw new IllegalArgumentException("Unexpected URI: " + uri);
		}


		// As in delete, observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	private int updateBooks(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException{
		// Updating books is not supported; no rows are changed.
		return 0;
	}
	
	/**
	 * A null where clause on the whole-table URI updates every bookmark. The update trigger checks
	 * book_id on each changed row, and an abort comes back as an exception from db.update.
	 */
	private int updateBookmarks(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
		int count;

		switch (uriType) {
		case BOOKMARKS:
			count = db.update(BOOKMARKS_TABLE_NAME, values, where, whereArgs);
			break;
		case BOOKMARK_ID:
			// The "/#" pattern guarantees a numeric id, and any caller clause is added in
			// parentheses as in delete.
			String bookmarkId = uri.getPathSegments().get(1);

			count = db
					.update(BOOKMARKS_TABLE_NAME, values, "_id="
							+ bookmarkId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		return count;
	}
	
	/**
	 * Rejects only an explicit null for display_name or method. {"type": "x"} passes, while
	 * {"display_name": null} throws before any table is touched.
	 */
	private int updateVendorIDs(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
		int count;

		if (values.containsKey("display_name") == true) {
			if (values.getAsString("display_name") == null) {
				throw new IllegalArgumentException("Display name cannot be removed!");
			}
		}

		if (values.containsKey("method") == true) {
			if (values.getAsString("method") == null) {
				throw new IllegalArgumentException("Method cannot be removed!");
			}
		}

		switch (uriType) {
		case VENDORIDS:
			count = db.update(VENDOR_IDS_TABLE_NAME, values, where, whereArgs);
			break;
		case VENDORIDS_ID:
			String vendorIDId = uri.getPathSegments().get(1);
			count = db.update(VENDOR_IDS_TABLE_NAME, values, "_id=" + vendorIDId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		return count;
	}

	/**
	 * This method checks that the file specified by <code>theFile</code> exists and
	 * is a normal file.  If any errors are found an IllegalArgumentException will be thrown.
	 * 
	 * @param theFile - the file to validate
	 * 
	 * @throws IllegalArgumentException - if the file does not exist or cannot be 
	 * 									  accessed as a normal file.
	 */
	private static void validateFile(File theFile) throws IllegalArgumentException {
		// A missing path fails here first, and an existing directory fails the isFile check below
		// with a different message.
		if (theFile.exists() == false) {
			throw new IllegalArgumentException(
					"Book file does not exist: " + theFile.toString());
		}

		if (theFile.isFile() == false) {
			throw new IllegalArgumentException(
					"Book file is not a normal file: " + theFile.toString());
		}
	}

	/**
	 * This method checks that the file specified has a supported extension and, for
	 * ACSM files, that the format passed in is EPUB or PDF.
	 * 
	 * @param format - the mime type of the file (what format is the file)
	 * @param filename - the filename and extension of the file in question
	 * 
	 * @throws IllegalArgumentException - if the file specified is not a supported format
	 */
	private static void validateFileFormat(String format, String filename) throws IllegalArgumentException {
		// The extension check is case-insensitive, so "Book.EPUB" passes. For .epub and .pdf names
		// the format argument is not examined.
		Boolean extIsEPUB;
		Boolean extIsPDF;
		Boolean extIsACSM;

		// compare the extension case-insensitively
		extIsEPUB = filename.toLowerCase().endsWith(".epub");
		extIsPDF = filename.toLowerCase().endsWith(".pdf");
		extIsACSM = filename.toLowerCase().endsWith(".acsm");

		// the book must have one of the supported extensions     
		if (extIsEPUB != true && extIsPDF != true && extIsACSM != true) {
			throw new IllegalArgumentException("File type not supported for file: " + filename);
		}

		// with acsm files we can only verify that the fulfilled file format is supported
		if (extIsACSM == true
				&& (format.equals("application/epub+zip") != true)
				&& (format.equals("application/pdf") != true)) {
			throw new IllegalArgumentException("File format " + format
					+ " is not supported. The original file is " + filename);
		}
	}

	/**
	 * This method checks that the required values have been set for a bookmark. It
	 * throws an IllegalArgumentException if any of the required values have not been
	 * set.
	 * 
	 * @param bookmark - the bookmark to be validated.
	 * 
	 * @throws IllegalArgumentException - if any of the required fields for a bookmark
	 * 									  have not been set.
	 */
	private static void validateBookmark(ContentValues bookmark) {
		// getAsString turns numbers into text, so a numeric book_id 3 becomes "3" and passes; a
		// missing key gives null, which TextUtils.isEmpty treats as empty.
		if (TextUtils.isEmpty(bookmark.getAsString("book_id"))) {
			throw new IllegalArgumentException("Bookmark does not have a book_id!");
		}

		if (TextUtils.isEmpty(bookmark.getAsString("start_location"))) {
			throw new IllegalArgumentException("Bookmark does not have a start location!");
		}

		if (TextUtils.isEmpty(bookmark.getAsString("date_last_modified"))) {
			throw new IllegalArgumentException("Bookmark does not have a date last modified!");
		}

		// A page_number of 0.0 passes, because its string form "0.0" is not empty.
		if (TextUtils.isEmpty(bookmark.getAsString("page_number"))) {
			throw new IllegalArgumentException("Bookmark does not have a page number!");
		}
	}

	/**
	 * This method checks that the required values have been set for a highlight. It
	 * throws an IllegalArgumentException if any of the required values have not been
	 * set.
	 * 
	 * @param highlight - the highlight to be validated.
	 * 
	 * @throws IllegalArgumentException - if any of the required fields for a highlight
	 * 									  have not been set.
	 */
	private static void validateHighlight(ContentValues highlight) {
		// since a highlight is like a bookmark, but has more info we
		// are going to use bookmark validation here
		validateBookmark(highlight);

		// On top of the bookmark fields, a highlight must also have a non-empty end_location.
		if (TextUtils.isEmpty(highlight.getAsString("end_location"))) {
			throw new IllegalArgumentException("Highlight does not have a end location!");
		}
	}

	/**
	 * Chooses the validation by an exact, case-sensitive type string. A missing type yields null,
	 * which falls to the error branch with the message "Bookmark type 'null' is not supported!".
	 */
	private static void validateBookmarkType(ContentValues bookmark) {
		String bookmarkType = bookmark.getAsString("bookmark_type");

		// Calling equals on the literal keeps a null type from throwing a NullPointerException
		// here.
		if ("bookmark".equals(bookmarkType)) {
			DLReaderDataProvider.validateBookmark(bookmark);
		} else if ("highlight".equals(bookmarkType)) {
			DLReaderDataProvider.validateHighlight(bookmark);
		} else {
			throw new IllegalArgumentException("Bookmark type '" + bookmarkType
					+ "' is not supported!");
		}
	}

	/**
	 * Set once in onCreate and shared by every query and write, since the helper owns the only
	 * database connection path.
	 */
	private DatabaseHelper mOpenHelper;

	static {
		// match() returns NO_MATCH (-1) for any unregistered path, so every switch above ends in
		// its default case and throws.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.peldevo.provider.DLReaderDataProvider", BOOKS_TABLE_NAME, BOOKS);
		// "#" only matches a numeric segment, so a path such as books/abc matches nothing.
		sUriMatcher.addURI("com.peldevo.provider.DLReaderDataProvider", BOOKS_TABLE_NAME + "/#", BOOK_ID);
		sUriMatcher.addURI("com.peldevo.provider.DLReaderDataProvider", BOOKMARKS_TABLE_NAME, BOOKMARKS);
		sUriMatcher.addURI("com.peldevo.provider.DLReaderDataProvider", BOOKMARKS_TABLE_NAME
				+ "/#", BOOKMARK_ID);
		sUriMatcher.addURI("com.peldevo.provider.DLReaderDataProvider", VENDOR_IDS_TABLE_NAME, VENDORIDS);
		sUriMatcher.addURI("com.peldevo.provider.DLReaderDataProvider", VENDOR_IDS_TABLE_NAME
				+ "/#", VENDORIDS_ID);

		// Every map sends a column name to itself. A column added to a CREATE statement must also
		// be added to its map to be requested by name.
		sBooksProjectionMap = new HashMap<String, String>();
		sBooksProjectionMap.put("_id", "_id");
		sBooksProjectionMap.put("dc_title", "dc_title");
		sBooksProjectionMap.put("dc_creator", "dc_creator");
		sBooksProjectionMap.put("dc_publisher", "dc_publisher");
		sBooksProjectionMap.put("dc_format", "dc_format");
		sBooksProjectionMap.put("dc_language", "dc_language");
		sBooksProjectionMap.put("dc_description", "dc_description");
		sBooksProjectionMap.put("dc_identifier", "dc_identifier");
		sBooksProjectionMap.put("file_name", "file_name");
		sBooksProjectionMap.put("thumbnail_url", "thumbnail_url");
		sBooksProjectionMap.put("date_last_read", "date_last_read");
		sBooksProjectionMap.put("location_last_read", "location_last_read");
		sBooksProjectionMap.put("password_required", "password_required");
		sBooksProjectionMap.put("fulfillment_status", "fulfillment_status");
		sBooksProjectionMap.put("distributor_id", "distributor_id");
		sBooksProjectionMap.put("resource_id", "resource_id");
		sBooksProjectionMap.put("has_drm", "has_drm");
		sBooksProjectionMap.put("has_errors", "has_errors");
		sBooksProjectionMap.put("fulfillment_error", "fulfillment_error");
		sBooksProjectionMap.put("zoom_level", "zoom_level");
		sBooksProjectionMap.put("pan_x", "pan_x");
		sBooksProjectionMap.put("pan_y", "pan_y");
		sBooksProjectionMap.put("reflow_enabled", "reflow_enabled");
		sBooksProjectionMap.put("cloud_status", "cloud_status");
		sBooksProjectionMap.put("cloud_uuid", "cloud_uuid");
		sBooksProjectionMap.put("cloud_user_id", "cloud_user_id");
		sBooksProjectionMap.put("cloud_date_last_modified", "cloud_date_last_modified");
		sBooksProjectionMap.put("cloud_url", "cloud_url");
		sBooksProjectionMap.put("cloud_thumbnail_url", "cloud_thumbnail_url");
		sBooksProjectionMap.put("cloud_media_url", "cloud_media_url");
		sBooksProjectionMap.put("cloud_has_media", "cloud_has_media");
		sBooksProjectionMap.put("cloud_download_status", "cloud_download_status");
		sBooksProjectionMap.put("cloud_download_error", "cloud_download_error");

		sBookmarksProjectionMap = new HashMap<String, String>();
		sBookmarksProjectionMap.put("_id", "_id");
		sBookmarksProjectionMap.put("bookmark_type", "bookmark_type");
		sBookmarksProjectionMap.put("book_id", "book_id");
		sBookmarksProjectionMap.put("start_location", "start_location");
		sBookmarksProjectionMap.put("end_location", "end_location");
		sBookmarksProjectionMap.put("color", "color");
		sBookmarksProjectionMap.put("title", "title");
		sBookmarksProjectionMap.put("date_last_modified", "date_last_modified");
		sBookmarksProjectionMap.put("page_number", "page_number");
		sBookmarksProjectionMap.put("note", "note");

		sVendorIDsProjectionMap = new HashMap<String, String>();
		sVendorIDsProjectionMap.put("_id", "_id");
		sVendorIDsProjectionMap.put("method", "method");
		sVendorIDsProjectionMap.put("display_name", "display_name");
		sVendorIDsProjectionMap.put("node_ID", "node_ID");
		sVendorIDsProjectionMap.put("type", "type");
	}
}
