package com.jalnolix.mondo.webservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The device's part of AccountManager.getAuthTokenByFeatures, which Robolectric leaves to the
 * framework code (on SDK 35 that asks the absent account service and throws): with an account of
 * the type, its stored token; without one, addAccount. Registered for the whole run in
 * robolectric.properties (shadows=), so that every test keeps one sandbox.
 */
@Implements(AccountManager.class)
public class AuthTokenShadowAccountManager extends ShadowAccountManager {

	@Implementation
	protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
			String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		Account[] accounts = getAccountsByType(accountType);
		if (accounts.length == 0) {
			return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
		}
		return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
	}
}
