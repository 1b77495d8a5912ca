/*
 * Answers the account manager for this app's account type. addAccount, and getAuthToken when no
 * token is cached, both return a Bundle holding only an Intent to LoginActivity. That Intent
 * carries the account type, the token type, whether an account is being added, and the response to
 * reply through. getAuthToken with a cached token answers at once, and the remaining operations
 * return null or throw.
 */
package com.jalnolix.mondo.domain;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalnolix.mondo.LoginActivity;

/**
 * Authenticator of the com.jalnolix.mondo.account type. Adding an account, or asking for a token
 * the account manager does not hold, answers with the Intent to LoginActivity; LoginActivity
 * creates the account and hands the token back through the response.
 */
public class MondoAccountAuthenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public MondoAccountAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		return loginIntentBundle(response, accountType, authTokenType, true);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		// peekAuthToken only reads the account manager's cache and does not call back into this
		// authenticator.
		String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);

		// TextUtils.isEmpty treats both null and an empty string as no token, and either one leads
		// to the login screen.
		if (!TextUtils.isEmpty(authToken)) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			return result;
		}

		// No stored token: the user signs in again.
		return loginIntentBundle(response, account.type, authTokenType, false);
	}

	/**
	 * isAddingAccount is true from addAccount and false from getAuthToken, and it is passed on so
	 * LoginActivity receives which of the two paths started it.
	 */
	private Bundle loginIntentBundle(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, boolean isAddingAccount) {
		final Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(LoginActivity.ARG_ACCOUNT_TYPE, accountType);
		intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, isAddingAccount);
		// The response travels inside the Intent so the activity can send its result to whoever
		// asked the account manager.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		final Bundle bundle = new Bundle();
		// A Bundle keyed KEY_INTENT tells the account manager to start that activity rather than
		// treat the Bundle as a finished result.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Throws instead of returning a Bundle, so any request to edit properties ends in this
		// exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		return null;
	}
}
