package com.jalnolix.mondo.webservices;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalnolix.mondo.domain.MondoAccountAuthenticator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The device's part of AccountManager.getAuthTokenByFeatures, which Robolectric leaves to the
 * framework code (on SDK 35 that asks the absent account service and throws): with an account of
 * the type, its stored token. Without one, as the framework does for a caller with an Activity, it
 * asks the app's authenticator to add an account, starts the Intent it answers with (LoginActivity)
 * from that Activity, and when LoginActivity hands back the new account, answers with that
 * account's stored token (or cancels when the login screen is left without one). Registered for
 * the whole run in robolectric.properties (shadows=), so that every test keeps one sandbox.
 */
@Implements(AccountManager.class)
public class AuthTokenShadowAccountManager extends ShadowAccountManager {

	@Implementation
	protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
			String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		Account[] accounts = getAccountsByType(accountType);
		if (accounts.length > 0) {
			return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
		}
		if (activity == null) {
			return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
		}
		AddedAccountToken future = new AddedAccountToken(authTokenType, callback, handler);
		try {
			Bundle answer = new MondoAccountAuthenticator(activity).addAccount(
					new AccountAuthenticatorResponse(future.response), accountType, authTokenType, features, addAccountOptions);
			activity.startActivity((Intent) answer.getParcelable(AccountManager.KEY_INTENT));
		} catch (NetworkErrorException e) {
			future.finish(null, e);
		}
		return future;
	}

	/** The pending answer: the token of the account that the authenticator's login screen adds. */
	private class AddedAccountToken implements AccountManagerFuture<Bundle> {
		private final String authTokenType;
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;
		private final CountDownLatch done = new CountDownLatch(1);
		private volatile Bundle result;
		private volatile Exception error;

		final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle added) {
				Account account = new Account(added.getString(AccountManager.KEY_ACCOUNT_NAME),
						added.getString(AccountManager.KEY_ACCOUNT_TYPE));
				Bundle token = new Bundle();
				token.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				token.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				token.putString(AccountManager.KEY_AUTHTOKEN, peekAuthToken(account, authTokenType));
				finish(token, null);
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
				finish(null, code == AccountManager.ERROR_CODE_CANCELED
						? new OperationCanceledException(message) : new AuthenticatorException(message));
			}
		};

		AddedAccountToken(String authTokenType, AccountManagerCallback<Bundle> callback, Handler handler) {
			this.authTokenType = authTokenType;
			this.callback = callback;
			this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
		}

		void finish(Bundle result, Exception error) {
			this.result = result;
			this.error = error;
			done.countDown();
			if (callback != null) {
				handler.post(() -> callback.run(this));
			}
		}

		@Override
		public Bundle getResult() throws OperationCanceledException, java.io.IOException, AuthenticatorException {
			// a login that nobody completes is given up soon, so that a request left running by an
			// ended test does not hold the app's task queue in the next one
			return getResult(1, TimeUnit.SECONDS);
		}

		@Override
		public Bundle getResult(long timeout, TimeUnit unit)
				throws OperationCanceledException, java.io.IOException, AuthenticatorException {
			try {
				if (!done.await(timeout, unit)) {
					throw new OperationCanceledException("no account was added");
				}
			} catch (InterruptedException e) {
				throw new OperationCanceledException(e);
			}
			if (error instanceof OperationCanceledException) {
				throw (OperationCanceledException) error;
			} else if (error != null) {
				throw new AuthenticatorException(error);
			}
			return result;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return done.getCount() == 0;
		}
	}
}
