package com.peldevo.dlreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * Saves and retrieves access tokens
 */
public class AccessTokenStore {
	/**
	 * Each user ID maps to a single entry in the private AccessTokens preferences file, stored as
	 * token, delimiter, secret.
	 */
	private static final String TAG = "DLReader [ATStore]";
	private static String preferencesName = "AccessTokens";
	/**
	 * Neither token nor secret may contain this sequence, because getToken splits the stored value
	 * at its first occurrence. For example, "abc:xyz" reads back as token "abc" and secret "xyz".
	 */
	private static String delimiter = ":";
	
	// This class is stateless, and it does not need to be instantiated
	private AccessTokenStore() {
		// We do not want to create an instance of this class, so we
		// create a private constructor that is never used
	}
	
	/**
	 * Saves an access token to the application's private storage directory
	 * for a specified user ID and removes any existing token for that 
	 * user ID.
	 * @param userID A non-empty string representing the user ID for which to
	 * store the new access token
	 * @param token The access token to be saved
	 * @throws IllegalArgumentException either userID is empty or token 
	 * is null
	 */
	public static void addToken(Context context, String userID, AccessToken token) {
		if (token == null) {
			throw new IllegalArgumentException("Token must be non-null.");
		}
		// The string overload checks the token and secret values, so empty ones are rejected
		// there.
		addToken(context, userID, token.getToken(), token.getSecret());
	}
	
	/**
	 * Saves an access token to the application's private storage directory
	 * for a specified user ID and removes any existing token for that 
	 * user ID.
	 * @param userID A non-empty string representing the user ID for which
	 * to store the new access token
	 * @param token A non-empty string representing the access token to store
	 * for the specified user ID
	 * @param secret Non-empty string representing the access token secret for 
	 * the specified user ID
	 * @throws IllegalArgumentException either userID is empty, token
	 * is null, secret is null
	 */
	public static void addToken(Context context, String userID, String token,
			String secret) {
		if (TextUtils.isEmpty(userID)) {
			throw new IllegalArgumentException("userID must be non-empty.");
		}
		if (TextUtils.isEmpty(token)) {
			throw new IllegalArgumentException("token must be non-empty.");
		}
		if (TextUtils.isEmpty(secret)) {
			throw new IllegalArgumentException("secret must be non-empty.");
		}
		// These two checks keep the stored value splittable back into exactly the two parts that
		// were saved.
		if (token.contains(delimiter)) {
			throw new IllegalArgumentException(
					String.format("token contains illegal character sequence \"%s\"", 
							delimiter));
		}
		if (secret.contains(delimiter)) {
			throw new IllegalArgumentException(
					String.format("secret contains illegal character sequence \"%s\"", 
							delimiter));
		}
		
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		String value = String.format("%s%s%s", token, delimiter, secret);
		
		// putString replaces any earlier entry for the same user ID. A failed commit is only
		// logged, so the caller cannot tell it failed.
		boolean committed = editor.putString(userID, value).commit();
		
		if (!committed) {
			Log.w(TAG, "Error adding access token for user ID, " + userID);
		}
	}
	
	/**
	 * Retrieves an access token for the specified user ID from the 
	 * application's private storage directory
	 * @param userID The user ID for which the access token should be 
	 * retrieved
	 * @return If an access token is stored for the specified user ID,
	 * the access token is returned. Otherwise, null is returned.
	 * @throws IllegalArgumentException userID is empty
	 */
	public static AccessToken getToken(Context context, String userID) {
		AccessToken result = null;
		
		if (TextUtils.isEmpty(userID)) {
			throw new IllegalArgumentException("userID must be non-empty.");
		}
		
		SharedPreferences prefs = context.getSharedPreferences(preferencesName,
				Context.MODE_PRIVATE);
		String value = null;
		
		try {
			// A non-string entry under this key throws ClassCastException. It is logged and
			// treated as absent, so null is returned.
			value = prefs.getString(userID, null);
		} catch (ClassCastException e) {
			Log.e(TAG, String.format(
					"Unexpected value for key, %s",
					userID), e);
		}
		
		if (value != null) {
			String token;
			String secret;
			
			int index = value.indexOf(delimiter);
			// A stored value without the delimiter is logged and also yields null.
			if (index == -1) {
				Log.e(TAG, String.format(
						"Missing delimiter for key, %s", 
						userID));
			} else {
				token = value.substring(0, index);
				// The secret is everything after the first delimiter.
				secret = value.substring(index + 1, value.length());
				result = new AccessToken(token, secret);
			}
		}
		
		return result;
	}
	
	/**
	 * Removes an access token for the specified user ID in the 
	 * application's private storage directory
	 * @param userID The user ID for which the access token should be 
	 * removed
	 * @throws IllegalArgumentException userID is empty
	 */
	public static void removeToken(Context context, String userID) {
		if (TextUtils.isEmpty(userID)) {
			throw new IllegalArgumentException("userID must be non-empty.");
		}
		
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Removing a user ID with no entry is not an error; only a failed commit is logged.
		boolean committed = editor.remove(userID).commit();
		
		if (!committed) {
			Log.w(TAG, "Error removing access token for user ID, " + userID);
		}
	}
	
	/**
	 * Removes all the access tokens saved in the application's private 
	 * storage
	 */
	public static void clearTokens(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(preferencesName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// This drops the entries of every user in this preferences file.
		boolean committed = editor.clear().commit();
		
		if (!committed) {
			Log.w(TAG, "Error clearing access tokens.");
		}
	}
}
