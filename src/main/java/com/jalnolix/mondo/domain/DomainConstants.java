/*
 * Holds the shared integer and string codes of the domain model: physical formats, DRM book
 * formats, library view states, download states, an intent action key and value, and web-service
 * error identifiers. MondoAnalytics switches on the library status codes to pick event labels.
 */
package com.jalnolix.mondo.domain;

/**
 * Domain model constants
 * <p/>
 */
public class DomainConstants {

	/**
	 * Physical format codes run consecutively from 0 to 12, with 0 reserved for an unspecified
	 * format.
	 */
	public static final int PHYSICAL_FORMAT_Unspecified = 0;
	public static final int PHYSICAL_FORMAT_HardCover = 1;
	public static final int PHYSICAL_FORMAT_CD = 2;
	public static final int PHYSICAL_FORMAT_Cassett = 3;
	public static final int PHYSICAL_FORMAT_DownloadableMp3 = 4;
	public static final int PHYSICAL_FORMAT_Paperboard = 5;
	public static final int PHYSICAL_FORMAT_BoardBook = 6;
	public static final int PHYSICAL_FORMAT_Letto = 7;
	public static final int PHYSICAL_FORMAT_CDMP3 = 8;
	public static final int PHYSICAL_FORMAT_LargePocket = 9;
	public static final int PHYSICAL_FORMAT_Electronic = 10;
	public static final int PHYSICAL_FORMAT_Pocket = 11;
	public static final int PHYSICAL_FORMAT_ElectronicSingle = 12;


	/**
	 * DRM book format codes start at 1; unlike the physical formats, no code is defined for 0.
	 */
	public static final int BOOK_FORMAT_DRM_PDF = 1;
	public static final int BOOK_FORMAT_DRM_EPUB = 2;

	// Library view states
	public static final int LIBRARY_STATUS_Unknown = -2;
	/**
	 * Library status codes are negative for Unknown (-2) and Wishlist (-1) and run from 0 to 4 for
	 * the other states. MondoAnalytics labels listen events only for 0, 1, 3 and 4, so Unknown,
	 * Wishlist and NoEntitlement send nothing there.
	 */
	public static final int LIBRARY_STATUS_Wishlist = -1;
	public static final int LIBRARY_STATUS_SinglePurchase = 0;
	public static final int LIBRARY_STATUS_SubscriptionFull = 1;
	public static final int LIBRARY_STATUS_NoEntitlement = 2;
	public static final int LIBRARY_STATUS_Sideloaded = 3;
	public static final int LIBRARY_STATUS_Sample = 4;

	/**
	 * Zero is the never value for a subscription report time held as a long.
	 */
	public static final long SUBSCRIPTION_REPORT_TIME_NEVER = 0;

	// Download states
	public static final int DOWNLOAD_STATE_NotDownloaded = 0;
	/**
	 * Download state codes run consecutively from 0 (not downloaded) through 4 (unzipping).
	 */
	public static final int DOWNLOAD_STATE_Downloaded = 1;
	public static final int DOWNLOAD_STATE_Downloading = 2;
	public static final int DOWNLOAD_STATE_DownloadPaused = 3;
	public static final int DOWNLOAD_STATE_Unzipping = 4;

	//==============================================================================================
	// Intent Action constants
	//==============================================================================================
	public static final String INTENT_ACTION_KEY = "intent_action";
	/**
	 * INTENT_ACTION_KEY names an intent extra, and INTENT_ACTION_AUDIOPLAYER is one value it can
	 * hold.
	 */
	public static final String INTENT_ACTION_AUDIOPLAYER = "audioplayer";

	//==============================================================================================
	// Web Service Response / Exception constants
	//==============================================================================================
	public static final String WS_ERROR_LOGIN_REQUIRED = "LoginRequired";
	/**
	 * Web-service error identifiers are plain strings, and some names differ from their values:
	 * WS_ERROR_TOKEN_INVALID holds "InvalidToken" and WS_ERROR_INVALIDID holds "InvalidId", so
	 * match on the value.
	 */
	public static final String WS_ERROR_NOT_FOUND = "NotFound";
	public static final String WS_ERROR_VALIDATION = "ValidationError";
	public static final String WS_ERROR_UNKNOWN = "Unknown";
	public static final String WS_ERROR_NOT_IMPLEMENTED = "NotImplemented";
	public static final String WS_ERROR_INVALIDID = "InvalidId";
	public static final String WS_ERROR_INVALID_HTTP_HEADER = "InvalidHttpHeader";
	public static final String WS_ERROR_INVALID_GUID = "InvalidGuid";
	public static final String WS_ERROR_TOKEN_EXPIRED = "TokenExpired";
	public static final String WS_ERROR_TOKEN_INVALID = "InvalidToken";
	public static final String WS_ERROR_APPLICATION_KEY_EXPIRED= "ApplicationKeyExpired";
	public static final String WS_ERROR_APPLICATION_KEY_INVALID= "ApplicationKeyInvalid";
	public static final String WS_ERROR_UNAUTHORIZED_SCOPE= "UnauthorizedScope";
	public static final String WS_ERROR_PROFILE_MISSING= "ProfileMissing";
	public static final String WS_ERROR_INVALID_CREDENTIALS = "InvalidCredentials";
	public static final String WS_ERROR_INVALID_ARGUMENT = "InvalidArgument";
	public static final String WS_ERROR_SUBSCRIPTION_ACTIVATION_FAILURE = "SubscriptionActivationFailure";
	public static final String WS_ERROR_AUTO_MIGRATION_NOT_POSSIBLE = "AutoMigrationNotPossible";
	public static final String WS_ERROR_MIGRATION_NOT_ALLOWED = "MigrationNotAllowed";
	public static final String WS_ERROR_SUBSCRIPION_EXPIRED = "SubscriptionExpired";
	public static final String WS_ERROR_CONFLICT = "Conflict";
	public static final String WS_ERROR_INVALID_CART = "InvalidCart";
}
