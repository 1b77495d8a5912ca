/*
 * Chains the app's screens the way the system would, by building each next activity from the
 * intent the app last asked to start, so every startNext and startedIntent call consumes one
 * recorded start and the order of steps matters. setUp builds a plain host activity whose context
 * most preference, repository and AccountManager calls use, starts the backend before any activity
 * runs, and marks the intro as seen so that launching goes straight to the login screen unless a
 * test clears that flag.
 */
package com.jalnolix.mondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolix.mondo.audio.AudioPlayer;
import com.jalnolix.mondo.backend.ReplacementBackend;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.fragments.LibraryFragment;
import com.jalnolix.mondo.fragments.SettingsFragment;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.peldevo.dlreader.AccessTokenStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account jobs as a user runs them from the launcher: sign in through the authenticator's
 * login screen, the intro guide, the shop links, the drawer, the account page and logging out,
 * against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Account type the accounts are stored under; the auth token type is this plus ".token", as
	 * JobSupport.signIn also writes it.
	 */
	private static final String TYPE = "com.jalnolix.mondo.account";

	private ReplacementBackend backend;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// Started before any activity is launched, since it writes the backend URL and locale into
		// the preferences the app reads.
		backend = JobSupport.startBackend(host);
		// With the intro marked seen, launching leads to the login screen; only the intro test
		// clears this.
		MondoPreferences.getInstance(host).setIntroSeen(true);
		// the launcher must be the first activity the session manager is given
		SessionManager.getInstance(host).destroy();
		// a player left by an earlier test would have MainActivity bind its service
		if (AudioPlayer.hasInstance()) {
			AudioPlayer.getInstance(host, null).audioKilledFromNotification();
		}
	}

	@After
	public void tearDown() {
		// Stops the backend that setUp started, also when the test failed.
		backend.stop();
	}

	@Test
	public void signingInFromTheStartCreatesTheAccountAndOpensTheLibrary() throws Exception {
		// the last user on this device was another one: his books go
		MondoPreferences.getInstance(host).setUsername("bertil");
		// A book stored under the previous user, which the sign-in below must clear from the local
		// library.
		new LibraryRepository(host).createOrUpdate(new Book("10024"));
		Activity startUp = JobSupport.launch();
		LoginActivity login = (LoginActivity) JobSupport.startNext();
		// The launcher asks the login screen to add a new account through this extra.
		assertTrue(login.getIntent().getBooleanExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));

		logIn(login, "anna", "anna123");
		// Signing in finishes both the launcher and the login screen; waitUntil runs the looper
		// for up to 10 s while the request completes.
		assertTrue(JobSupport.waitUntil(startUp::isFinishing));
		assertTrue(login.isFinishing());
		Account account = AccountManager.get(host).getAccountsByType(TYPE)[0];
		assertEquals("anna", account.name);
		// A non-null token shows the session token was stored, not only the account.
		assertNotNull(AccountManager.get(host).peekAuthToken(account, TYPE + ".token"));
		// The other user's book is gone, and nothing has been synced yet because the main screen
		// has not started.
		assertTrue(new LibraryRepository(host).getAll().isEmpty());

		MainActivity main = (MainActivity) JobSupport.startNext();
		ListView rows = (ListView) main.findViewById(android.R.id.list);
		// The backend's library for this user holds 23 books, synced in the background, so the
		// test waits for the repository first and then for the list to show rows.
		assertTrue(JobSupport.waitUntil(() -> new LibraryRepository(main).getAll().size() == 23));
		assertTrue(JobSupport.waitUntil(() -> rows.getChildCount() > 1));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefusedAndAnotherLocaleIsRetried() throws Exception {
		JobSupport.launch();
		LoginActivity login = (LoginActivity) JobSupport.startNext();

		logIn(login, "anna", "");
		// The empty-field refusal is shown in the dialog's title, while the wrong-password refusal
		// below arrives in its message after the backend answers, hence the wait.
		assertEquals(login.getString(R.string.login_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		logIn(login, "anna", "wrong");
		assertTrue(JobSupport.waitUntil(() -> login.getString(R.string.login_failed).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// A refused login leaves no account behind.
		assertEquals(0, AccountManager.get(host).getAccountsByType(TYPE).length);

		// the backend answers 400 with the user's locale: it is stored and the login tried again
		MondoPreferences.getInstance(host).setLocale("nb-NO");
		logIn(login, "anna", "anna123");
		assertTrue(JobSupport.waitUntil(login::isFinishing));
		// The stored locale ends as the backend's answer, not the nb-NO set just before.
		assertEquals("sv-SE", MondoPreferences.getInstance(host).getLocale());
		assertEquals(1, AccountManager.get(host).getAccountsByType(TYPE).length);
	}

	@Test
	public void theIntroGuideShowsThreePagesOnTheFirstStartAndFromTheLoginScreen() throws Exception {
		// Cleared so the launcher opens the intro before the login screen.
		MondoPreferences.getInstance(host).setIntroSeen(false);
		Activity startUp = JobSupport.launch();
		IntroActivity intro = (IntroActivity) JobSupport.startNext();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
		String[] headers = intro.getResources().getStringArray(R.array.intro_headers_array);
		assertEquals(3, pager.getAdapter().getCount());
		for (int page = 0; page < 3; page++) {
			// Each page is made current and the looper idled before its fragment is fetched, so
			// its view exists when its header is read.
			pager.setCurrentItem(page);
			JobSupport.idle();
			Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, page);
			assertEquals(headers[page], ((TextView) shown.getView().findViewById(R.id.introHeader)).getText().toString());
		}

		intro.onBackPressed();
		// The intro's cancelled result is handed to the launcher by hand; the launcher then marks
		// the intro seen and starts the login screen.
		shadowOf(startUp).receiveResult(intro.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(MondoPreferences.getInstance(host).isIntroSeen());
		LoginActivity login = (LoginActivity) JobSupport.startNext();
		login.findViewById(R.id.loginIntroGuide).performClick();
		// Only the started intent is checked; the intro activity is not built again.
		assertEquals(IntroActivity.class.getName(), startedIntent().getComponent().getClassName());
	}

	@Test
	public void forgotPasswordAndCreateAccountOpenTheShopInTheBrowser() throws Exception {
		JobSupport.launch();
		Activity login = JobSupport.startNext();

		login.findViewById(R.id.loginForgotPassword).performClick();
		// Each link starts a VIEW of its shop page; each check must follow its own click because
		// startedIntent consumes one start.
		assertBrowser("https://www.bookshop.example/glomt-losenord");
		login.findViewById(R.id.loginCreateAccount).performClick();
		assertBrowser("https://www.bookshop.example/skapa-konto");
	}

	@Test
	public void theDrawerOpensTheLibraryTheAccountPageAndTheShop() throws Exception {
		MainActivity main = openLibrary();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The title lives in the action bar's custom view, which each drawer choice updates.
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.actionbar_title);
		// opened without the slide, whose animation Robolectric does not run
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		assertEquals(main.getString(R.string.menu_actionbar_heading), title.getText().toString());

		// Position 4 is the account page.
		select(drawer, 4);
		assertTrue(content(main) instanceof SettingsFragment);
		assertEquals("Konto", title.getText().toString());

		select(drawer, 2);
		// Positions 2 and 3 open the e-book and audiobook shops and leave the account page in the
		// content frame.
		assertBrowser(main.getString(R.string.store_ebooks_url));
		select(drawer, 3);
		assertBrowser(main.getString(R.string.store_audiobooks_url));
		// the shop heading
		select(drawer, 1);
		// The heading starts nothing, so startedIntent finds no start and returns null, and
		// content and title stay as they were.
		assertNull(startedIntent());
		assertTrue(content(main) instanceof SettingsFragment);
		assertEquals("Konto", title.getText().toString());

		// Position 0 brings back the library and its title.
		select(drawer, 0);
		assertTrue(content(main) instanceof LibraryFragment);
		assertEquals("Bibliotek", title.getText().toString());
	}

	@Test
	public void theAccountPageShowsTheUserAndContactsSupport() throws Exception {
		MainActivity main = openLibrary();
		select((ListView) main.findViewById(R.id.left_drawer), 4);

		// Name, e-mail and account number are those the replacement backend holds for this user.
		assertEquals("anna", text(main, R.id.username_label));
		assertEquals("anna@example.com", text(main, R.id.email_label));
		assertEquals("100001", text(main, R.id.accountNumber));

		main.findViewById(R.id.callSupportLabel).performClick();
		Intent call = startedIntent();
		// Support is called through the dialler with the number from the callSupport string.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:" + main.getString(R.string.callSupport), call.getDataString());
		main.findViewById(R.id.mailSupportLabel).performClick();
		// The mail link starts a wrapping intent, so the SENDTO intent is read from its
		// EXTRA_INTENT.
		Intent mail = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getScheme());
		assertEquals(main.getString(R.string.mailSupport), mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void loggingOutDeactivatesTheDeviceRemovesTheAccountAndReturnsToTheLogin() throws Exception {
		MainActivity main = openLibrary();
		// A DRM token for the user, which logging out must remove along with the account.
		AccessTokenStore.addToken(host, "anna", "drm-token", "drm-secret");
		select((ListView) main.findViewById(R.id.left_drawer), 4);

		main.findViewById(R.id.logoutButton).performClick();
		// The account removal is checked once the main screen finishes; the DRM token removal is
		// awaited on its own.
		assertTrue(JobSupport.waitUntil(main::isFinishing));
		assertEquals(0, AccountManager.get(host).getAccountsByType(TYPE).length);
		assertTrue(JobSupport.waitUntil(() -> AccessTokenStore.getToken(host, "anna") == null));

		Activity startUp = JobSupport.startNext();
		// After logout the launcher runs again and, with no account, starts the login screen.
		assertTrue(startUp instanceof StartUpActivity);
		assertEquals(LoginActivity.class.getName(), startedIntent().getComponent().getClassName());
	}

	// helpers

	/** Signs in as anna and opens the main screen on her synced library. */
	private MainActivity openLibrary() throws Exception {
		// Skips the login screen: signIn logs in through SessionManager and stores account and
		// token as the login screen would, so MainActivity starts signed in.
		JobSupport.signIn(host, "anna", "anna123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the background sync to store all 23 books before the tests use the screen.
		assertTrue(JobSupport.waitUntil(() -> new LibraryRepository(main).getAll().size() == 23));
		return main;
	}

	/**
	 * Fills both fields, clicks login and idles the looper once; callers that need the backend's
	 * answer wait further with waitUntil.
	 */
	private static void logIn(Activity login, String user, String password) throws InterruptedException {
		((EditText) login.findViewById(R.id.userNameInput)).setText(user);
		((EditText) login.findViewById(R.id.passwordInput)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		JobSupport.idle();
	}

	private static void select(ListView drawer, int position) throws InterruptedException {
		// Clicks the child view at the position's index, passing the position as the id too.
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		JobSupport.idle();
	}

	private static Fragment content(MainActivity main) {
		// The fragment currently shown in the main content frame.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent startedIntent() {
		// Takes the next intent the app asked to start, consuming it; returns null when none is
		// left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void assertBrowser(String url) {
		Intent intent = startedIntent();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}
}
