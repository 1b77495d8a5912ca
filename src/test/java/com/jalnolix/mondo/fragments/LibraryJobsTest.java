/*
 * Runs library scenarios end to end under Robolectric. Most tests store any starting rows and
 * files, sign in against a local replacement backend, launch MainActivity and wait until the All
 * counter shows the expected count with no refresh running; then they work the LibraryFragment's
 * list. Robolectric neither fetches downloads nor draws frames, so hostCompletes fetches the
 * enqueued URL, sets the status and broadcasts completion, and frames draws the window on each 50
 * ms step so animations move. Setup resets the database helper and preferences, uses up download
 * id 0 and binds AudioPlayerService's binder. Teardown destroys the activity only if one was
 * launched, and stops the backend unless a test already has.
 */
package com.jalnolix.mondo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.jalnolix.mondo.JobSupport;
import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.adapters.LibraryBaseBookAdapter;
import com.jalnolix.mondo.adapters.LibraryGridBookAdapter;
import com.jalnolix.mondo.adapters.LibraryListBookAdapter;
import com.jalnolix.mondo.audio.AudioPlayerService;
import com.jalnolix.mondo.backend.ReplacementBackend;
import com.jalnolix.mondo.dal.DatabaseManager;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.webservices.MondoDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * The library jobs through MainActivity and its LibraryFragment against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	private ReplacementBackend backend;
	/**
	 * Set by the test that stops the backend itself, so teardown does not stop it a second time.
	 */
	private boolean backendStopped;
	/**
	 * A plain activity that serves as the context for preferences, repositories and files, before
	 * and after MainActivity exists.
	 */
	private Activity start;
	/**
	 * Null until launch runs; teardown checks it because the DRM test never launches.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ServiceController<AudioPlayerService> audioService;

	@Before
	public void setUp() throws Exception {
		start = Robolectric.buildActivity(Activity.class).setup().get();
		// Clears any session left from an earlier test.
		SessionManager.getInstance(start).destroy();
		// the database helper and the preferences outlive a test: start from this test's files
		DatabaseManager.releaseHelper();
		// View 0 is the grid, as the grid-or-list test reads back after choosing the grid.
		MondoPreferences.getInstance(start).setFilter(0);
		MondoPreferences.getInstance(start).setLibraryView(0);
		backend = JobSupport.startBackend(start);
		// Robolectric numbers downloads from 0, the platform from 1; the app reads 0 as "none"
		DownloadManager dm = (DownloadManager) start.getSystemService(Context.DOWNLOAD_SERVICE);
		// Enqueuing and removing one request uses up id 0, so the app's first real download gets
		// an id that enqueued can tell from none.
		dm.remove(dm.enqueue(new DownloadManager.Request(Uri.parse(backend.getBaseUrl()))));
		// the player service MainActivity binds once an AudioPlayer exists (Robolectric binds none itself)
		audioService = Robolectric.buildService(AudioPlayerService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(start, AudioPlayerService.class), audioService.get().onBind(null));
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (!backendStopped) {
			backend.stop();
		}
		audioService.destroy();
	}

	@Test
	public void openingTheLibrarySavesTheUserPrunesWhatIsNoLongerOwnedAndLoadsEveryPage() throws Exception {
		// a book anna does not own, downloaded on this device
		Book gone = stored("10024", "9789100010232", 10, 1);
		File goneFile = file(gone, "10024.epub");
		// Blank email and customer number, so the asserts show that the sync wrote them.
		MondoPreferences.getInstance(start).setEmail("");
		MondoPreferences.getInstance(start).setCustomerNumber("");

		open("anna", "anna123", 23);

		assertEquals("anna@example.com", MondoPreferences.getInstance(start).getEmail());
		assertEquals("100001", MondoPreferences.getInstance(start).getCustomerNumber());
		// The row and its file are both pruned.
		assertNull(book("10024"));
		assertFalse(goneFile.exists());
		// the last title is on the second page
		assertEquals("Berättelser från skären", book("10023").getTitle());
		View header = main.getWindow().getDecorView();
		// 19 ebooks, 3 audiobooks and 1 single make the 23.
		assertEquals("19", text(header, R.id.filter_ebooks_numberText));
		assertEquals("3", text(header, R.id.filter_audio_numberText));
		assertEquals("1", text(header, R.id.filter_singles_numberText));
	}

	@Test
	public void withoutTheBackendTheMessageShowsAndTheSamplesAndSideloadedBooksAppearWithDrawnCovers() throws Exception {
		// Signed in while the backend runs, then the backend is stopped, so the launch's sync
		// fails.
		sideloaded("egen.epub");
		JobSupport.signIn(start, "anna", "anna123");
		backend.stop();
		backendStopped = true;

		launch();
		assertTrue(JobSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));

		assertEquals(main.getString(R.string.load_library_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// counted once the samples and the sideloaded book are in
		assertEquals("4", text(main.getWindow().getDecorView(), R.id.filter_all_numberText));
		assertEquals("4", text(main.getWindow().getDecorView(), R.id.filter_ebooks_numberText));
		frames(100);
		// One sideloaded book and three samples, all ebooks, sorted by title.
		assertEquals(Arrays.asList("egen", "provlas_jalnolix_dikter", "provlas_jalnolix_fyren", "provlas_jalnolix_sommarstugan"), titles());
		for (Book b : adapter().getmBooks()) {
			assertEquals(3, b.getLibraryStatus().intValue());
			// Looked up in the image loader's disk cache under the book's cover URL; a non-empty
			// file there means a cover was drawn and stored.
			File cover = ImageLoader.getInstance().getDiskCache().get(b.getCoverUrl());
			assertTrue(b.getTitle() + " has a cover", cover != null && cover.length() > 0);
		}
	}

	@Test
	public void rightAfterTheSyncTheTabsCountTheSideloadedBooks() throws Exception {
		sideloaded("egen.epub");
		// Five books for the second user, four of them ebooks once the sideloaded one is counted
		// right after the sync.
		open("bertil", "bertil123", 5);
		assertEquals("4", text(main.getWindow().getDecorView(), R.id.filter_ebooks_numberText));
		assertEquals(5, adapter().getmBooks().size());
	}

	@Test
	public void pullToRefreshRunsTheSyncAgain() throws Exception {
		open("anna", "anna123", 23);
		// Added after the first sync and not downloaded, so only a new sync can prune it.
		Book gone = stored("10024", "9789100010232", 10, 0);

		PullToRefreshLayout layout = fragment().getmPullToRefreshLayout();
		// A vertical pull from 10 px down to half the layout's height, over 100 ms.
		float x = layout.getWidth() / 2f, from = 10, to = 10 + layout.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, to, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, to, 0));
		// The header shows as soon as the refresh starts.
		assertTrue(layout.getHeaderView().isShown());

		// Done when the row is pruned and the header has hidden.
		assertTrue(JobSupport.waitUntil(() -> book(gone.getProductId()) == null && !layout.getHeaderView().isShown()));
		assertEquals(23, new LibraryRepository(start).getAll().size());
	}

	@Test
	public void filterTabsShowOnlyTheirKind() throws Exception {
		open("anna", "anna123", 23);

		tab(R.id.filterAudioButton);
		// titles sorts, so this order is alphabetical, not the adapter's.
		assertEquals(Arrays.asList("Berättelser från skären", "Nattens vägar", "Resan hem"), titles());
		tab(R.id.filterSinglesButton);
		assertEquals(Arrays.asList("Kort om regn"), titles());
		tab(R.id.filterEbooksButton);
		assertEquals(19, titles().size());
		for (Book b : adapter().getmBooks()) {
			// Every ebook has physical format 10, the value stored pairs with EPUB files.
			assertEquals(10, b.getPhysicalFormat().intValue());
		}
		tab(R.id.filterAllButton);
		assertEquals(23, titles().size());
	}

	@Test
	public void gridOrListFromTheMenuIsKeptForTheNextStart() throws Exception {
		open("anna", "anna123", 23);
		assertTrue(adapter() instanceof LibraryGridBookAdapter);

		// The menu's list item swaps the adapter; cell then checks the row's title view.
		shadowOf(main).clickMenuItem(R.id.library_list_item);
		frames(100);
		assertTrue(adapter() instanceof LibraryListBookAdapter);
		assertEquals(23, adapter().getmBooks().size());
		cell("Resan hem"); // a row with its title

		controller.pause().stop().destroy();
		// A fresh launch reads the saved view preference.
		launch();
		assertTrue(adapter() instanceof LibraryListBookAdapter);

		shadowOf(main).clickMenuItem(R.id.library_grid_item);
		assertTrue(adapter() instanceof LibraryGridBookAdapter);
		// Choosing the grid writes view 0 back.
		assertEquals(0, MondoPreferences.getInstance(start).getLibraryView());
	}

	@Test
	public void tappingACoverShowsTheBookDetailsAndTappingAgainHidesThem() throws Exception {
		open("anna", "anna123", 23);
		tab(R.id.filterAudioButton);

		// A subscription audiobook, whose details show the remove control at full alpha and the
		// taller height.
		View subscribed = cell("Berättelser från skären");
		View details = tapCover(subscribed);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals(main.getResources().getDimensionPixelSize(R.dimen.bookdetails_height_with_remove), details.getHeight());
		assertEquals("Berättelser från skären", text(details, R.id.title_text));
		assertEquals("Gun Vass", text(details, R.id.author_text));
		assertEquals("Uppläsare: Peter Lo", text(details, R.id.read_by));
		assertEquals("SV, 2013", text(details, R.id.lang_year));
		assertEquals(main.getString(R.string.listen_book), text(details, R.id.openBookLabel));
		assertFalse(((Switch) details.findViewById(R.id.onlineToggleButton)).isChecked());
		assertEquals(1f, details.findViewById(R.id.removeBookContainer).getAlpha(), 0f);

		// a purchase has no remove control
		View purchased = cell("Resan hem");
		// A purchased book gets the standard height, with the remove control transparent.
		View purchasedDetails = tapCover(purchased);
		assertEquals(main.getResources().getDimensionPixelSize(R.dimen.bookdetails_height), purchasedDetails.getHeight());
		assertEquals(0f, purchasedDetails.findViewById(R.id.removeBookContainer).getAlpha(), 0f);

		// A second tap on the same cover hides the details.
		tapCover(purchased);
		assertEquals(View.GONE, purchasedDetails.getVisibility());
	}

	@Test
	public void anEbookDownloadsThroughTheDownloadManagerWithItsProgress() throws Exception {
		open("anna", "anna123", 23);
		tab(R.id.filterSinglesButton);
		View cell = cell("Kort om regn");
		View details = tapCover(cell);
		// Not downloaded yet, so the action reads download.
		assertEquals(main.getString(R.string.download_book), text(details, R.id.openBookLabel));

		details.findViewById(R.id.openBookButton).performClick();
		long id = enqueued("10016");
		assertEquals(main.getString(R.string.loading_progress_text) + " 0%", text(cell, R.id.loadingHeading));

		// the download provider's cursor as the fragment's download loader hands it on (Robolectric's
		// cursor can neither notify a loader nor give the byte counts)
		MatrixCursor running = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
		// 500 of 1000 bytes gives the 50% shown.
		running.addRow(new Object[] {id, DownloadManager.STATUS_RUNNING, 500, 1000});
		fragment().onLoadFinished(null, running);
		assertEquals(main.getString(R.string.loading_progress_text) + " 50%", text(cell, R.id.loadingHeading));

		// The host fetches the file and broadcasts completion.
		hostCompletes(id, true);
		assertTrue(JobSupport.waitUntil(() -> book("10016").getDownloadState() == 1));
		frames(100);
		File folder = new File(start.getExternalFilesDir(null), "9789100010157");
		// Saved in the book's EAN folder under the product id, with no temp_ file left.
		assertTrue(new File(folder, "10016.epub").length() > 0);
		assertFalse(new File(folder, "temp_10016.epub").exists());
		assertEquals(main.getString(R.string.read_book), text(details, R.id.openBookLabel));
	}

	@Test
	public void anAudiobookDownloadsFromTheOfflineSwitchAndAFailedDownloadIsReported() throws Exception {
		open("anna", "anna123", 23);
		tab(R.id.filterAudioButton);

		// For an audiobook, the offline switch starts the download.
		tapCover(cell("Resan hem")).findViewById(R.id.onlineToggleButton).performClick();
		hostCompletes(enqueued("10021"), true);
		assertTrue(JobSupport.waitUntil(() -> book("10021").getDownloadState() == 1));
		assertTrue(new File(start.getExternalFilesDir(null), "9789100010201/10021.mp3").length() > 0);

		tapCover(cell("Nattens vägar")).findViewById(R.id.onlineToggleButton).performClick();
		// A failed download shows the error and resets the state to 0.
		hostCompletes(enqueued("10022"), false);
		assertTrue(JobSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(main.getString(R.string.download_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, book("10022").getDownloadState().intValue());
	}

	@Test
	public void aDownloadThatFailedWhileTheLibraryWasInTheBackgroundCanBeStartedAgain() throws Exception {
		open("anna", "anna123", 23);
		tab(R.id.filterAudioButton);
		tapCover(cell("Nattens vägar")).findViewById(R.id.onlineToggleButton).performClick();
		long first = enqueued("10022");

		// The failure arrives while the activity is paused; after resume the state is 0 and the
		// switch can enqueue again.
		controller.pause();
		hostCompletes(first, false);
		controller.resume();
		frames(100);
		assertEquals(0, book("10022").getDownloadState().intValue());
		tapCover(cell("Nattens vägar")).findViewById(R.id.onlineToggleButton).performClick();
		enqueued("10022");
	}

	@Test
	public void aCompletionForAProductNoLongerInTheLibraryIsIgnored() throws Exception {
		open("anna", "anna123", 23);
		// A completion for 10024, which the library does not hold, must not create its row.
		main.sendBroadcast(new Intent(MondoDownloadManager.DOWNLOAD_COMPLETE)
				.putExtra(MondoDownloadManager.DOWNLOADED_BOOK_ID, "10024"));
		frames(100);
		assertNull(book("10024"));
	}

	@Test
	public void aFulfilledDrmBookIsKeptWhenItsCopyCannotBeWritten() throws Exception {
		Book book = stored("10017", "9789100010164", 10, 2);
		File fulfilled = new File(start.getCacheDir(), "Midnattssolen.epub");
		try (OutputStream out = new FileOutputStream(fulfilled)) {
			out.write(new byte[1000]);
		}
		// something else already holds the book's file name
		new File(start.getExternalFilesDir(null), "9789100010164/10017.epub").mkdirs();

		// mkdirs left a directory at the book's file path, so the copy cannot be written; the move
		// reports false and the fulfilled file stays.
		assertFalse(DeviceUtils.moveDRMBookFile(book, fulfilled.getPath()));
		assertTrue(fulfilled.exists());
	}

	@Test
	public void turningTheOfflineSwitchOffAsksThenDeletesTheFileOrCancelsTheDownload() throws Exception {
		// Stored as downloaded with a file, so the switch starts checked.
		File file = file(stored("10021", "9789100010201", 4, 1), "10021.mp3");
		open("anna", "anna123", 23);
		tab(R.id.filterAudioButton);

		View details = tapCover(cell("Resan hem"));
		assertTrue(((Switch) details.findViewById(R.id.onlineToggleButton)).isChecked());
		details.findViewById(R.id.onlineToggleButton).performClick();
		// Turning the switch off asks to delete; yes removes the file and resets the state.
		confirm(R.string.delete_book_confirm, DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(0, book("10021").getDownloadState().intValue());

		Switch other = (Switch) tapCover(cell("Nattens vägar")).findViewById(R.id.onlineToggleButton);
		other.performClick();
		// The other book is switched on, enqueued, then switched off in mid download.
		long id = enqueued("10022");
		other.performClick();
		confirm(R.string.cancel_download_confirm, DialogInterface.BUTTON_POSITIVE);
		// Yes cancels the request, which leaves the download manager.
		assertNull(shadowOf(downloads()).getRequest(id));
		assertEquals(0, book("10022").getDownloadState().intValue());
	}

	@Test
	public void aSubscriptionBookAndASideloadedBookAreRemovedFromTheLibrary() throws Exception {
		File sideloaded = sideloaded("egen.epub");
		File downloaded = file(stored("10023", "9789100010225", 4, 1), "10023.mp3");
		// 24 with the sideloaded book.
		open("anna", "anna123", 24);

		tab(R.id.filterAudioButton);
		tapCover(cell("Berättelser från skären")).findViewById(R.id.removeBookButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the book.
		assertEquals(main.getString(R.string.remove_message, "Berättelser från skären"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removing the book deletes its row and its downloaded file.
		assertTrue(JobSupport.waitUntil(() -> book("10023") == null));
		assertFalse(downloaded.exists());
		frames(500);
		assertEquals(Arrays.asList("Nattens vägar", "Resan hem"), titles());

		tab(R.id.filterEbooksButton);
		View details = tapCover(cell("egen"));
		// A sideloaded book also gets the remove control and the taller details.
		assertEquals(main.getResources().getDimensionPixelSize(R.dimen.bookdetails_height_with_remove), details.getHeight());
		details.findViewById(R.id.removeBookButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(500);
		assertFalse(sideloaded.exists());
		assertFalse(titles().contains("egen"));
		assertEquals(0, new LibraryRepository(start).getSideloadedBooks().size());
	}

	@Test
	public void goingOfflineDimsAndBlocksBooksNotDownloadedAndComingBackReloads() throws Exception {
		file(stored("10021", "9789100010201", 4, 1), "10021.mp3");
		// in the list, which dims its own covers
		MondoPreferences.getInstance(start).setLibraryView(1);
		open("anna", "anna123", 23);
		tab(R.id.filterAudioButton);

		// Offline, books not downloaded dim to 0.4 while the downloaded one stays at 1.
		connectivity(false);
		assertEquals(0.4f, cell("Nattens vägar").findViewById(R.id.cdCoverContainer).getAlpha(), 0f);
		assertEquals(1f, cell("Resan hem").findViewById(R.id.cdCoverContainer).getAlpha(), 0f);
		View open = tapCover(cell("Nattens vägar")).findViewById(R.id.openBookButton);
		// The open button is disabled, and a tap anyway adds no player fragment.
		assertFalse(open.isEnabled());
		open.performClick();
		frames(100);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("mini_audioplayer"));

		// Back online, the dimmed cover returns to full alpha.
		connectivity(true);
		assertEquals(1f, cell("Nattens vägar").findViewById(R.id.cdCoverContainer).getAlpha(), 0f);
	}

	// helpers

	/** Signs in as the app does, opens MainActivity and waits for the library sync. */
	private void open(String user, String password, int books) throws Exception {
		JobSupport.signIn(start, user, password);
		launch();
		// Both are polled together: the All counter must show the expected number and the
		// pull-to-refresh header must be gone.
		assertTrue(JobSupport.waitUntil(() -> String.valueOf(books).equals(text(main.getWindow().getDecorView(), R.id.filter_all_numberText))
				&& !fragment().getmPullToRefreshLayout().getHeaderView().isShown()));
		frames(100);
	}

	/** Starts MainActivity with the Intent SessionManager.launchMainActivity uses once a token is there. */
	private void launch() {
		Intent intent = new Intent(start, MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
	}

	private LibraryFragment fragment() {
		return main.getmLibraryFragment();
	}

	private ListView list() {
		return (ListView) main.findViewById(android.R.id.list);
	}

	private LibraryBaseBookAdapter adapter() {
		// The list wraps the book adapter because of its filter header, so it is unwrapped to
		// reach the books.
		return (LibraryBaseBookAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private void tab(int id) throws Exception {
		main.findViewById(id).performClick();
		frames(100);
	}

	/** The grid cell or list row showing the book, scrolled to as a user would. */
	private View cell(String title) throws Exception {
		List<Book> books = adapter().getmBooks();
		int index = -1;
		// No break, so with repeated titles the last match is used.
		for (int i = 0; i < books.size(); i++) {
			if (title.equals(books.get(i).getTitle())) {
				index = i;
			}
		}
		assertTrue(title + " is in the library", index >= 0);
		boolean grid = adapter() instanceof LibraryGridBookAdapter;
		// Grid rows hold two books, and one header row is assumed: index 5 is position 3, right
		// cell.
		int position = (grid ? index / 2 : index) + 1; // after the filter header
		// setSelection scrolls the row to the top, so getChildAt, which counts from the first
		// visible row, finds it.
		list().setSelection(position);
		frames(100);
		View row = list().getChildAt(position - list().getFirstVisiblePosition());
		if (!grid) {
			assertEquals(title, text(row, R.id.libListTitle));
			return row;
		}
		return row.findViewById(index % 2 == 0 ? R.id.leftGrid : R.id.rightGrid);
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// Null when the parent has no such view.
		return view == null ? null : view.getText().toString();
	}

	/** Lets the clock run and draws the window, as the display would, so animations advance. */
	private void frames(long ms) throws Exception {
		// The bound is inclusive: frames(100) runs three 50 ms steps, 150 ms in all, and
		// frames(500) runs eleven, 550 ms.
		for (long t = 0; t <= ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			View decor = main == null ? null : main.getWindow().getDecorView();
			// Drawn only once laid out: main is null before launch, and a zero width means no
			// layout yet.
			if (decor != null && decor.getWidth() > 0) {
				decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
		JobSupport.idle();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Book b : adapter().getmBooks()) {
			titles.add(b.getTitle());
		}
		Collections.sort(titles);
		return titles;
	}

	/** Taps the cover and lets the details animation run; the details panel of its row. */
	private View tapCover(View cell) throws Exception {
		cell.findViewById(R.id.button).performClick();
		frames(500);
		View row = cell;
		// Climbs to the list's direct child, because the details panel sits in the row, not the
		// cell.
		while (row.getParent() != list()) {
			row = (View) row.getParent();
		}
		return row.findViewById(R.id.bookDetails);
	}

	private void confirm(int message, int button) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		frames(100);
	}

	/** A book row as an earlier sync and download would have left it. */
	private Book stored(String productId, String ean, int physicalFormat, int downloadState) {
		Book b = new Book(productId);
		b.setEAN(ean);
		b.setTitle("t" + productId);
		b.setLibraryStatus(0);
		b.setPhysicalFormat(physicalFormat);
		b.setDownloadState(downloadState);
		// Format 4 gets an audiobook file, anything else an EPUB.
		b.setBookFileFormat(physicalFormat == 4 ? "mp3" : "epub");
		// The cover URL lies under the backend's files path instead of its api path, named by
		// product id.
		b.setCoverUrl(backend.getBaseUrl().replace("api/", "files/") + productId + ".png");
		new LibraryRepository(start).createOrUpdate(b);
		return b;
	}

	private File file(Book b, String name) throws Exception {
		// In the book's EAN folder, where the download tests find finished downloads.
		File f = new File(start.getExternalFilesDir(null), b.getEAN() + "/" + name);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(new byte[1000]);
		}
		return f;
	}

	/** An EPUB the user copied into the app's sideload folder. */
	private File sideloaded(String name) throws Exception {
		File f = new File(start.getExternalFilesDir(null), "sideloaded/" + name);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			// 9000 bytes in all: the four leading bytes, then zeros from copyOf; ISO-8859-1 maps
			// each character to one byte.
			out.write(Arrays.copyOf("PK\3\4".getBytes("ISO-8859-1"), 9000));
		}
		return f;
	}

	private DownloadManager downloads() {
		return (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private ShadowDownloadManager.ShadowRequest request(long id) {
		// The shadow request gives the destination and URI, and lets the status be set.
		return Shadow.extract(shadowOf(downloads()).getRequest(id));
	}

	/** Waits until the app has enqueued the book's download; its id. */
	private long enqueued(String productId) throws Exception {
		// Waits for an id above 0, since 0 means none, and for a request the shadow download
		// manager recorded.
		assertTrue(JobSupport.waitUntil(() -> book(productId).getDownloadId() > 0
				&& shadowOf(downloads()).getRequest(book(productId).getDownloadId()) != null));
		frames(100);
		return book(productId).getDownloadId();
	}

	/**
	 * The download manager's part, which Robolectric leaves out: fetch the enqueued URL into the
	 * requested file (or fail), record the status and tell the app the download is complete.
	 */
	private void hostCompletes(long id, boolean success) throws Exception {
		ShadowDownloadManager.ShadowRequest request = request(id);
		if (success) {
			// Fetched from the backend into the destination the app asked for.
			File destination = new File(request.getDestination().getPath());
			destination.getParentFile().mkdirs();
			try (InputStream in = new URL(request.getUri().toString()).openStream();
					OutputStream out = new FileOutputStream(destination)) {
				in.transferTo(out);
			}
		}
		// The status is set before the broadcast, so the app finds it when it looks the download
		// up.
		request.setStatus(success ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		frames(100);
	}

	/** The network goes or comes back, and the system says so. */
	private void connectivity(boolean connected) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi network info, marked connected or disconnected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (!connected) {
			// The disconnect broadcast also carries EXTRA_NO_CONNECTIVITY, as the platform's does.
			intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		}
		main.sendBroadcast(intent);
		frames(100);
	}

	private Book book(String productId) {
		// A fresh repository on each call; null once the row is gone.
		return new LibraryRepository(start).getBookByProductId(productId);
	}
}
