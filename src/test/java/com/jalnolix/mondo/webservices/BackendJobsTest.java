/*
 * Exercises the app's backend calls end to end against the replacement backend. setUp gives each
 * test a resumed Activity, a reset SessionManager and a started backend, and tearDown stops that
 * backend. Most tests sign in through JobSupport, then start a task or a SyncManager or
 * SubscriptionManager call whose listener stores its answer in an AtomicReference, and wait in
 * JobSupport.await for that reference to be filled. The private helpers wrap the library-id,
 * library-page and download-link tasks in the same pattern, so each returns the finished answer to
 * the test directly.
 */
package com.jalnolix.mondo.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.jalnolix.mondo.JobSupport;
import com.jalnolix.mondo.MondoConstants;
import com.jalnolix.mondo.backend.ReplacementBackend;
import com.jalnolix.mondo.dal.AudioSessionRepository;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.ISyncManagerAudioBookPosListener;
import com.jalnolix.mondo.domain.ISyncManagerBookPosListener;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.domain.SubscriptionManager;
import com.jalnolix.mondo.domain.SyncManager;
import com.jalnolix.mondo.model.AudioPosition;
import com.jalnolix.mondo.model.AudioSession;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.model.Bookmark;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.utils.Utils;
import com.jalnolix.mondo.webservices.domain.WSAllLibraryIdsResponse;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.domain.WSBookResponse;
import com.jalnolix.mondo.webservices.domain.WSGetDownloadUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSGetPurchasedStreamUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSGetSubscriptionStreamUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSLibraryResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookPositionResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookmarkResponse;
import com.jalnolix.mondo.webservices.domain.WSLoginResponse;
import com.jalnolix.mondo.webservices.domain.WSRemoveBookResponse;
import com.jalnolix.mondo.webservices.domain.WSUserInfoResponse;
import com.jalnolix.mondo.webservices.listeners.IGetAllLibraryIdsListener;
import com.jalnolix.mondo.webservices.listeners.IGetDownloadUrlListener;
import com.jalnolix.mondo.webservices.listeners.IGetStreamUrlListener;
import com.jalnolix.mondo.webservices.listeners.ILoadLibraryListener;
import com.jalnolix.mondo.webservices.listeners.ILoadUserInfoListener;
import com.jalnolix.mondo.webservices.listeners.IRemoveBookListener;
import com.jalnolix.mondo.webservices.tasks.GetAllLibraryIdsTask;
import com.jalnolix.mondo.webservices.tasks.GetDownloadUrlTask;
import com.jalnolix.mondo.webservices.tasks.GetPurchasedStreamUrlTask;
import com.jalnolix.mondo.webservices.tasks.LoadLibraryTask;
import com.jalnolix.mondo.webservices.tasks.LoadUserInfoTask;
import com.jalnolix.mondo.webservices.tasks.RemoveBookTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.ResponseEntity;

/**
 * The backend jobs through the app's own tasks, SessionManager, SyncManager and SubscriptionManager,
 * against the replacement backend (stubs/backend).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

	/**
	 * Started in each setUp and stopped in each tearDown, so every test runs against a backend of
	 * its own.
	 */
	private ReplacementBackend backend;
	/**
	 * Serves as the context for every task and manager in a test; a new one is built for each
	 * test.
	 */
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// setup() drives the Activity through create, start and resume before it is used.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the session manager keeps the first activity it is given: start one for this test's activity
		SessionManager.getInstance(activity).destroy();
		backend = JobSupport.startBackend(activity);
	}

	@After
	public void tearDown() {
		// Stopping here lets the next test's setUp start its own backend.
		backend.stop();
	}

	@Test
	public void signInGivesATokenAndRefusesAWrongPasswordOrLocale() throws Exception {
		// JobSupport.login returns the token String on success and the failed ResponseEntity
		// otherwise, which is why the next checks cast its result.
		assertTrue(JobSupport.login(activity, "anna", "anna123") instanceof String);

		// Correct user with a wrong password gives 401.
		assertEquals(401, ((ResponseEntity<?>) JobSupport.login(activity, "anna", "wrong")).getStatusCode().value());

		// LoginActivity retries with the locale that a 400 carries
		MondoPreferences.getInstance(activity).setLocale("nb-NO");
		// The same valid credentials with the locale set to nb-NO are refused with 400, and the
		// body names sv-SE as the user's country code; the unchecked cast relies on login
		// returning the response on failure.
		ResponseEntity<WSLoginResponse> wrongLocale = (ResponseEntity<WSLoginResponse>) JobSupport.login(activity, "anna", "anna123");
		assertEquals(400, wrongLocale.getStatusCode().value());
		assertEquals("sv-SE", wrongLocale.getBody().getCountryCode());
	}

	@Test
	public void userInfoOfTheSignedInUser() throws Exception {
		// Signs in as bertil so that the user-info request is answered for that user and not for
		// anna.
		JobSupport.signIn(activity, "bertil", "bertil123");
		AtomicReference<WSUserInfoResponse> info = new AtomicReference<>();
		// A failure calls fail inside the callback, so a failing request fails the test rather
		// than leaving the reference empty.
		new LoadUserInfoTask(new ILoadUserInfoListener() {
			public void loadUserInfoSuccess(ResponseEntity<WSUserInfoResponse> r) { info.set(r.getBody()); }
			public void loadUserInfoFailed(Exception e, ResponseEntity<WSUserInfoResponse> r) { fail(e + " " + r); }
		}, activity).execute();

		WSUserInfoResponse.WSUserInfo user = JobSupport.await(info).getResult();
		assertEquals("bertil", user.getUserName());
		// The customer number is the one the replacement backend holds for bertil.
		assertEquals("100002", user.getCustomerNumber());
	}

	@Test
	public void libraryIdsAndTheLibraryPageByPage() throws Exception {
		JobSupport.signIn(activity, "anna", "anna123");
		List<String> ids = libraryIds();
		// All 23 titles in anna's library are listed when every format the app uses is asked for.
		assertEquals(23, ids.size());

		List<Book> books = new ArrayList<>();
		// Two pages of 20 cover the 23 books: page 1 gives 20 and page 2 the remaining 3, so the
		// combined list again holds 23.
		for (int page = 1; page <= 2; page++) {
			WSLibraryResponse lib = libraryPage(page);
			// Each page reports the full total, 23, not the count on that page, together with its
			// own page number.
			assertEquals(23, lib.getTotalNumberOfBooks().intValue());
			assertEquals(page, lib.getPageReturned().intValue());
			for (WSBookResponse ws : lib.getLibrary()) {
				books.add(new Book(ws));
			}
		}
		assertEquals(23, books.size());
		// Indexes into the combined list: 15 and 16 are the 16th and 17th books of page 1, and 20
		// is the first book of page 2.
		Book single = books.get(15), subscribed = books.get(16), audiobook = books.get(20);
		// The last product ID of the ID listing matches the last book of the paged listing.
		assertEquals(ids.get(22), books.get(22).getProductId());
		assertEquals(12, single.getPhysicalFormat().intValue());
		assertEquals(1, subscribed.getLibraryStatus().intValue());
		assertEquals(4, audiobook.getPhysicalFormat().intValue());
		assertEquals(0, audiobook.getLibraryStatus().intValue());
	}

	@Test
	public void downloadLinksForEbooksAndAudiobooksAndAStreamLink() throws Exception {
		JobSupport.signIn(activity, "anna", "anna123");

		// Each book built here carries only an EAN, a library status and a physical format, which
		// is all the download-link task is given; status 0 with format 10 yields a watermarked
		// EPUB link.
		WSGetDownloadUrlResponse.WSGetDownloadUrlResult epub = downloadUrl(book("9789100010003", 0, 10)).getBody().getResult();
		assertEquals("EpubWatermark", epub.geteProdVersion());
		assertTrue(epub.getLinks().get(0).getUrl().endsWith(".epub"));
		// a subscription e-book is asked without formats and comes as an ACSM (DeviceUtils: xml)
		assertEquals("Epub", downloadUrl(book("9789100010164", 1, 10)).getBody().getResult().geteProdVersion());
		// Status 0 with format 4 yields a single-file MP3 link.
		WSGetDownloadUrlResponse.WSGetDownloadUrlResult mp3 = downloadUrl(book("9789100010201", 0, 4)).getBody().getResult();
		assertEquals("MP3SingleFile", mp3.geteProdVersion());
		assertTrue(mp3.getLinks().get(0).getUrl().endsWith(".mp3"));

		AtomicReference<WSGetPurchasedStreamUrlResponse> stream = new AtomicReference<>();
		// Only the purchased-stream callbacks record anything, because a purchased book (status 0)
		// is asked for; the subscription ones are left empty.
		GetPurchasedStreamUrlTask task = new GetPurchasedStreamUrlTask(new IGetStreamUrlListener() {
			public void getPurchasedStreamUrlSuccess(ResponseEntity<WSGetPurchasedStreamUrlResponse> r) { stream.set(r.getBody()); }
			public void getPurchasedStreamUrlFailed(Exception e, ResponseEntity<WSGetPurchasedStreamUrlResponse> r) { fail(e + " " + r); }
			public void getSubscriptionStreamUrlSuccess(ResponseEntity<WSGetSubscriptionStreamUrlResponse> r) { }
			public void getSubscriptionStreamUrlFailed(Exception e, ResponseEntity<WSGetSubscriptionStreamUrlResponse> r) { }
		}, activity);
		// The book is set before execute so the task has a title to ask for.
		task.setBook(book("9789100010201", 0, 4));
		task.execute();
		// The stream link must be accepted by Utils.createChecksumedUrl, which has to give a
		// non-null URL for it.
		assertNotNull(Utils.createChecksumedUrl(JobSupport.await(stream).getResult().getLinks().get(0).getUrl()));
	}

	@Test
	public void noDownloadLinkForATitleTheUserDoesNotOwn() throws Exception {
		JobSupport.signIn(activity, "anna", "anna123");
		// bertil's e-book
		assertEquals(401, downloadUrl(book("9789100010232", 0, 10)).getStatusCode().value());
	}

	@Test
	public void readingPositionAndBookmarksAreSavedAndLoadedBack() throws Exception {
		JobSupport.signIn(activity, "anna", "anna123");
		// ISBN10, page location 12 and read position loc are the values that come back in the
		// loaded position string further down.
		Book book = book("9789100010003", 0, 10);
		book.setISBN10("9100010006");
		book.setPageLocation(12);
		book.setReadPos("loc");
		Bookmark mark = new Bookmark();
		mark.setChapterIndex(2);
		mark.setPageNumber(5.0);
		mark.setBookMarkPercentage(0.25);
		book.getBookmarks().add(mark);
		// Holds only the latest event, so each sync call is awaited before the next one is
		// started.
		BookListener listener = new BookListener();
		SyncManager sync = new SyncManager();
		sync.setBooklistener(listener);

		// nothing saved yet: 404, so the reader keeps its local bookmarks
		sync.loadBookmarkFromBackend(book, activity);
		assertEquals("load bookmarks failed", JobSupport.await(listener.event));

		// Position and bookmarks are saved in two separate requests, each reported by its own
		// callback.
		sync.saveBookPosToBackend(book, activity);
		assertEquals("saved position", JobSupport.await(listener.event));
		sync.saveBookmarkToBackend(book, activity);
		assertEquals("saved bookmarks", JobSupport.await(listener.event));

		sync.loadBookPosFromBackend(book, activity);
		// The loaded position data carries the saved page location 12 and read position loc.
		assertEquals("android,1,[12][loc]", JobSupport.await(listener.event));
		sync.loadBookmarkFromBackend(book, activity);
		// The loaded bookmark data carries the chapter index 2, page 5.0 and percentage 0.25 of
		// the one bookmark saved above.
		assertEquals("2,5.0,0.25", JobSupport.await(listener.event));
	}

	@Test
	public void audiobookPositionIsSavedAndLoadedBack() throws Exception {
		JobSupport.signIn(activity, "anna", "anna123");
		Book book = book("9789100010201", 0, 4);
		// 65000 ms is saved; the later load gives 65000 − 3000 = 62000.
		book.setAudioPos(65000);
		AtomicReference<Object> event = new AtomicReference<>();
		SyncManager sync = new SyncManager();
		sync.setAudioBooklistener(new ISyncManagerAudioBookPosListener() {
			public void onLoadAudioPosSyncSuccess(AudioPosition pos, Book b) { event.set(pos); }
			public void onLoadAudioPosSyncFailed(Exception e, Book b) { event.set("load failed"); }
			public void onSaveAudioPosSyncSuccess(Book b) { event.set("saved"); }
			public void onSaveAudioPosSyncFailed(Exception e, Book b) { event.set("save failed"); }
		});

		sync.saveAudioPosToBackend(book, activity);
		// The save is awaited before the load starts, so the load finds the saved position.
		assertEquals("saved", JobSupport.await(event));
		sync.loadAudioPosFromBackend(book, activity);
		// saved 3 s before the current position
		assertEquals(62000, ((AudioPosition) JobSupport.await(event)).getPositionInMillis());
	}

	@Test
	public void anAudiobookPositionLoadAnswersWithItsOwnBook() throws Exception {
		JobSupport.signIn(activity, "anna", "anna123");
		// Two audiobooks: the load is for the first while a save for the second is started
		// straight after it.
		Book first = book("9789100010201", 0, 4), second = book("9789100010218", 0, 4);
		AtomicReference<Book> loadedFor = new AtomicReference<>();
		SyncManager sync = new SyncManager();
		sync.setAudioBooklistener(new ISyncManagerAudioBookPosListener() {
			public void onLoadAudioPosSyncSuccess(AudioPosition pos, Book b) { loadedFor.set(b); }
			public void onLoadAudioPosSyncFailed(Exception e, Book b) { loadedFor.set(b); }
			public void onSaveAudioPosSyncSuccess(Book b) { }
			public void onSaveAudioPosSyncFailed(Exception e, Book b) { }
		});

		sync.loadAudioPosFromBackend(first, activity);
		// the next book's position is saved before the load answers
		sync.saveAudioPosToBackend(second, activity);
		// assertSame requires the very Book object passed to the load, so the load's callback must
		// carry its own request's book, not the one handled last.
		assertSame(first, JobSupport.await(loadedFor));
	}

	@Test
	public void finishedListeningSessionsAreReportedAndThenDropped() throws Exception {
		JobSupport.signIn(activity, "anna", "anna123");
		// A finished session for anna with end position 65000 is stored locally before reporting.
		AudioSessionRepository repo = new AudioSessionRepository(activity);
		AudioSession session = new AudioSession();
		session.setUserName("anna");
		session.setProductId("10023");
		session.setUsageId("usage-1");
		session.setStartDate(System.currentTimeMillis());
		session.setStartPosition(0);
		session.setEndPosition(65000);
		session.setFinished(true);
		repo.create(session);

		// Reporting runs in the background, so the loop polls the repository for up to 10 seconds,
		// idling through JobSupport between checks, until anna has no finished sessions left.
		SubscriptionManager.getInstance(activity).reportOfflineAudioSessions();
		long end = System.currentTimeMillis() + 10000;
		while (!repo.getAllFinishedSessionsForUser("anna").isEmpty() && System.currentTimeMillis() < end) {
			JobSupport.idle();
		}
		// Once reported, the finished session is removed from the local store.
		assertTrue(repo.getAllFinishedSessionsForUser("anna").isEmpty());
	}

	@Test
	public void startingAnotherBookClosesTheOpenSessionOfThePreviousOne() {
		// A new user name on each run means no finished sessions from earlier runs share it, so
		// the size check sees only this test's session.
		String user = "listener" + System.nanoTime();
		MondoPreferences.getInstance(activity).setUsername(user);
		Book first = book("9789100010225", 1, 4), second = book("9789100010218", 1, 4);
		first.setProductId("10023");
		second.setProductId("10022");
		// Both books are stored in the library with download state 1 before any session starts.
		for (Book b : Arrays.asList(first, second)) {
			b.setDownloadState(1);
			new LibraryRepository(activity).createOrUpdate(b);
		}
		// The stored audio position 40000 of the first book is what later appears as its session's
		// end position.
		first.setAudioPos(40000);
		new LibraryRepository(activity).update(first);

		SubscriptionManager.getInstance(activity).sessionStarted(first, 0);
		// Starting the second book while the first book's session is still open.
		SubscriptionManager.getInstance(activity).sessionStarted(second, 0);

		// the first book's session is closed at its stored position, ready to report
		List<AudioSession> finished = new AudioSessionRepository(activity).getAllFinishedSessionsForUser(user);
		// Only the first book's session is finished; the second book's session is still open and
		// is not counted.
		assertEquals(1, finished.size());
		assertEquals("10023", finished.get(0).getProductId());
		assertEquals(40000, finished.get(0).getEndPosition());
	}

	@Test
	public void aRemovedBookLeavesTheLibrary() throws Exception {
		JobSupport.signIn(activity, "anna", "anna123");
		AtomicReference<WSRemoveBookResponse> removed = new AtomicReference<>();
		// The book is given only its product ID, which the removal request needs.
		Book book = new Book("10017");
		new RemoveBookTask(new IRemoveBookListener() {
			public void removeBookSuccess(ResponseEntity<WSRemoveBookResponse> r) { removed.set(r.getBody()); }
			public void removeBookFailed(Exception e, ResponseEntity<WSRemoveBookResponse> r) { fail(e + " " + r); }
		}, book).execute();

		// The removal answers with exactly the removed product ID.
		assertEquals(Arrays.asList("10017"), JobSupport.await(removed).getResult().getProductIds());
		// A fresh ID listing afterwards no longer contains the removed title.
		assertFalse(libraryIds().contains("10017"));
	}

	// helpers


	/** Signs in through SessionManager as LoginActivity does: the token, or the failed response. */

	/** Signs in, then stores the account, its token and the user name as LoginActivity.finishLogin does. */

	private List<String> libraryIds() throws InterruptedException {
		// Gets every product ID in the signed-in user's library and fails the test if the request
		// fails.
		AtomicReference<List<String>> ids = new AtomicReference<>();
		GetAllLibraryIdsTask task = new GetAllLibraryIdsTask(activity);
		task.setGetAllLibraryIdsTaskListener(new IGetAllLibraryIdsListener() {
			public void getAllLibraryIdsSuccess(ResponseEntity<WSAllLibraryIdsResponse> r) { ids.set(r.getBody().getResult().getProductIds()); }
			public void getAllLibraryIdsFailed(Exception e, ResponseEntity<WSAllLibraryIdsResponse> r) { fail(e + " " + r); }
		});
		// Asks for every format the app uses, so the count includes e-books and audiobooks alike.
		task.getWantedFormats().addAll(Arrays.asList(MondoConstants.WS_USED_LIBRARY_E_PROD_FORMATS));
		task.execute();
		return JobSupport.await(ids);
	}

	/**
	 * Loads one page of the library at 20 books per page, with the same formats as the ID listing.
	 */
	private WSLibraryResponse libraryPage(int page) throws InterruptedException {
		AtomicReference<WSLibraryResponse> lib = new AtomicReference<>();
		LoadLibraryTask task = new LoadLibraryTask(new ILoadLibraryListener() {
			public void loadLibrarySuccess(ResponseEntity<WSLibraryResponse> r) { lib.set(r.getBody()); }
			public void loadLibraryFailed(Exception e, ResponseEntity<WSLibraryResponse> r) { fail(e + " " + r); }
		}, activity);
		task.setPage(page);
		task.setPageSize(20);
		task.getWantedFormats().addAll(Arrays.asList(MondoConstants.WS_USED_LIBRARY_E_PROD_FORMATS));
		task.execute();
		return JobSupport.await(lib);
	}

	/**
	 * Records the response for success and failure alike, so callers can check status codes such
	 * as 401 as well as links.
	 */
	private ResponseEntity<WSGetDownloadUrlResponse> downloadUrl(Book book) throws InterruptedException {
		AtomicReference<ResponseEntity<WSGetDownloadUrlResponse>> res = new AtomicReference<>();
		GetDownloadUrlTask task = new GetDownloadUrlTask(new IGetDownloadUrlListener() {
			public void getDownloadUrlSuccess(Book b, ResponseEntity<WSGetDownloadUrlResponse> r) { res.set(r); }
			public void getDownloadUrlFailed(Book b, Exception e, ResponseEntity<WSGetDownloadUrlResponse> r) { res.set(r); }
		}, activity);
		task.setBook(book);
		task.execute();
		return JobSupport.await(res);
	}

	/**
	 * Builds a Book with only an EAN, library status and physical format, which is all the
	 * download and stream requests in these tests need.
	 */
	private static Book book(String ean, int libraryStatus, int physicalFormat) {
		Book book = new Book();
		book.setEAN(ean);
		book.setLibraryStatus(libraryStatus);
		book.setPhysicalFormat(physicalFormat);
		return book;
	}

	/** Records what SyncManager reports for e-book positions and bookmarks. */
	private static class BookListener implements ISyncManagerBookPosListener {
		/**
		 * Set by every callback: a fixed text for saves and failures, and the raw result data for
		 * successful loads.
		 */
		final AtomicReference<Object> event = new AtomicReference<>();
		/**
		 * Stores the raw position data so the test can compare it as a single string.
		 */
		public void onLoadBookPosSyncSuccess(WSLoadBookPositionResponse r) { event.set(r.getResult().getData()); }
		public void onLoadBookPosSyncFailed(Exception e, Book book) { event.set("load position failed"); }
		public void onSaveBookPosSyncSuccess(Book book) { event.set("saved position"); }
		public void onSaveBookPosSyncFailed(Exception e, Book book) { event.set("save position failed"); }
		public void onSaveBookmarkSyncSuccess(WSBaseResponse r) { event.set("saved bookmarks"); }
		public void onSaveBookmarkSyncFailed(Exception e, Book book) { event.set("save bookmarks failed"); }
		/**
		 * Stores the raw bookmark data, which the test compares as a comma-separated string.
		 */
		public void onLoadBookmarkSyncSuccess(WSLoadBookmarkResponse r) { event.set(r.getResult().getData()); }
		public void onLoadBookmarkSyncFailed(Exception e, Book book) { event.set("load bookmarks failed"); }
	}

	/** Runs the main looper (where tasks report) until the reference is set, then takes its value. */

}
