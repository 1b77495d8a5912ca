/*
 * Manages one account session per process. It logs users in through LoginTask, reads the app's
 * auth token from the Android AccountManager, and logs out by clearing preferences, cookies,
 * playback, downloads, DRM activation, the token and the account. Login results arrive through the
 * ILoginListener callbacks and go to every registered ISessionListener. Token and logout outcomes
 * go to the single GetTokenListener and LogOutListener slots.
 */
package com.jalnolix.mondo.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.audio.AudioPlayer;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.utils.Utils;
import com.jalnolix.mondo.webservices.MondoDownloadManager;
import com.jalnolix.mondo.webservices.domain.WSLoginResponse;
import com.jalnolix.mondo.webservices.listeners.ILoginListener;
import com.jalnolix.mondo.webservices.tasks.LoginTask;
import com.crashlytics.android.Crashlytics;
import com.peldevo.dlreader.AccessTokenStore;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.DRMProcessorClientListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.ResponseEntity;

public class SessionManager implements ILoginListener {
	private static final String TAG = SessionManager.class.getName();

	private static final int EVENT_LOGIN_SUCCESS = 1;
	private static final int EVENT_LOGIN_FAIL = 2;
	private static final int EVENT_LOGIN_CANCELED = 3;

	private String sessionId;

	private AccountManager mAccountManager;
	private Activity mActivity;

	/**
	 * Listeners are kept in a set, so adding the same listener twice registers it only once; all
	 * access locks on this set.
	 */
	private final Set<ISessionListener> listeners = new HashSet<ISessionListener>();

	private LogOutListener mLogOutListener;
	private GetTokenListener mGetTokenListener;


	private static SessionManager instance = null;

	public interface LogOutListener {
		void sessionLogOutSuccessful();
		void sessionLogOutFailed(String message);
	}

	public interface GetTokenListener {
		void sessionGetTokenSuccessful();
		void sessionGetTokenFailed(Exception e);
		void sessionGetTokenCanceled();
	}



	/**
	 * After destroy, hasInstance returns false, and the next getInstance builds a new manager with
	 * no listeners.
	 */
	public void destroy() {
		mLogOutListener = null;
		mGetTokenListener = null;

		listeners.clear(); // clear all session listeners

		// clear instance
		instance = null;
	}

	private SessionManager(Activity context) {
		this.mActivity = context;
		mAccountManager = AccountManager.get(mActivity);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The Activity argument
	 * is used only on that first call; later calls return the existing manager bound to the
	 * original Activity.
	 */
	public static synchronized SessionManager getInstance(Activity context) {
        if (instance == null) {
			instance = new SessionManager(context);
		}

		return instance;
	}

    public static boolean hasInstance() {
        return instance != null;
    }

	public void setGetTokenListener(GetTokenListener getTokenListener) {
		// The argument must be non-null, because its class name is logged; a null here throws
		// NullPointerException.
		Log.d(TAG, "set setGetTokenListener: " + getTokenListener.getClass().getName());
		this.mGetTokenListener = getTokenListener;
	}

	public void removeGetTokenListener(GetTokenListener getTokenListener) {
		this.mGetTokenListener = null;
	}

	public void setLogOutListener(LogOutListener logOutListener) {
		this.mLogOutListener = logOutListener;
	}

	public void removeLogOutListener(LogOutListener logOutListener) {
		this.mLogOutListener = null;
	}

	public String getToken(){
		return getTokenForAccountCreateIfNeededAsync();
	}


	public void loginUser(String userName, String password) {
		LoginTask lt = new LoginTask(this, mActivity);
        lt.setUserName(userName);
		lt.setPassword(password);
		Utils.executeAsyncTask(lt);
	}

	public void logoutUser() {
		// Logout runs on a background thread because it waits on AccountManager futures; the
		// result reaches the logout listener in onPostExecute.
		new LogOutTask().execute();
	}

	public void deactivateDRMDevice() {
		// Deactivation is submitted as an RMSDK operation. The listener is registered before
		// deactivateDevice is called, so the finish callback is not missed.
		Runnable startDeactivation = new Runnable() {
			@Override
			public void run() {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onDeactivationFinished(Set<String> errorMessage) {
						// Whatever errors are reported, finishing deactivation clears the stored
						// access tokens, and the listener then unregisters itself so it fires only
						// once.
						deactivationFinished();
						DRMProcessorClient.getInstance().unregisterListener(this);
					}
				};

				DRMProcessorClient.getInstance().registerListener(drmListener);
				DRMProcessorClient.getInstance().deactivateDevice();
			}
		};

		MondoApplication.submitRMSDKOperation(startDeactivation);
	}

	protected void deactivationFinished() {
		AccessTokenStore.clearTokens(mActivity);
	}

	private class LogOutTask extends AsyncTask<Void, Void, Boolean> {
		protected Boolean doInBackground(Void... params) {

			// The stored email and locale are cleared and first-run is set back to true before any
			// account work.
			MondoPreferences.getInstance(mActivity).clearEmail();
            MondoPreferences.getInstance(mActivity).clearLocale();
            MondoPreferences.getInstance(mActivity).setFirstRun(true);
            android.webkit.CookieSyncManager.createInstance(mActivity);
            android.webkit.CookieManager.getInstance().removeAllCookie();

            // Stop the player if it is running
            try {
                // The player is touched only if it already exists, so logout never creates one;
                // any failure is logged and logout continues.
                if ( AudioPlayer.hasInstance()) {
                    Log.w(TAG, "audioplayer has instance");
                    AudioPlayer apl = AudioPlayer.getInstance(mActivity, null);
                    apl.audioKilledFromNotification();
                }
            } catch (Exception ex) {
                Log.w(TAG, "problem shutting down audioplayer om logout", ex);
            }

			// Stop any ongoing downloads
			MondoDownloadManager.getInstance(mActivity).forceAllDownloadCancel();

			// DRM deactivation is handed to submitRMSDKOperation; the token is then read and
			// invalidated and the account removed, and only the removal decides the result.
			deactivateDRMDevice();
			String authToken = getExistingAccountAuthToken();
			invalidateAuthToken(authToken);
			Log.d(TAG, "token invalidated");
			boolean isRemoved = removeAccount();
			Log.d(TAG, "account removed: " + isRemoved);
			return isRemoved;
		}

		protected void onPostExecute(Boolean isRemoved) {

			if (isRemoved) {
				mActivity.sendBroadcast(new Intent(MainActivity.KEY_ACCOUNT_REMOVED));
				if (mLogOutListener != null){
					mLogOutListener.sessionLogOutSuccessful();
				}
			} else {
				if (mLogOutListener != null){
					mLogOutListener.sessionLogOutFailed("Account could not be removed");
				}
			}
		}
	}

	public void addSessionListener(ISessionListener listener) {

		synchronized (listeners) {
			listeners.add(listener);
			Log.d(TAG, "added sessionlistener. size: " + listeners.size());
		}

	}

	public void removeSessionListener(ISessionListener listener) {

		synchronized (listeners) {
			listeners.remove(listener);
			Log.d(TAG, "removed sessionlistener. size: " + listeners.size());
		}

	}

	/**
	 * Notify listeners of specific event.

	 * @param event
	 * Type of event
	 * @param info1
	 * Object info1
	 * @param info2
	 * Object info2
	 */
	private void notifyListeners(int event, Object info1, Object info2) {

		// Callbacks run while the set's lock is held. A listener may still add or remove itself
		// from inside its callback, because Java locks are re-entrant on the same thread.
		synchronized (listeners) {
			Log.d(TAG, "notifying listeners: " + listeners.size());
			/* Loop through temporary set because of listeners unregistering/registering
			 * themselves during sending event to listeners.
			 * This will cause concurrent modification exception. */
			Set<ISessionListener> tempLoopList = new HashSet<ISessionListener>( listeners );
			for ( ISessionListener listener : tempLoopList ) {
				// info1 and info2 are cast to the types that each event code implies, so callers
				// must pass matching arguments, for example an Exception and the login response
				// for EVENT_LOGIN_FAIL.
				switch (event) {
					case EVENT_LOGIN_SUCCESS:
						listener.sessionLoginSuccessful((String)info1);
						break;
					case EVENT_LOGIN_FAIL:
						listener.sessionLoginFailed((Exception)info1, (ResponseEntity<WSLoginResponse>) info2);
						break;
					case EVENT_LOGIN_CANCELED:
						listener.sessionLoginCanceled();
						break;
				}
			}
		}
	}

	@Override public void loginSuccess(ResponseEntity<WSLoginResponse> response) {
		Log.d(TAG, "login success, new token set");
		notifyListeners(EVENT_LOGIN_SUCCESS, response.getBody().getToken(), null);
	}

	@Override public void loginFailed(Exception e, ResponseEntity<WSLoginResponse> response) {
		Log.e(TAG, "login failed. exception:" + e + ", response:" + response);
		notifyListeners(EVENT_LOGIN_FAIL, e, response);
	}

	private void launchMainActivity() {
		Log.d(TAG, "in getTokenForAccountCreateIfNeeded");
		Intent intent = new Intent(mActivity, MainActivity.class);
		// These flags start MainActivity in a new task and clear the existing task, and the
		// current Activity is then finished, so back navigation cannot return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(0, 0);
		mActivity.finish();
	}

		public void getTokenForAccountCreateIfNeeded() {

		// Passing the Activity lets AccountManager choose or add an account of this type and
		// prompt the user when needed. Because no handler is given, the callback runs on the main
		// thread.
		mAccountManager.getAuthTokenByFeatures("com.jalnolix.mondo.account",
				"com.jalnolix.mondo.account.token",
				null,
				mActivity,
				null,
				null,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						Bundle bnd;
						try {
							bnd = future.getResult();
							String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
							Log.d(TAG, "Bundle " + bnd.keySet() + " activity: " + mActivity.getClass().getName());

							// A non-empty token means the user is signed in, so MainActivity is
							// restarted. A null or empty token is reported as a failure carrying
							// the bundle's error message.
							if (authToken != null && !authToken.isEmpty()) {
								launchMainActivity();
							} else {
								if (mGetTokenListener != null){
									mGetTokenListener.sessionGetTokenFailed(new AuthenticatorException(bnd.getString(AccountManager.KEY_ERROR_MESSAGE)));
								}
							}
						} catch (OperationCanceledException e) {
							// Cancellation is reported to the token listener and to every session
							// listener, while other errors reach only the token listener.
							Crashlytics.logException(e);

							if (mGetTokenListener != null){
								mGetTokenListener.sessionGetTokenCanceled();
							}
							notifyListeners(EVENT_LOGIN_CANCELED, null, null);
							Log.d(TAG, "in getTokenForAccountCreateIfNeeded > OperationCanceledException");

						} catch (Exception e) {
							e.printStackTrace();
							Crashlytics.logException(e);

							if (mGetTokenListener != null){
								mGetTokenListener.sessionGetTokenFailed(e);
							}
						}
					}

				}, null);
	}

	/**
	 * Performs the same lookup as getTokenForAccountCreateIfNeeded, but blocks: with no callback,
	 * getResult waits for the bundle, so this must run off the main thread.
	 */
	public String getTokenForAccountCreateIfNeededAsync() {

		String token = null;

		AccountManagerFuture<Bundle> future =
				mAccountManager.getAuthTokenByFeatures(
				"com.jalnolix.mondo.account",
				"com.jalnolix.mondo.account.token",
				null,
				mActivity,
				null,
				null,
				null,
				null);

		try {
			Crashlytics.setString("Key", future.toString());
			Bundle bnd = future.getResult();
			token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
		} catch (OperationCanceledException e) {
			Crashlytics.logException(e);
			if (mGetTokenListener != null) {
				Log.d(TAG, " Sending mess to listeners");
				mGetTokenListener.sessionGetTokenCanceled();
			}
			// On cancellation only the token listener is told, not the session listeners; every
			// failure returns null.
			e.printStackTrace();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		return token;
	}


	public void invalidateAuthToken(String authToken) {
		// Drops the token from AccountManager's cache for the app's account type, so the next
		// lookup requests a new one.
		mAccountManager.invalidateAuthToken("com.jalnolix.mondo.account", authToken);
	}

	private String getExistingAccountAuthToken(){
		String token = null;

		// Only the first account of the app's type is used; when there is none, null is returned
		// without prompting.
		Account availableAccounts[] = mAccountManager.getAccountsByType("com.jalnolix.mondo.account");

		if (availableAccounts.length > 0 && availableAccounts[0] != null) {
			AccountManagerFuture<Bundle> future =
					mAccountManager.getAuthToken(
					availableAccounts[0],
					"com.jalnolix.mondo.account.token",
					null,
					mActivity,
					null,
					null);
			Bundle bnd;
			try {
				bnd = future.getResult();
				token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}

		return token;
	}

	// removes the first account of the app's account type
	private boolean removeAccount(){

		boolean isRemoved = false;

		Account availableAccounts[] = mAccountManager.getAccountsByType("com.jalnolix.mondo.account");

		if (availableAccounts.length > 0 && availableAccounts[0] != null) {
			// Removal waits on the future, so it must run off the main thread, as it does from
			// LogOutTask.
			AccountManagerFuture<Boolean> future = mAccountManager.removeAccount(availableAccounts[0], null, null);
			try {
				isRemoved = future.getResult();
				Log.d(TAG, "account removed: " + isRemoved);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}

		return isRemoved;
	}

	public String getSessionId() {

		if(sessionId == null) {

			// A random UUID with its hyphens stripped: 36 characters minus 4 hyphens leaves 32 hex
			// characters. It is generated once per manager instance.
			sessionId = UUID.randomUUID().toString();
			sessionId = sessionId.replace("-", "");
		}


		// Rebuilt on every call as SID:ADL:<package name>:<32 hex characters>:0; only the UUID
		// part is cached.
		String totalId = "SID:ADL:" + mActivity.getApplicationContext().getPackageName() + ":" + sessionId + ":0";

		Log.d(TAG, "Session Id is " + totalId);
		return totalId;
	}
}
