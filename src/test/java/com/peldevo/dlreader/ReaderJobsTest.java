/*
 * Robolectric tests that drive MainActivity, ReadActivity, their dialogs and menus, the reader's
 * content provider and VendorIDLoader through clicks, taps and lifecycle calls. Each test runs
 * against a backend started in setUp and stopped in tearDown. The helpers build on each other:
 * library signs in and keeps the MainActivity controller in main, downloaded and clickOpen act on
 * that library, and read chains them and keeps the started ReadActivity in reader. A page counts
 * as shown once drawing the window leaves a drawable on the current page's ImageView. Server state
 * is read back through a SyncManager whose listener writes each result into an AtomicReference.
 */
package com.peldevo.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalnolix.mondo.JobSupport;
import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.audio.AudioPlayerService;
import com.jalnolix.mondo.backend.ReplacementBackend;
import com.jalnolix.mondo.dal.DatabaseManager;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.ISyncManagerBookPosListener;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.domain.SyncManager;
import com.jalnolix.mondo.fragments.AdobeAccountDialogFragment;
import com.jalnolix.mondo.fragments.SideMenuFragment;
import com.jalnolix.mondo.fragments.TocListFragment;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.model.Bookmark;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookPositionResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookmarkResponse;
import com.peldevo.provider.DLReaderDataCommon;
import com.sun.net.httpserver.HttpServer;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reader's jobs from the library as a user runs them: MainActivity opens a downloaded book and
 * the test starts ReadActivity with the Intent MainActivity asked for; the page is drawn by the
 * e-book engine's stand-in on the RMSDK thread once the test draws the window, as the device does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

  private static final String SNOW = "Snö i april"; // bertil's EPUB, 10024

  /**
   * Started in setUp for each test and stopped in tearDown, so no test sees another test's
   * backend.
   */
  private ReplacementBackend backend;
  /**
   * Null until library runs. read calls library only while this is still null, so later reads in
   * one test reuse the same MainActivity.
   */
  private ActivityController<MainActivity> main;
  /**
   * Set by read; back drives this controller through pause, stop and destroy.
   */
  private ActivityController<ReadActivity> reader;

  @Before
  public void setUp() throws Exception {
    // A plain Activity gives the session, database and backend calls a context before any app
    // screen exists.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SessionManager.getInstance(activity).destroy();
    DatabaseManager.releaseHelper(); // this test's database, not the one an earlier test left open
    // Kept in a field so tearDown can stop it.
    backend = JobSupport.startBackend(activity);
    // the device binds the app's audio service, which MainActivity starts
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(activity, AudioPlayerService.class),
        Robolectric.buildService(AudioPlayerService.class).create().get().onBind(null));
  }

  @After
  public void tearDown() {
    // Runs after each test, whether the test passed or failed.
    backend.stop();
  }

  /** Signs in and starts MainActivity on its whole library (list layout) once it is synced. */
  private void library(String user) throws Exception {
    // A separate plain Activity is the context for signing in before MainActivity is built.
    JobSupport.signIn(Robolectric.buildActivity(Activity.class).setup().get(), user, user + "123");
    MondoPreferences prefs = MondoPreferences.getInstance(RuntimeEnvironment.getApplication());
    prefs.setLibraryView(1);
    prefs.setFilter(0); // all books, whatever an earlier test chose
    // setup() takes MainActivity through create, start and resume, with the preferences above
    // already set.
    main = Robolectric.buildActivity(MainActivity.class).setup();
    LibraryRepository repo = new LibraryRepository(main.get());
    // The library counts as synced once the repository holds at least four books; the assertion
    // fails if waitUntil reports false.
    assertTrue(JobSupport.waitUntil(() -> repo.getAll().size() >= 4));
  }

  /** The book's file where the download leaves it, and its downloaded state; back to the library. */
  private Book downloaded(String productId, String format) throws Exception {
    // A fresh repository reads the book's current row from the database.
    LibraryRepository repo = new LibraryRepository(main.get());
    Book book = repo.getBookByProductId(productId);
    // Only a book not yet in download state 1 is changed, so a second call for the same book does
    // not copy its file again.
    if (book.getDownloadState() != 1) {
      book.setBookFileFormat(format);
      book.setDownloadState(1);
      // The row is stored first; the file path below is then computed from the same Book object.
      repo.createOrUpdate(book);
      File file = new File(DeviceUtils.getFolderForBook(book), DeviceUtils.getFilenameForBook(book));
      file.getParentFile().mkdirs();
      // The backend's copy is named by product id and format, so read("10024", "epub", ...) copies
      // 10024.epub.
      Files.copy(new File("stubs/backend/data/files/" + productId + "." + format).toPath(), file.toPath());
      // Pausing and resuming MainActivity runs onPause and onResume again with the updated row and
      // the file in place.
      main.pause().resume();
    }
    return book;
  }

  /** Taps the book's row in the library, then its open button; the Intent MainActivity starts. */
  private Intent clickOpen(String title) throws Exception {
    // A one-element array lets the lambda below hand out the row it finds.
    View[] row = new View[1];
    // The title is also the assertion message; the wait keeps calling row until the title's row
    // exists.
    assertTrue(title, JobSupport.waitUntil(() -> (row[0] = row(title)) != null));
    // The row's button brings up the open button, which is clicked only after the main looper has
    // run the first click's work.
    row[0].findViewById(R.id.button).performClick();
    JobSupport.idle();
    row[0].findViewById(R.id.openBookButton).performClick();
    JobSupport.idle();
    // Null when no activity was started, which the error, download and activation tests below
    // expect.
    return shadowOf(main.get()).getNextStartedActivity();
  }

  private View row(String title) {
    ListView list = (ListView) main.get().findViewById(android.R.id.list);
    // The list is measured and laid out 480 pixels wide and 20000 high, so the ListView makes
    // child views for all rows and not just those that fit one screen.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 20000);
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView name = (TextView) list.getChildAt(i).findViewById(R.id.libListTitle);
      // getText returns a CharSequence, so contentEquals compares it; rows without a title view
      // are skipped.
      if (name != null && title.contentEquals(name.getText())) {
        return list.getChildAt(i);
      }
    }
    // Null until the row is there, which makes the wait in clickOpen try again.
    return null;
  }

  /** Opens the book from bertil's library ("opening the book"), then ReadActivity with its page drawn. */
  private ReadActivity read(String productId, String format, String title) throws Exception {
    // Signs in only on the first read of a test, so a reopen after back stays in the same library.
    if (main == null) {
      library("bertil");
    }
    // A null product id skips the download step, for a sideloaded file that is already listed
    // under its title.
    if (productId != null) {
      downloaded(productId, format);
    }
    Intent intent = clickOpen(title);
    // The latest dialog must be the progress dialog with the opening_the_book message.
    ProgressDialog opening = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals(main.get().getString(R.string.opening_the_book), shadowOf(opening).getMessage().toString());
    assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
    // visible() attaches the window, so the decor view gets a size that drawn can paint into.
    reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().visible();
    // Callers get a reader whose first page has already rendered.
    assertTrue(JobSupport.waitUntil(() -> drawn(reader.get())));
    return reader.get();
  }

  /** Draws the window as the device does; whether the current page shows its rendered bitmap. */
  private static boolean drawn(ReadActivity activity) {
    View window = activity.getWindow().getDecorView();
    // A bitmap of the window's current size gives the Canvas a target; drawing runs each view's
    // onDraw as on a device.
    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    // Only layer 0 is checked; a PDF's high-resolution layer is waited for separately.
    return image(activity, 0).getDrawable() != null;
  }

  /** A layer of the current page: 0 the page, 1 a PDF's high-resolution view. */
  private static ImageView image(ReadActivity activity, int layer) {
    // The PageTurner's current view holds the layers as its children, in layer order.
    return (ImageView) turner(activity).getCurrentView().getChildAt(layer);
  }

  private static Bitmap bitmap(ImageView image) {
    return ((BitmapDrawable) image.getDrawable()).getBitmap();
  }

  private static PageTurner turner(ReadActivity activity) {
    return (PageTurner) activity.findViewById(R.id.book);
  }

  /** The page shown, 1-based. */
  private static int page(ReadActivity activity) {
    // m_pageStartPos counts from 0, so a start position of 1 reads as page 2.
    return (int) turner(activity).getCurrentView().m_pageStartPos + 1;
  }

  private static int pages() {
    // The count comes from the book MondoApplication holds as currentBook, so it follows the
    // opened book and its current font size.
    return MondoApplication.getInstance().currentBook.getPageCount();
  }

  private static String label(ReadActivity activity) {
    return ((TextView) activity.findViewById(R.id.pageNumView)).getText().toString();
  }

  /** A tap on the page at a fraction of its width and height. */
  private static void tap(ReadActivity activity, float fx, float fy) throws Exception {
    View v = turner(activity);
    // Two equal points give a down and an up at one spot 20 ms apart, with no move between them.
    touch(v, new float[][] {{v.getWidth() * fx, v.getHeight() * fy}, {v.getWidth() * fx, v.getHeight() * fy}});
  }

  /** One finger down on the first point, through the others, up on the last. */
  private static void touch(View view, float[][] points) throws Exception {
    // Every event shares this down time, and each event is timed 20 ms after the one before.
    long down = SystemClock.uptimeMillis();
    for (int i = 0; i < points.length; i++) {
      // The first point is ACTION_DOWN, the last ACTION_UP and any between ACTION_MOVE; a single
      // point yields only a down.
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, points[i][0], points[i][1], 0);
      view.dispatchTouchEvent(event);
      // Each obtained event is recycled once it has been dispatched.
      event.recycle();
    }
    JobSupport.idle();
  }

  /** Leaves the reader with the back key. */
  private void back() throws Exception {
    // The back key is handled first; the controller then finishes the lifecycle, and a later read
    // builds a fresh ReadActivity.
    reader.get().onBackPressed();
    reader.pause().stop().destroy();
    JobSupport.idle();
  }

  /** The server's copy of the book's position and bookmarks, read through the app's SyncManager. */
  private static String[] onServer(Activity activity, Book book) throws Exception {
    AtomicReference<String> data = new AtomicReference<>();
    // One holder serves both loads, and each await reads the result of the load just called.
    SyncManager sync = sync(data);
    sync.loadBookPosFromBackend(book, activity);
    String position = JobSupport.await(data);
    // The bookmark load starts only after the position has arrived, so the second result is the
    // bookmarks.
    sync.loadBookmarkFromBackend(book, activity);
    // Index 0 is the position string and index 1 the bookmark string; a failed load gives "none".
    return new String[] {position, JobSupport.await(data)};
  }

  /** Puts a copy of one of the backend's files in the sideload folder, as a user does. */
  private static File sideloaded(String name, String backendFile) throws Exception {
    // The file goes into DeviceUtils's sideload folder, which is created if it is missing.
    File file = new File(DeviceUtils.getSideloadFolder(), name);
    file.getParentFile().mkdirs();
    Files.copy(new File("stubs/backend/data/files/" + backendFile).toPath(), file.toPath());
    return file;
  }

  private static SyncManager sync(AtomicReference<String> data) {
    // Every callback writes into data: the loaded data on success, "none" on a failed load, and
    // "saved" or "not saved" after a save.
    SyncManager sync = new SyncManager();
    sync.setBooklistener(new ISyncManagerBookPosListener() {
      public void onLoadBookPosSyncSuccess(WSLoadBookPositionResponse r) { data.set(r.getResult().getData()); }
      public void onLoadBookPosSyncFailed(Exception e, Book b) { data.set("none"); }
      public void onSaveBookPosSyncSuccess(Book b) { data.set("saved"); }
      public void onSaveBookPosSyncFailed(Exception e, Book b) { data.set("not saved"); }
      public void onSaveBookmarkSyncSuccess(WSBaseResponse r) { data.set("saved"); }
      public void onSaveBookmarkSyncFailed(Exception e, Book b) { data.set("not saved"); }
      public void onLoadBookmarkSyncSuccess(WSLoadBookmarkResponse r) { data.set(r.getResult().getData()); }
      public void onLoadBookmarkSyncFailed(Exception e, Book b) { data.set("none"); }
    });
    return sync;
  }

  @Test
  public void aSideloadedPdfOpensOnItsFirstPage() throws Exception {
    // The file is placed before library signs in, so the first library view already lists it.
    File file = sideloaded("fjallen.pdf", "10025.pdf");
    library("bertil");
    // With no product id, read opens the listed file by its title.
    ReadActivity activity = read(null, null, "fjallen");
    assertEquals(1, page(activity));
    // The book that was opened must be in standard PDF mode.
    assertTrue(MondoApplication.getInstance().currentBook.inStandardPDFMode());
  }

  @Test
  public void aFileOpenedAloneShowsItsPagesAndKeepsItsPageWhenTheReaderIsMadeAgain() throws Exception {
    File file = sideloaded("sno.epub", "10024.epub");
    library("bertil");
    // The file is launched directly rather than from a row; the Intent MainActivity starts then
    // builds the reader.
    main.get().onLaunchSideloadedEbook(file);
    JobSupport.idle();
    reader = Robolectric.buildActivity(ReadActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().visible();
    assertTrue(JobSupport.waitUntil(() -> drawn(reader.get())));
    // A tap at 95% of the width, near the right edge, turns one page on.
    tap(reader.get(), 0.95f, 0.5f);
    assertEquals(2, page(reader.get()));
    // without a stored book, the settings open and the bookmark button keeps nothing
    settings(reader.get());
    shadowOf(reader.get()).clickMenuItem(R.id.read_book_mark);
    JobSupport.idle();
    // With no stored book, the bookmark menu item leaves the page unbookmarked.
    assertFalse(turner(reader.get()).getCurrentView().getBookmarkState());
    // recreate destroys and rebuilds the ReadActivity; once the new one has drawn, the page must
    // still be 2.
    reader.recreate(); // as on a rotation
    assertTrue(JobSupport.waitUntil(() -> drawn(reader.get())));
    assertEquals(2, page(reader.get()));
  }

  @Test
  public void anEpubThatIsNoZipShowsTheErrorAndNoReader() throws Exception {
    library("bertil");
    // 4000 zero bytes replace the contents of the downloaded EPUB's local file.
    Files.write(DeviceUtils.getLocalFileForBook(downloaded("10001", "epub")).toPath(), new byte[4000]);
    // No reader starts for a file that cannot be opened.
    assertNull(clickOpen("Vinterhamnen"));
    assertEquals(main.get().getString(R.string.book_read_error_cant_open),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
      // The comparison holds when a progress dialog is hidden or any other dialog is showing, so
      // every progress dialog must have closed while the error alert stays up.
      assertTrue(dialog instanceof ProgressDialog != dialog.isShowing()); // "opening the book" is gone
    }
  }

  @Test
  public void pagesTurnBySwipeAndEdgeTapsAreSavedAndTheBookReopensThere() throws Exception {
    ReadActivity activity = read("10024", "epub", SNOW);
    // The label is the page number, two spaces, page_of, two spaces and the page count; with 20
    // pages, page 2 reads "2  " + page_of + "  20".
    String of = "  " + activity.getString(R.string.page_of) + "  " + pages();
    tap(activity, 0.95f, 0.5f);
    assertEquals("2" + of, label(activity));
    View v = turner(activity);
    // h is half the view's height, so the swipe runs along the middle line.
    float w = v.getWidth(), h = v.getHeight() / 2;
    // Five points from 80% to 20% of the width make a right-to-left swipe, which turns to the next
    // page.
    touch(v, new float[][] {{w * 0.8f, h}, {w * 0.7f, h}, {w * 0.5f, h}, {w * 0.3f, h}, {w * 0.2f, h}});
    assertEquals("3" + of, label(activity));
    // A tap at 5% of the width turns back one page.
    tap(activity, 0.05f, 0.5f);
    assertEquals("2" + of, label(activity));

    Book book = new LibraryRepository(activity).getBookByProductId("10024");
    // The stored page location after the turns must also appear inside the server's position
    // string, next to the book's read position.
    assertEquals(1000, book.getPageLocation());
    assertEquals("android,1,[1000][" + book.getReadPos() + "]", onServer(activity, book)[0]);
    // Reopening the book after back must start on page 2, where reading stopped.
    back();
    assertEquals(2, page(read("10024", "epub", SNOW)));
  }

  @Test
  public void theSliderJumpsToAPage() throws Exception {
    ReadActivity activity = read("10024", "epub", SNOW);
    // A tap at the centre shows the action bar and the navigation slider.
    tap(activity, 0.5f, 0.5f);
    SeekBar slider = (SeekBar) activity.findViewById(R.id.navigationbar_seek_bar);
    // The slider runs from 0 to pages-1, one step per page.
    assertEquals(pages() - 1, slider.getMax());
    // x lies on the track at step 3 of max: the left padding plus three max-ths of the track
    // width. With 10 pages, max is 9, and a 300-pixel track puts x 100 pixels past the padding.
    float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 3f / slider.getMax();
    touch(slider, new float[][] {{x, slider.getHeight() / 2f}, {x, slider.getHeight() / 2f}});
    // Step 3 is the fourth page, because page() adds one to the 0-based start.
    assertEquals(4, page(activity));
    assertTrue(label(activity).startsWith("4 "));
  }

  /** The side menu from the action bar, its tab chosen on the TabPageIndicator; the tab's list. */
  private static ListView sideMenu(ReadActivity activity, int tab) throws Exception {
    tap(activity, 0.5f, 0.5f); // shows the action bar
    // The table-of-contents menu item opens SideMenuFragment under the tag fragment_toc.
    shadowOf(activity).clickMenuItem(R.id.read_table_of_contents);
    JobSupport.idle();
    SideMenuFragment menu = (SideMenuFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_toc");
    assertTrue(menu.isVisible());
    // The indicator's first child holds one view per tab, and the click on the next line selects
    // the requested tab.
    TabPageIndicator indicator = (TabPageIndicator) menu.getView().findViewById(R.id.indicator);
    ((ViewGroup) indicator.getChildAt(0)).getChildAt(tab).performClick();
    // Runs the main looper for 100 ms so the ViewPager can settle on the tab.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    assertEquals(tab, ((ViewPager) menu.getView().findViewById(R.id.pager)).getCurrentItem());
    for (Fragment page : menu.getChildFragmentManager().getFragments()) {
      // Tab 0 must be a TocListFragment; any other tab takes the first ListFragment that is not
      // one.
      if (page instanceof ListFragment && (tab == 0) == (page instanceof TocListFragment)) {
        return ((ListFragment) page).getListView();
      }
    }
    // Reached when no fragment fits, which fails the test.
    throw new AssertionError("no tab " + tab);
  }

  private static void click(ListView list, int position) throws Exception {
    // A fresh row view from the adapter is passed as the clicked view, with the position used as
    // both position and id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    JobSupport.idle();
  }

  @Test
  public void aChapterOfTheTableOfContentsOpensItsPage() throws Exception {
    ReadActivity activity = read("10024", "epub", SNOW);
    ListView toc = sideMenu(activity, 0);
    int chapters = toc.getAdapter().getCount();
    // The book has three entries at the top level of its table of contents.
    assertEquals(3, chapters);
    // Index 2, the third chapter, must move the reader past page 1 and onto that chapter's
    // location.
    click(toc, 2);
    assertTrue(page(activity) > 1);
    assertEquals(MondoApplication.getInstance().currentBook.getRootOfToc().getChild(2).getLocation(),
        turner(activity).getCurrentView().m_pageLocation);
  }

  @Test
  public void theTableOfContentsListsEachChapterOnceWhenItsViewIsMadeAgain() throws Exception {
    ReadActivity activity = read("10024", "epub", SNOW);
    sideMenu(activity, 0);
    // The side menu's child fragment manager owns the tab fragments.
    FragmentManager fm = activity.getSupportFragmentManager().findFragmentByTag("fragment_toc").getChildFragmentManager();
    Fragment toc = null;
    for (Fragment page : fm.getFragments()) {
      // Keeps the last TocListFragment found; toc stays null if there is none.
      toc = page instanceof TocListFragment ? page : toc;
    }
    // Detaching and attaching again destroys and rebuilds the list's view while the fragment
    // itself stays; the list must still hold three rows, not six.
    fm.beginTransaction().detach(toc).commitNow();
    fm.beginTransaction().attach(toc).commitNow();
    assertEquals(3, ((TocListFragment) toc).getListView().getAdapter().getCount());
  }

  @Test
  public void aBookmarkIsListedJumpedToSavedAndLoadedBack() throws Exception {
    ReadActivity activity = read("10024", "epub", SNOW);
    // A right-edge tap reaches page 2, then a centre tap shows the action bar with the bookmark
    // item.
    tap(activity, 0.95f, 0.5f);
    tap(activity, 0.5f, 0.5f);
    shadowOf(activity).clickMenuItem(R.id.read_book_mark);
    JobSupport.idle();
    assertTrue(turner(activity).getCurrentView().getBookmarkState());
    Book book = new LibraryRepository(activity).getBookByProductId("10024");
    // The bookmark was saved to the server, whose stored bookmark string is compared as given.
    assertEquals("0,1.0,1.0", onServer(activity, book)[1]);

    // Back to page 1, so the jump from the bookmark list below can be seen.
    tap(activity, 0.05f, 0.5f);
    ListView marks = sideMenu(activity, 1);
    assertEquals(1, marks.getAdapter().getCount());
    // The row's title is bookmark_page formatted with 2, the 1-based page that was bookmarked.
    assertEquals(activity.getString(R.string.bookmark_page, 2),
        ((TextView) marks.getAdapter().getView(0, null, marks).findViewById(R.id.bookmark_item_title)).getText().toString());
    click(marks, 0);
    assertEquals(2, page(activity));

    // the next start takes the server's bookmarks, also where the device has none
    back();
    // Only the local copy is deleted; the server still holds the bookmark.
    new LibraryRepository(activity).deleteBookmarkFromBook(book, book.getBookmarks().iterator().next());
    // Reopening lists the server's bookmark even though the device's copy is gone.
    assertEquals(1, sideMenu(read("10024", "epub", SNOW), 1).getAdapter().getCount());
  }

  @Test
  public void aPdfWithABookmarkWithoutPageNumberOpensAndTakesAnother() throws Exception {
    library("bertil");
    downloaded("10025", "pdf");
    Book book = new LibraryRepository(main.get()).getBookByProductId("10025");
    // A bookmark with a percentage and no page number, added to the Book object before the reader
    // opens.
    Bookmark percentageOnly = new Bookmark();
    percentageOnly.setBookMarkPercentage(5.0);
    book.getBookmarks().add(percentageOnly);
    // The reader must open despite that bookmark and then accept a new bookmark on the current
    // page.
    ReadActivity activity = read("10025", "pdf", "Trädgårdens år");
    tap(activity, 0.5f, 0.5f);
    shadowOf(activity).clickMenuItem(R.id.read_book_mark);
    JobSupport.idle();
    assertTrue(turner(activity).getCurrentView().getBookmarkState());
  }

  @Test
  public void theNoteDialogOpensOnItsFirstShowing() throws Exception {
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    EditBookmarkDialog dialog = new EditBookmarkDialog();
    dialog.show(host.getSupportFragmentManager(), "edit_bookmark");
    // Runs the pending show transaction now, so getDialog returns the created dialog.
    host.getSupportFragmentManager().executePendingTransactions();
    assertTrue(dialog.getDialog().isShowing());
  }

  @Test
  public void aFurtherPositionOnTheServerAsksAndJumpsThere() throws Exception {
    ReadActivity activity = read("10024", "epub", SNOW);
    tap(activity, 0.95f, 0.5f);
    // Two right-edge taps reach page 3, and the repository row read next holds that further
    // position.
    tap(activity, 0.95f, 0.5f);
    Book elsewhere = new LibraryRepository(activity).getBookByProductId("10024");
    tap(activity, 0.05f, 0.5f);
    tap(activity, 0.05f, 0.5f);
    // Two taps back leave the reader on page 1 before it is closed.
    back();
    // another device saves its further position
    AtomicReference<String> saved = new AtomicReference<>();
    // Saving the page-3 snapshot, as another device would, leaves the server ahead of the device.
    sync(saved).saveBookPosToBackend(elsewhere, main.get());
    assertEquals("saved", JobSupport.await(saved));

    activity = read("10024", "epub", SNOW);
    // the server's position arrives after the book has opened
    String mismatch = activity.getString(R.string.book_pos_mismatch_message);
    // The mismatch alert comes after the book opens, so the wait polls the latest alert's message.
    assertTrue(JobSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && mismatch.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    // Accepting moves the reader to the server's page 3.
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JobSupport.idle();
    assertEquals(3, page(activity));
  }

  @Test
  public void linksGoToTheirChapterOrOpenTheBrowser() throws Exception {
    ReadActivity activity = read("10024", "epub", SNOW);
    // The location of the second chapter, where the first page's second link leads.
    String chapter = MondoApplication.getInstance().currentBook.getRootOfToc().getChild(1).getLocation();
    tap(activity, 0.5f, 0.375f); // the first page's second link
    assertEquals(chapter, turner(activity).getCurrentView().m_pageLocation);

    // Right-edge taps repeat until the shown page equals the page count, which is the last page.
    while (page(activity) < pages()) {
      tap(activity, 0.95f, 0.5f);
    }
    // The last page must be drawn before its link can be tapped.
    assertTrue(JobSupport.waitUntil(() -> drawn(reader.get())));
    tap(activity, 0.5f, 0.275f); // the last page's external link
    // An external link starts an ACTION_VIEW Intent with a data URI instead of moving within the
    // book.
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertNotNull(browser.getData());
  }

  /** The reader settings popup from the action bar; its view. */
  private static View settings(ReadActivity activity) throws Exception {
    // The centre tap shows the action bar, whose font-size item opens the settings popup.
    tap(activity, 0.5f, 0.5f);
    shadowOf(activity).clickMenuItem(R.id.read_font_size);
    JobSupport.idle();
    // The shadowed application records the latest PopupWindow shown.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    return popup.getContentView();
  }

  /** The page's bitmap once it is drawn again. */
  private static Bitmap redrawn(ReadActivity activity) throws Exception {
    // Waits until a window draw leaves a drawable on layer 0, then returns that drawable's bitmap.
    assertTrue(JobSupport.waitUntil(() -> drawn(activity)));
    return bitmap(image(activity, 0));
  }

  @Test
  public void readerSettingsRedrawThePageAndAreKept() throws Exception {
    ReadActivity activity = read("10024", "epub", SNOW);
    MondoPreferences prefs = MondoPreferences.getInstance(activity);
    // Font size and page count are taken before the change, to compare after one step larger.
    int size = prefs.getFontSize(), pages = pages();
    View popup = settings(activity);
    popup.findViewById(R.id.font_settings_larger).performClick();
    assertEquals(size + 1, prefs.getFontSize());
    // A larger font spreads the book over more pages.
    assertTrue(pages() > pages);
    Bitmap larger = redrawn(activity);

    popup.findViewById(R.id.font_settings_theme_night).performClick();
    // The theme preference changes, and the page drawn next differs from the one drawn with the
    // larger font.
    assertEquals(2, prefs.getTheme());
    assertFalse(redrawn(activity).sameAs(larger));
    popup.findViewById(R.id.font_settings_font_courier).performClick();
    // Courier sets the font type preference; redrawn only checks that the page is drawn again.
    assertEquals(2, prefs.getFontType());
    redrawn(activity);

    SeekBar brightness = (SeekBar) popup.findViewById(R.id.font_settings_brightness);
    // A tap on the track's last pixel sets the slider to its maximum.
    touch(brightness, new float[][] {{brightness.getWidth() - 1, 5}, {brightness.getWidth() - 1, 5}});
    assertEquals(brightness.getMax(), prefs.getBrightness());
    // The window's screenBrightness becomes 1, the full value, within 0.01.
    assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
  }

  @Test
  public void aPdfOffersBrightnessOnlyAndAPinchRedrawsItAtTheNewScale() throws Exception {
    ReadActivity activity = read("10025", "pdf", "Trädgårdens år");
    // For a PDF the font options group is hidden and only brightness is offered.
    assertEquals(View.GONE, settings(activity).findViewById(R.id.font_settings_options).getVisibility());
    // Back closes the settings popup before the pinch.
    activity.onBackPressed();

    // Layer 1, the high-resolution view, is fetched once and then watched as its drawable changes.
    ImageView hiRes = image(activity, 1);
    assertTrue(JobSupport.waitUntil(() -> drawn(activity) && hiRes.getDrawable() != null));
    Bitmap before = bitmap(hiRes);
    pinch(turner(activity), 40, 120);
    // Waits until a new bitmap object replaces the one held before the pinch; the next assertion
    // checks that its pixels differ too.
    assertTrue(JobSupport.waitUntil(() -> drawn(activity) && bitmap(hiRes) != before));
    assertFalse(before.sameAs(bitmap(hiRes)));
  }

  /** Two fingers around the view's centre that move apart from `from` to `to` pixels. */
  private static void pinch(View view, float from, float to) throws Exception {
    // The centre of the view; both fingers lie on its horizontal midline.
    float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    // Pointer ids 0 and 1, both of finger type; index 0 is the only pointer in the one-finger
    // events.
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
    for (int i = 0; i < 2; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
    }
    // second puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP
    // name the second finger.
    int steps = 6, second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    for (int step = 0; step <= steps + 2; step++) {
      // The distance from the centre grows linearly over six steps and then holds: from 40 to 120,
      // step 3 gives 40 + 80 * 3 / 6 = 80, and steps 6 to 8 stay at 120.
      float d = from + (to - from) * Math.min(step, steps) / steps;
      MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
      for (int i = 0; i < 2; i++) {
        at[i] = new MotionEvent.PointerCoords();
        at[i].x = cx + (i == 0 ? -d : d);
        at[i].y = cy;
      }
      // Step 0 puts the first finger down, step 1 the second, steps 2 to 6 are moves, step 7 lifts
      // the second finger and step 8 the first.
      int action = step == 0 ? MotionEvent.ACTION_DOWN
          : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
          : step == steps + 1 ? MotionEvent.ACTION_POINTER_UP | second
          : step == steps + 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      // The first and last events carry one pointer, pointer 0 at cx - d; all others carry both.
      int fingers = step == 0 || step == steps + 2 ? 1 : 2;
      // Events are 30 ms apart and share the first down time.
      MotionEvent event = MotionEvent.obtain(t, t + 30 * step, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
      view.dispatchTouchEvent(event);
      event.recycle();
    }
    JobSupport.idle();
  }

  private AdobeAccountDialogFragment activationDialog() throws Exception {
    FragmentManager fm = main.get().getSupportFragmentManager();
    // The wait polls the fragment manager for the tag before the dialog is checked as showing.
    assertTrue(JobSupport.waitUntil(() -> fm.findFragmentByTag("adobe_account_dialog_fragment") != null));
    AdobeAccountDialogFragment dialog = (AdobeAccountDialogFragment) fm.findFragmentByTag("adobe_account_dialog_fragment");
    assertTrue(dialog.getDialog().isShowing());
    return dialog;
  }

  @Test
  public void aSubscriptionEbookComesAsAnAcsmAndAsksForActivation() throws Exception {
    library("anna");
    DownloadManager downloads = (DownloadManager) main.get().getSystemService(Context.DOWNLOAD_SERVICE);
    // Taking one download id first makes the book's own request id different from this one, which
    // the wait below relies on.
    long other = downloads.enqueue(new DownloadManager.Request(Uri.parse(backend.getBaseUrl()))); // the system's ids start at 1
    assertNull(clickOpen("Midnattssolen")); // starts the download
    LibraryRepository repo = new LibraryRepository(main.get());
    // Waits until the book's stored download id differs from the other request's id and names a
    // request the shadow download manager holds.
    assertTrue(JobSupport.waitUntil(() -> repo.getBookByProductId("10017").getDownloadId() != other
        && shadowOf(downloads).getRequest(repo.getBookByProductId("10017").getDownloadId()) != null));
    long id = repo.getBookByProductId("10017").getDownloadId();
    // the download manager's part: fetch the file where the app asked, and say it is done
    ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(id));
    File destination = new File(request.getDestination().getPath());
    destination.getParentFile().mkdirs();
    // The file is fetched from the request's URI on the backend and written where the app asked.
    try (InputStream in = new URL(request.getUri().toString()).openStream()) {
      Files.copy(in, destination.toPath());
    }
    // The fetched file must be the fulfilment document that carries a fulfillmentToken.
    assertTrue(new String(Files.readAllBytes(destination.toPath()), "UTF-8").contains("fulfillmentToken"));
    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    // The completion broadcast carries the book's download id; the activation dialog must appear
    // afterwards.
    main.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    activationDialog();
    // The device stays unactivated while only the dialog is showing.
    assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
  }

  @Test
  public void theActivationDialogChecksItsFieldsAndShowsTheRefusal() throws Exception {
    library("bertil");
    Book book = downloaded("10024", "epub");
    book.setIsDrm(2); // as the fulfilment of an Adobe e-book leaves it
    new LibraryRepository(main.get()).createOrUpdate(book);
    // Pause and resume make MainActivity run its resume again with the changed row.
    main.pause().resume();
    // Opening brings up the activation dialog instead of starting the reader.
    assertNull(clickOpen(SNOW));
    View dialog = activationDialog().getDialog().findViewById(android.R.id.content);

    // With both fields empty, the activation button shows the login_empty alert.
    dialog.findViewById(R.id.account_button_activation).performClick();
    AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.get().getString(R.string.login_empty), shadowOf(empty).getMessage().toString());

    // External storage is reported as mounted before the activation is tried with filled fields.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ((EditText) dialog.findViewById(R.id.account_edittext_username)).setText("bertil@example.com");
    ((EditText) dialog.findViewById(R.id.account_edittext_password)).setText("secret");
    dialog.findViewById(R.id.account_button_activation).performClick();
    // Waits past the progress dialog until a new alert, not the empty-field one, is the latest.
    assertTrue(JobSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
        && ShadowAlertDialog.getLatestAlertDialog() != empty));
    AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
    // The refusal shows the activation-failed title and the general error message.
    assertEquals(main.get().getString(R.string.adobe_activation_failed_header), shadowOf(refused).getTitle().toString());
    assertEquals(main.get().getString(R.string.general_error), shadowOf(refused).getMessage().toString());

    // The registration link opens the browser on the registration URL from the app's resources.
    dialog.findViewById(R.id.adobe_account_register_link).performClick();
    Intent browser = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(main.get().getString(R.string.adobe_registration_url), browser.getDataString());
  }

  @Test
  public void theAdobeAccountScreenIsNotActivatedAndActivationIsRefused() throws Exception {
    AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
    ViewSwitcher switcher = (ViewSwitcher) account.findViewById(R.id.account_viewswitcher);
    // A fresh account screen shows the not-activated layout.
    assertEquals(R.id.device_not_activated_layout, switcher.getCurrentView().getId());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ((EditText) account.findViewById(R.id.account_edittext_username)).setText("bertil@example.com");
    ((EditText) account.findViewById(R.id.account_edittext_password)).setText("secret");
    account.findViewById(R.id.account_button_activation).performClick();
    assertTrue(JobSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
    // The refused activation shows ACT_NOT_AVAILABLE as the alert's message.
    assertEquals("ACT_NOT_AVAILABLE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // After the refusal the switcher still shows the not-activated layout.
    assertEquals(R.id.device_not_activated_layout, switcher.getCurrentView().getId());
  }

  @Test
  public void theReaderDataProviderAnswersItsUris() throws Exception {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // the reader's reflow query and update on books: the provider keeps no books
    Cursor books = resolver.query(DLReaderDataCommon.Books.CONTENT_URI, new String[] {"reflow_enabled"}, null, null, null);
    // The books table has no rows, so the query returns none and the update below changes none.
    assertEquals(0, books.getCount());
    books.close();
    ContentValues reflow = new ContentValues();
    reflow.put("reflow_enabled", 1);
    assertEquals(0, resolver.update(DLReaderDataCommon.Books.CONTENT_URI, reflow, null, null));
    // a highlight needs its book's row
    ContentValues highlight = new ContentValues();
    highlight.put("bookmark_type", "highlight");
    highlight.put("book_id", 10024);
    highlight.put("start_location", "loc:0");
    highlight.put("end_location", "loc:10");
    highlight.put("page_number", 0);
    try {
      resolver.insert(DLReaderDataCommon.Bookmarks.CONTENT_URI, highlight);
      // Reaching fail would mean the insert went through without the book's row.
      fail();
    } catch (SQLException expected) {
    }
    // Deleting the book's highlights finds nothing to delete.
    assertEquals(0, resolver.delete(DLReaderDataCommon.Bookmarks.CONTENT_URI, "(book_id=?) AND (bookmark_type=?)",
        new String[] {"10024", "highlight"}));

    ContentValues vendor = new ContentValues();
    vendor.put("method", "standard");
    vendor.put("display_name", "Bokhandeln");
    // The insert returns the new row's URI, which the update, query and delete below use.
    Uri row = resolver.insert(DLReaderDataCommon.VendorIDs.CONTENT_URI, vendor);
    vendor.put("display_name", "Bokhandeln AB");
    // Updating through the row URI changes exactly that one row.
    assertEquals(1, resolver.update(row, vendor, null, null));
    Cursor vendors = resolver.query(row, new String[] {"display_name"}, null, null, null);
    assertTrue(vendors.moveToFirst());
    assertEquals("Bokhandeln AB", vendors.getString(0));
    vendors.close();
    // Deleting by the row URI removes that one row.
    assertEquals(1, resolver.delete(row, null, null));
  }

  @Test
  public void theReaderDataProviderOpensTheDatabaseOfAnEarlierVersion() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    app.getDatabasePath("dlreader.db").getParentFile().mkdirs();
    // An earlier database file whose books table has only two columns and no reflow_enabled.
    SQLiteDatabase earlier = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dlreader.db"), null);
    earlier.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, dc_title TEXT NOT NULL)");
    // Version 9 is set on the file before the provider first opens it.
    earlier.setVersion(9);
    earlier.close();
    // The provider's query naming reflow_enabled succeeds on that database and finds no rows.
    Cursor books = app.getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, new String[] {"reflow_enabled"}, null, null, null);
    assertEquals(0, books.getCount());
    books.close();
  }

  @Test
  public void theVendorIdsKeepASignInMethodWithoutText() throws Exception {
    // Two sign-in methods: the first has a method attribute and no text, the second has text.
    byte[] xml = ("<authenticationServiceInfo><signInMethods><signInMethod method=\"standard\"/>"
        + "<signInMethod method=\"store\">Bokhandeln</signInMethod></signInMethods></authenticationServiceInfo>").getBytes("UTF-8");
    // Port 0 lets the system pick a free port, which getAddress reads back for the loader's URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The response length is sent before the body, and then the exchange is closed.
      exchange.sendResponseHeaders(200, xml.length);
      exchange.getResponseBody().write(xml);
      exchange.close();
    });
    server.start();
    try {
      List<ContentValues> vendors = new VendorIDLoader(RuntimeEnvironment.getApplication(),
          "http://127.0.0.1:" + server.getAddress().getPort() + "/").loadInBackground();
      // The method without text takes its method attribute as its display name, and the one with
      // text takes the text.
      assertEquals("standard", vendors.get(0).getAsString("display_name"));
      assertEquals("Bokhandeln", vendors.get(1).getAsString("display_name"));
    } finally {
      // Stops the server at once, even when an assertion failed.
      server.stop(0);
    }
  }

  @Test
  public void aSideloadedFileOpenedAfterAStoreBookGoesToTheReaderAsItself() throws Exception {
    File file = sideloaded("fjallen.pdf", "10025.pdf");
    // A store book is opened and closed first, so MainActivity has already opened another book
    // when the file is launched.
    read("10024", "epub", SNOW);
    back();
    main.pause().resume();

    main.get().onLaunchSideloadedEbook(file); // as the library view opens a file
    JobSupport.idle();
    Intent intent = shadowOf(main.get()).getNextStartedActivity();
    // The Intent carries the file's absolute path as uri and no productId, so it does not point to
    // the earlier store book.
    assertEquals(file.getAbsolutePath(), intent.getParcelableExtra("uri").toString());
    assertFalse(intent.hasExtra("productId"));
  }

  @Test
  public void anActivationThatEndsAfterItsDialogClosedLeavesNoListenerBehind() throws Exception {
    library("bertil");
    Book book = downloaded("10024", "epub");
    book.setIsDrm(2);
    new LibraryRepository(main.get()).createOrUpdate(book);
    main.pause().resume();
    assertNull(clickOpen(SNOW));
    AdobeAccountDialogFragment fragment = activationDialog();
    View dialog = fragment.getDialog().findViewById(android.R.id.content);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ((EditText) dialog.findViewById(R.id.account_edittext_username)).setText("bertil@example.com");
    ((EditText) dialog.findViewById(R.id.account_edittext_password)).setText("secret");

    CountDownLatch busy = new CountDownLatch(1); // the DRM thread is busy with an earlier job
    // The job blocks the RMSDK thread for up to ten seconds, so the activation queued by the click
    // cannot run yet.
    MondoApplication.submitRMSDKOperation(() -> busy.await(10, TimeUnit.SECONDS));
    dialog.findViewById(R.id.account_button_activation).performClick();
    // The dialog is dismissed while its activation still waits behind the blocking job.
    fragment.dismiss();
    JobSupport.idle();
    // Releasing the latch lets the queued activation run after the dialog is gone.
    busy.countDown();
    // Waits up to ten seconds for an empty job queued behind the activation.
    MondoApplication.submitRMSDKOperation((Runnable) () -> { }).get(10, TimeUnit.SECONDS);
    // the next activation's result reaches no closed dialog
    DRMProcessorClient.getInstance().finishActivation(new HashSet<String>());
  }
}
