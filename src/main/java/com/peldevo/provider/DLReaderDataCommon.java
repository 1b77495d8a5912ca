/*
 * Defines the contract for a content provider: the authority, a content URI and MIME types per
 * table, column names, default sort orders and the codes stored in some columns. Books, Bookmarks
 * and VendorIDs each build their URI from AUTHORITY plus a table path. CloudStatus adds two
 * lookups that turn a status code into where the book lives. Nothing here touches the database.
 */
package com.peldevo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class to store field names constants statically.
 */
public final class DLReaderDataCommon {	
	/**
	 * Content URIs built below resolve only if a provider is registered under this exact authority
	 * string.
	 */
	public static final String AUTHORITY = "com.peldevo.provider.DLReaderDataProvider";

	// This class cannot be instantiated
	private DLReaderDataCommon() {}
		
	public static final class Books implements BaseColumns
	{
		private Books(){}
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/books");
		 
		
		/**
		 * The dir type describes a set of rows and the item type a single row, following the
		 * Android cursor MIME convention.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.book";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.book";
		/**
		 * Most recently read books come first.
		 */
		public static final String DEFAULT_SORT_ORDER = "date_last_read DESC";
		
		public static final String LOCATION_LAST_READ = "location_last_read";
		public static final String DATE_LAST_READ = "date_last_read";
		public static final String HAS_DRM = "has_drm";
		public static final String PAN_X = "pan_x";
		public static final String PAN_Y = "pan_y";
		public static final String ZOOM_LEVEL = "zoom_level";
		public static final String PASSWORD_REQUIRED = "password_required";
		public static final String CLOUD_DATE_LAST_MODIFIED = "cloud_date_last_modified";
		public static final String HAS_ERRORS = "has_errors";
		public static final String DISTRIBUTOR_ID = "distributor_id";
		public static final String RESOURCE_ID = "resource_id";
		public static final String FILE_NAME = "file_name";
		public static final String FULFILLMENT_STATUS = "fulfillment_status";
		public static final String FULFILLMENT_ERROR = "fulfillment_error";
		
		public static final String DC_CREATOR = "dc_creator";
		public static final String DC_LANGUAGE = "dc_language";
		public static final String DC_TITLE = "dc_title";
		public static final String DC_IDENTIFIER = "dc_identifier";
		public static final String DC_PUBLISHER = "dc_publisher";
		public static final String DC_FORMAT = "dc_format";
		public static final String DC_DESCRIPTION = "dc_description";
		
		public static final String THUMBNAIL_URL = "thumbnail_url";
		public static final String REFLOW_ENABLED = "reflow_enabled";
		
		public static final String CLOUD_USER_ID = "cloud_user_id";
		public static final String CLOUD_UUID = "cloud_uuid";
		public static final String CLOUD_STATUS = "cloud_status";
		public static final String CLOUD_URL = "cloud_url";
		public static final String CLOUD_THUMBNAIL_URL = "cloud_thumbnail_url";
		public static final String CLOUD_MEDIA_URL = "cloud_media_url";
		public static final String CLOUD_HAS_MEDIA = "cloud_has_media";
		public static final String CLOUD_DOWNLOAD_STATUS = "cloud_download_status";
		public static final String CLOUD_DOWNLOAD_ERROR = "cloud_download_error";
		
		/**
		 * These are protected members of a final class, so the two names are visible only inside
		 * this package.
		 */
		protected static final String NEEDS_FULFILLMENT = "needs_fulfillment";
		protected static final String FILE_URL = "file_url";
	}
	
	public static final class Bookmarks implements BaseColumns
	{
		private Bookmarks() {}
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
		 
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.bookmark";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.bookmark";
		/**
		 * Groups bookmarks by book, then orders each book's entries by page.
		 */
		public static final String DEFAULT_SORT_ORDER = "book_id ASC, page_number ASC";

		
		public static final String BOOK_ID = "book_id";
		/**
		 * The constant's name differs from the column it names: CONTENT maps to the title column.
		 */
		public static final String CONTENT = "title";
		public static final String NOTE = "note";
		public static final String BOOKMARK_TYPE = "bookmark_type";
		public static final String START_LOCATION = "start_location";
		public static final String END_LOCATION = "end_location";
		public static final String DATE_LAST_MODIFIED = "date_last_modified";
		public static final String PAGE_NUMBER = "page_number";
		public static final String COLOR = "color";
	}
	
	public static final class REFLOW_DB_VALUE
	{
		public static final int ENABLED = 1;
		public static final int DISABLED = 0;
	}
	
	public static final class VendorIDs implements BaseColumns
	{
		private VendorIDs() {}
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/vendorIDs");
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.vendorID";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.vendorID";
		/**
		 * Sorts vendors by display name, ignoring letter case, so "abc" and "ABC" sort together.
		 */
		public static final String DEFAULT_SORT_ORDER = "display_name COLLATE NOCASE ASC";
		
		public static final String DISPLAY_NAME = "display_name";
		public static final String METHOD = "method";
		public static final String TYPE = "type";
		public static final String NODE_ID = "node_ID";
	}
	
	public static final class FulfillmentStatus
	{
		public static final int NOT_NEEDED = 0;
		public static final int NEEDED = 1;
		public static final int IN_PROGRESS = 2;
	}
	
	public static final class BookmarkType
	{
		public static final String HIGHLIGHT = "highlight";
		public static final String BOOKMARK = "bookmark";
	}
	
	public static final class CloudStatus
	{
		/**
		 * Check whether a cloud status means that the associated book is on the local device.
		 * 
		 * @param status	The cloud status to check
		 * @return			True if the status means the book is on the device, false otherwise
		 */
		public static boolean isOnDevice(int status)
		{
			boolean isOnDevice;
			
			// Worked case: DEVICE (0) and CLOUD_AND_DEVICE (2) give true, and CLOUD (1) gives
			// false.
			switch(status)
			{
				case DEVICE:
					isOnDevice = true;
					break;
				case CLOUD:
					isOnDevice = false;
					break;
				case CLOUD_AND_DEVICE:
					isOnDevice = true;
					break;
				// Any other code, such as 3 or -1, throws instead of returning false.
				default:
					throw new IllegalArgumentException("Status must be a CloudStatus value.");
			}
			
			return isOnDevice;
		}
		
		/**
		 * Checks whether a cloud status means that the associated book is in the cloud.
		 * 
		 * @param status	The cloud status to check
		 * @return			True if the status means the book is in the cloud, false otherwise.
		 */
		public static boolean isInCloud(int status)
		{
			boolean inCloud;
			
			// Mirrors isOnDevice except that CLOUD_AND_DEVICE is true in both: CLOUD (1) and
			// CLOUD_AND_DEVICE (2) give true, and DEVICE (0) gives false.
			switch(status)
			{
				case DEVICE:
					inCloud = false;
					break;
				case CLOUD:
					inCloud = true;
					break;
				case CLOUD_AND_DEVICE:
					inCloud = true;
					break;
				default:
					throw new IllegalArgumentException("Status must be a CloudStatus value.");
			}
			
			return inCloud;
		}
		
		/**
		 * These are compile-time constants, which lets the switches above use them as case labels
		 * even though they are declared afterwards.
		 */
		public static final int DEVICE = 0;
		public static final int CLOUD = 1;
		public static final int CLOUD_AND_DEVICE = 2;
	}
	
	public static final class CloudDownloadStatus
	{
		public static final int NOMINAL = 0;
		public static final int IN_PROGRESS = 1;
		public static final int ERROR = 2;
	}
}
