package com.jalnolix.mondo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalnolix.mondo.backend.ReplacementBackend;
import com.jalnolix.mondo.domain.ISessionListener;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.webservices.domain.WSLoginResponse;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.ResponseEntity;

/**
 * What the job tests share: the replacement backend the app is pointed at, the device's part of a
 * sign-in (the account and token that LoginActivity would store), and waiting for the app's
 * background tasks while the main looper runs.
 */
public final class JobSupport {

	private JobSupport() {
	}

	/** Starts the replacement backend and points the app's backend URL setting at it. */
	public static ReplacementBackend startBackend(Context context) throws Exception {
		ReplacementBackend backend = ReplacementBackend.start();
		MondoPreferences.getInstance(context).setBackendUrl(backend.getBaseUrl());
		MondoPreferences.getInstance(context).setLocale("sv-SE");
		return backend;
	}

	/** Signs in through SessionManager's LoginTask: the token, or the failed response. */
	public static Object login(Activity activity, String user, String password) throws InterruptedException {
		final AtomicReference<Object> session = new AtomicReference<>();
		SessionManager.getInstance(activity).addSessionListener(new ISessionListener() {
			public void sessionLoginSuccessful(String token) { session.set(token); }
			public void sessionLoginFailed(Exception e, ResponseEntity<WSLoginResponse> r) { session.set(r); }
			public void sessionLoginCanceled() { }
		});
		SessionManager.getInstance(activity).loginUser(user, password);
		return await(session);
	}

	/** Signs in and stores the account and its token as LoginActivity.finishLogin does. */
	public static void signIn(Activity activity, String user, String password) throws InterruptedException {
		String token = (String) login(activity, user, password);
		Account account = new Account(user, "com.jalnolix.mondo.account");
		AccountManager accountManager = AccountManager.get(activity);
		accountManager.addAccountExplicitly(account, password, null);
		accountManager.setAuthToken(account, "com.jalnolix.mondo.account.token", token);
		MondoPreferences.getInstance(activity).setUsername(user);
	}

	/** Runs the main looper until the reference is set (10 s at most) and takes its value. */
	public static <T> T await(AtomicReference<T> ref) throws InterruptedException {
		waitUntil(() -> ref.get() != null);
		return ref.getAndSet(null);
	}

	/** Runs the main looper until the condition holds, 10 s at most; tells whether it holds. */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
		}
		return condition.getAsBoolean();
	}

	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(5);
	}

	/** Launches the app as a device's launcher does: the MAIN/LAUNCHER activity, created and shown. */
	public static Activity launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		return startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Opens the activity that the app last asked the system to start, as the system would. */
	public static Activity startNext() throws ClassNotFoundException {
		return startActivity(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static Activity startActivity(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
