/*
 * Runs audiobook scenarios end to end under Robolectric. Each test signs in against a local
 * replacement backend, waits for the library sync to fill the local database, then works
 * MainActivity's library, player panel, notification and media buttons. It checks the static
 * AudioPlayer, stored positions and listening sessions. Setup hands bindService the binder of one
 * AudioPlayerService controller, and the waits feed pending startService intents into that same
 * controller, so activity and service share one player. Two clocks are used: run steps frame by
 * frame so the sliding panel moves, while sleep jumps ahead for playback time. Teardown ends any
 * player before the activity, service and backend go.
 */
package com.jalnolix.mondo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnolix.mondo.JobSupport;
import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.adapters.LibraryBaseBookAdapter;
import com.jalnolix.mondo.audio.AudioPlayer;
import com.jalnolix.mondo.audio.AudioPlayerService;
import com.jalnolix.mondo.audio.MediaControlEventReceiver;
import com.jalnolix.mondo.audio.PlayerError;
import com.jalnolix.mondo.backend.ReplacementBackend;
import com.jalnolix.mondo.dal.AudioSessionRepository;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.ISyncManagerAudioBookPosListener;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.domain.SyncManager;
import com.jalnolix.mondo.model.AudioPosition;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The audiobook jobs through the player in MainActivity as a user runs them: the library's listen
 * button, the player's controls, the mini player, the notification and the media buttons, against
 * the replacement backend (anna: 10021 and 10022 are purchased audiobooks, 10023 a subscription one;
 * anna has a valid subscription).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerJobsTest {

  /**
   * Milliseconds in a minute; positions, durations and clock steps in these tests are all in
   * milliseconds.
   */
  private static final long MINUTE = 60000;

  /**
   * Started in setup and stopped last in teardown, after the activity and service that talk to it
   * are gone.
   */
  private ReplacementBackend backend;
  private ActivityController<MainActivity> controller;
  /**
   * Reassigned when a test recreates the activity; view, text, panel and player read it on each
   * call, so they follow the new instance.
   */
  private MainActivity main;
  /**
   * One service instance per test: its binder answers bindService, and startService below delivers
   * recorded start intents to it.
   */
  private ServiceController<AudioPlayerService> service;

  @Before
  public void signInAndOpenTheLibrary() throws Exception {
    Activity start = Robolectric.buildActivity(Activity.class).setup().get();
    // Clears whatever session getInstance holds from an earlier test before signing in again.
    SessionManager.getInstance(start).destroy();
    backend = JobSupport.startBackend(start);
    JobSupport.signIn(start, "anna", "anna123");
    // the database outlives a test: start from an empty library and no listening sessions
    LibraryRepository library = new LibraryRepository(start);
    library.deleteBooks(library.getAll());
    new AudioSessionRepository(start).deleteAllSessionsForUser("anna");
    // the device's part: the system creates the player service when the app binds to it
    service = Robolectric.buildService(AudioPlayerService.class).create();
    // Registered before MainActivity is built, so a bind made during its setup already resolves to
    // this service's binder.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(start, AudioPlayerService.class), service.get().onBind(null));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    // The sync runs in the background; 23 is the whole library the backend lists for this user, so
    // later taps find every book in the list.
    assertTrue(waitUntil(() -> new LibraryRepository(main).getAll().size() == 23));
  }

  @After
  public void closeThePlayer() {
    // Checked first so teardown calls getInstance only when a player already exists.
    if (AudioPlayer.hasInstance()) {
      // Done while activity and service are still alive, so the static player does not carry into
      // the next test.
      AudioPlayer.getInstance(main, null).audioKilledFromNotification();
    }
    // Torn down in reverse of setup: the activity, then the service it binds, then the backend.
    controller.pause().stop().destroy();
    service.destroy();
    backend.stop();
  }

  // the device's part

  /** Runs the main looper, starting the service as the system does when the app asks, until the condition holds. */
  private boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
    // Each poll delivers at most one pending service start before testing the condition, so a
    // condition that needs the service to react to a start can become true.
    return JobSupport.waitUntil(() -> {
      startService();
      return condition.getAsBoolean();
    });
  }

  private void startService() {
    // getNextStartedService removes the next intent Robolectric recorded for startService, so each
    // intent is delivered once; null means none is pending.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    if (started != null) {
      // onStartCommand runs on the same controller the activity bound, with flags 0 and start id
      // 1.
      service.withIntent(started).startCommand(0, 1);
    }
  }

  private void idle() throws InterruptedException {
    // The start is delivered before idling, so work the service posts while handling it runs in
    // the same idle.
    startService();
    JobSupport.idle();
  }

  /**
   * Robolectric calls onServiceConnected on each bindService of the same connection (a device
   * only on the first), so the player fragment starts the book twice: lets the second start,
   * which waits on the backend, come in too.
   */
  private void settle() throws InterruptedException {
    // The pool is read for its active count, which tells whether a background task such as the
    // second book start is still running.
    ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    // quiet counts rounds in a row where no pool task is active and the main looper is idle, and
    // any busy round resets it. Example: busy, quiet, quiet, busy, then five quiet rounds ends the
    // loop, so at least five 20 ms pauses pass with nothing running.
    for (int quiet = 0; quiet < 5; ) {
      idle();
      // A real sleep, since background threads do not advance with the looper.
      Thread.sleep(20);
      quiet = tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
    }
  }

  /**
   * Lets ms pass in steps of a display frame. Robolectric draws no frames: a frame's draw calls
   * computeScroll, which moves the sliding panel.
   */
  private void run(long ms) {
    // Steps of 16 ms with a shorter last one: 1000 ms is 62 steps of 16 and one of 8. With 0 the
    // loop does not run and only the final idle executes, running what is already due without
    // moving the clock; the skip checks rely on that.
    for (long t = 0; t < ms; t += 16) {
      ShadowLooper.idleMainLooper(Math.min(16, ms - t), TimeUnit.MILLISECONDS);
      // Stands in for the draw a frame would make.
      panel().computeScroll();
    }
    ShadowLooper.idleMainLooper();
  }

  /** Lets a long time pass (no frames). */
  private static void sleep(long ms) {
    // The clock jumps in one step and computeScroll is not called, so the panel stays put while
    // playback and timers advance.
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }

  /** Drags the panel from the given view's middle by dy pixels, as a finger would. */
  private void drag(View from, int dy) {
    // Touches dispatched to the panel use its own coordinates, so the view's window position is
    // taken relative to the panel's.
    int[] at = new int[2];
    from.getLocationInWindow(at);
    int[] origin = new int[2];
    panel().getLocationInWindow(origin);
    float x = at[0] - origin[0] + from.getWidth() / 2f, y = at[1] - origin[1] + from.getHeight() / 2f;
    // Event times come from SystemClock, which Robolectric moves with the looper, so the moves
    // below are 16 ms apart and carry a velocity.
    long down = SystemClock.uptimeMillis();
    panel().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    // Ten moves of a tenth each: with dy of -300 the finger goes to -30, -60 and so on to -300,
    // then lifts at the full distance.
    for (int i = 1; i <= 10; i++) {
      run(16);
      panel().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
    }
    panel().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
  }

  /** Marks the book downloaded and puts its file where a finished download leaves it. */
  private Book downloaded(String productId, File mp3) throws Exception {
    LibraryRepository repo = new LibraryRepository(main);
    // The book must already be in the synced library; its row is updated, not created.
    Book book = repo.getBookByProductId(productId);
    book.setBookFileFormat("mp3");
    // State 1 is the value the library tests wait for once a download completes.
    book.setDownloadState(1);
    repo.update(book);
    // The folder and file name DeviceUtils derives for the book.
    File file = new File(DeviceUtils.getFolderForBook(book), DeviceUtils.getFilenameForBook(book));
    file.getParentFile().mkdirs();
    // REPLACE_EXISTING lets a second copy, or a file left by an earlier test, be overwritten.
    Files.copy(mp3.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return book;
  }

  /** An MP3 of silent 8 kbit/s frames (1000 bytes a second), minutes long. */
  private static File longMp3(long minutes) throws Exception {
    File file = File.createTempFile("long", ".mp3");
    file.deleteOnExit();
    // Each frame is 26 bytes, zero after its four header bytes.
    byte[] frame = new byte[26];
    frame[0] = (byte) 0xFF;
    frame[1] = (byte) 0xF3;
    frame[2] = 0x10;
    frame[3] = (byte) 0xC0;
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      // Writes exactly minutes * 60000 bytes and trims the last frame: 20 minutes is 1,200,000
      // bytes, 46,153 full frames and one of 22 bytes, which at 1000 bytes a second is the 20 *
      // MINUTE duration the first test checks.
      for (long n = 0; n < minutes * 60000; n += frame.length) {
        out.write(frame, 0, (int) Math.min(frame.length, minutes * 60000 - n));
      }
    }
    return file;
  }

  // the user's part

  /** In the library's audiobook filter, taps the book's cover, then its listen button. */
  private void listen(String productId) throws Exception {
    // The audiobook filter comes first, so the adapter holds only audiobooks and the index found
    // below is a position in the filtered grid.
    main.findViewById(R.id.filterAudioButton).performClick();
    run(100);
    ListView list = (ListView) main.findViewById(android.R.id.list);
    LibraryBaseBookAdapter adapter = (LibraryBaseBookAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    int index = 0;
    // The book must be among the audiobooks, or get runs past the end of the list.
    while (!adapter.getmBooks().get(index).getProductId().equals(productId)) {
      index++;
    }
    // Two books to a grid row, even indices on the left and odd on the right: index 3 is row 1
    // plus the header rows, right cell.
    int row = index / 2 + list.getHeaderViewsCount();
    // getChildAt counts from the first visible row, so the row must be on screen.
    list.getChildAt(row - list.getFirstVisiblePosition())
        .findViewById(index % 2 == 0 ? R.id.leftGrid : R.id.rightGrid).findViewById(R.id.button).performClick();
    // Lets the details open before the listen button is tapped; the row is looked up again
    // afterwards because the list may have laid out anew.
    run(1000);
    list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.openBookButton).performClick();
    idle();
  }

  /** Listens to the book and waits until it plays, with the panel settled. */
  private void play(String productId) throws Exception {
    listen(productId);
    // Both starts finish before playing is checked.
    settle();
    assertTrue(waitUntil(() -> player().isPlaying()));
    // Frames so the panel ends its expansion.
    run(500);
  }

  private View view(int id) {
    return main.findViewById(id);
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  private SlidingUpPanelLayout panel() {
    return (SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout);
  }

  private AudioPlayer player() {
    // Uses a null second argument, the same call teardown uses to reach the player.
    return AudioPlayer.getInstance(main, null);
  }

  private long position() {
    return player().getCurrentPosition();
  }

  /** A headset's media button, as the system delivers it. */
  private void mediaKey(int keyCode) throws Exception {
    // Addressed to the receiver's component; only the key-down event is sent.
    main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
        .setComponent(new ComponentName(main, MediaControlEventReceiver.class))
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    idle();
  }

  private Notification notification() {
    // The notification the service last passed to startForeground.
    return shadowOf(service.get()).getLastForegroundNotification();
  }

  /** Taps a button of the player's notification (its expanded view). */
  private void tapNotification(int id) throws Exception {
    // bigContentView is inflated into real views; the click fires the button's pending intent, and
    // idle delivers it along with any service start it causes.
    View shown = notification().bigContentView.apply(main, new FrameLayout(main));
    shown.findViewById(id).performClick();
    idle();
  }

  // the jobs

  @Test
  public void aDownloadedAudiobookPlaysFromItsFileInTheExpandedPlayer() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    assertTrue(panel().isPanelExpanded());
    assertEquals("Resan hem", text(R.id.apBookTitle));
    assertFalse(player().isStreamingBook());
    // the length of the downloaded file
    assertEquals(20 * MINUTE, player().getDuration());
  }

  @Test
  public void anAudiobookNotDownloadedStreamsFromTheBackend() throws Exception {
    // Not downloaded, so the book streams from the backend.
    play("10022");
    assertTrue(panel().isPanelExpanded());
    assertEquals("Nattens vägar", text(R.id.apBookTitle));
    assertTrue(player().isStreamingBook());
    // the length of the stream the backend served
    assertEquals(3000, player().getDuration());
  }

  @Test
  public void aSubscriptionAudiobookNotDownloadedStreamsFromItsStoredPosition() throws Exception {
    LibraryRepository repo = new LibraryRepository(main);
    Book book = repo.getBookByProductId("10023");
    // 2000 ms into the 4 s stream, stored before listening so the start can be told from zero.
    book.setAudioPos(2000);
    repo.update(book);
    play("10023");
    assertTrue(player().isStreamingBook());
    // from the stored position, not the start, of the 4 s stream
    assertTrue(position() > 2000);
    // The stored row follows the player, within one heartbeat.
    assertEquals(position(), repo.getBookByProductId("10023").getAudioPos(), 1000);
  }

  @Test
  public void aSubscriptionStreamTheBackendRefusesSaysTheSubscriptionIsInvalid() throws Exception {
    // held as a purchase in the backend, so its subscription stream is refused
    assertEquals(main.getString(R.string.invalid_sucscription), listenAs("10022", 1));
    assertFalse(player().isPlaying());
  }

  @Test
  public void anAudiobookWithoutEntitlementShowsNoActiveSubscription() throws Exception {
    assertEquals(main.getString(R.string.no_active_subscription), listenAs("10023", 2));
    // hasInstance is checked first so the assertion creates no player; either no player or one
    // without a book passes.
    assertFalse(AudioPlayer.hasInstance() && player().hasBook());
  }

  /** Listens to the book under the library status given; the message of the dialog that follows. */
  private String listenAs(String productId, int libraryStatus) throws Exception {
    // The given status replaces the synced one: status 1 on a purchased book gives the
    // invalid-subscription message, status 2 gives no-active-subscription.
    LibraryRepository repo = new LibraryRepository(main);
    Book book = repo.getBookByProductId(productId);
    book.setLibraryStatus(libraryStatus);
    repo.update(book);
    listen(productId);
    settle();
    // settle has let the backend's answer arrive, so the latest dialog is the one it caused.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void playPauseSkipsAndTheSeekBar() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    view(R.id.midButton).performClick();
    // Five seconds of clock show the pause holds; paused is then the reference for the skips.
    sleep(5000);
    assertFalse(player().isPlaying());
    long paused = position();
    view(R.id.midButton).performClick();
    assertTrue(player().isPlaying());

    // Long skips are 5 minutes and short ones 30 s: p goes to p+300000, p+330000, back to p+300000
    // and then to p, and run(0) applies each seek without moving the clock.
    view(R.id.forwardLongButton).performClick();
    run(0);
    assertTrue(player().isPlaying());
    assertEquals(paused + 5 * MINUTE, position(), 100);
    view(R.id.forwardShortButton).performClick();
    run(0);
    assertEquals(paused + 5 * MINUTE + 30000, position(), 100);
    view(R.id.rewindShortButton).performClick();
    run(0);
    assertEquals(paused + 5 * MINUTE, position(), 100);
    view(R.id.rewindLongButton).performClick();
    run(0);
    assertEquals(paused, position(), 100);

    SeekBar bar = (SeekBar) view(R.id.apSeekBar);
    // The bar's listener is driven as a finger would drive it: start tracking, move, then stop,
    // where the seek happens.
    SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
    finger.onStartTrackingTouch(bar);
    // Progress is in milliseconds, so 12 minutes is 720000.
    bar.setProgress((int) (12 * MINUTE));
    finger.onStopTrackingTouch(bar);
    run(1000);
    assertTrue(player().isPlaying());
    // 720000 plus the 1000 ms run is 721000, shown as 00:12:01.
    assertEquals(12 * MINUTE + 1000, position(), 100);
    assertEquals("00:12:01", text(R.id.apTime));
  }

  @Test
  public void theMiniPlayerCollapsesExpandsAndComesBack() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    // The player's back button collapses the panel to the mini player.
    view(R.id.apBackButton).performClick();
    run(1000);
    assertFalse(panel().isPanelExpanded());
    assertEquals(View.VISIBLE, view(R.id.apMiniPlayerContainer).getVisibility());
    assertEquals("Resan hem", text(R.id.apMiniBookTitle));

    // Dragged 300 pixels up from the mini player's handle.
    drag(view(R.id.apMiniPlayerDragView), -300);
    run(1000);
    assertTrue(panel().isPanelExpanded());

    // System back collapses the panel, and the activity must not finish.
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    run(1000);
    assertFalse(panel().isPanelExpanded());
    assertFalse(main.isFinishing());

    // the user leaves MainActivity and comes back to it while the book plays
    controller.pause().stop().destroy();
    // The new activity must find the playing player and show it collapsed, not hidden.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    idle();
    run(1000);
    assertTrue(player().isPlaying());
    assertFalse(panel().isPanelExpanded() || panel().isPanelHidden());
    assertEquals(View.VISIBLE, view(R.id.apMiniPlayerContainer).getVisibility());
    assertEquals("Resan hem", text(R.id.apMiniBookTitle));
  }

  @Test
  public void theSleepTimerStopsPlaybackAndCanBeLengthened() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    // Opening the sleep panel and adding 5 minutes starts the timer at 5:00.
    view(R.id.apSleepButton).performClick();
    view(R.id.apSleepAdd5minButton).performClick();
    sleep(2 * MINUTE);
    assertTrue(player().isPlaying());
    // After 2 minutes, 3:00 remain; adding 5 gives 8:00, and one more second shows 07:59.
    view(R.id.apSleepAdd5minButton).performClick();
    sleep(1000);
    assertEquals("00:07:59", text(R.id.apSleepTimer));
    // Eight more minutes run the timer to zero, and playback stops.
    sleep(8 * MINUTE);
    assertFalse(player().isPlaying());
    assertEquals("00:00:00", text(R.id.apSleepTimer));
  }

  @Test
  public void playbackSpeedOneAndAHalfAndBack() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    view(R.id.apPlaybackSpeedButton).performClick();
    // At 1.5x, 4 s of clock move the position 6000 ms; back at normal speed, 4 s more move it
    // 4000, for 10000 in all.
    view(R.id.apPlaybackSpeedFastButton).performClick();
    long before = position();
    sleep(4000);
    assertEquals(before + 6000, position(), 100);
    view(R.id.apPlaybackSpeedNormalButton).performClick();
    sleep(4000);
    assertEquals(before + 10000, position(), 100);
  }

  @Test
  public void theNotificationAndTheMediaButtonsControlThePlayer() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    assertEquals("Resan hem", notification().extras.getString(Notification.EXTRA_TITLE));
    tapNotification(R.id.notPause);
    assertFalse(player().isPlaying());
    tapNotification(R.id.notPlay);
    assertTrue(player().isPlaying());
    long at = position();
    // Next and prev skip 30 s each way from at.
    tapNotification(R.id.notNext);
    run(0);
    assertEquals(at + 30000, position(), 100);
    tapNotification(R.id.notPrev);
    run(0);
    assertEquals(at, position(), 100);

    // The headset's next key skips like the notification's next: at plus 30 s.
    mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    run(0);
    assertEquals(at + 30000, position(), 100);

    // Closing from the notification ends the player and hides the panel.
    tapNotification(R.id.notClose);
    run(500);
    assertFalse(AudioPlayer.hasInstance());
    assertTrue(panel().isPanelHidden());
  }

  @Test
  public void aPauseRightAfterASkipFromTheNotificationHolds() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    // A skip from the notification must not undo the pause that follows; 5 s of clock show the
    // pause holds.
    tapNotification(R.id.notNext);
    run(0);
    assertTrue(player().isPlaying());
    view(R.id.midButton).performClick();
    sleep(5000);
    assertFalse(player().isPlaying());
  }

  @Test
  public void theMediaPlayKeyOnlyStartsAndThePauseKeyOnlyPauses() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    // The play key while playing leaves it playing, and a second pause key leaves it paused, so
    // neither key toggles.
    mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    assertTrue(player().isPlaying());
    mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    assertFalse(player().isPlaying());
    mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    assertFalse(player().isPlaying());
    mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    assertTrue(player().isPlaying());
  }

  @Test
  public void thePositionIsKeptLocallyAndInTheBackend() throws Exception {
    Book book = downloaded("10021", longMp3(20));
    play("10021");
    sleep(3000);
    // stored at each heartbeat, a second apart
    assertEquals(position(), new LibraryRepository(main).getBookByProductId("10021").getAudioPos(), 1000);
    // settle lets background work finish before the backend is asked; nothing has been saved there
    // yet.
    settle();
    assertEquals("none", backendPosition(book));
    // 13 s more, which runs past the 15th heartbeat.
    sleep(13000);
    settle();
    // the 15th heartbeat saved its position, less 3 s
    long saved = (Integer) backendPosition(book);
    // A value above 10000 rules out an earlier save, and the upper bound allows for the 3 s taken
    // off.
    assertTrue(saved > 10000 && saved <= position() - 3000);
  }

  private Object backendPosition(Book book) throws InterruptedException {
    // Set by whichever callback fires: the position in milliseconds on success, or "none" on
    // failure, which is what a book with no saved position gives here.
    AtomicReference<Object> loaded = new AtomicReference<>();
    SyncManager sync = new SyncManager();
    sync.setAudioBooklistener(new ISyncManagerAudioBookPosListener() {
      public void onLoadAudioPosSyncSuccess(AudioPosition pos, Book b) { loaded.set(pos.getPositionInMillis()); }
      public void onLoadAudioPosSyncFailed(Exception e, Book b) { loaded.set("none"); }
      public void onSaveAudioPosSyncSuccess(Book b) { }
      public void onSaveAudioPosSyncFailed(Exception e, Book b) { }
    });
    sync.loadAudioPosFromBackend(book, main);
    return JobSupport.await(loaded);
  }

  /** Saves the book's position in the backend, as another device does. */
  private void saveInBackend(Book book) throws InterruptedException {
    // The test fails unless the save callback reports success.
    AtomicReference<Object> saved = new AtomicReference<>();
    SyncManager sync = new SyncManager();
    sync.setAudioBooklistener(new ISyncManagerAudioBookPosListener() {
      public void onLoadAudioPosSyncSuccess(AudioPosition pos, Book b) { }
      public void onLoadAudioPosSyncFailed(Exception e, Book b) { }
      public void onSaveAudioPosSyncSuccess(Book b) { saved.set("saved"); }
      public void onSaveAudioPosSyncFailed(Exception e, Book b) { saved.set("failed"); }
    });
    sync.saveAudioPosToBackend(book, main);
    assertEquals("saved", JobSupport.await(saved));
  }

  @Test
  public void aPositionAheadInTheBackendIsAskedForBeforeItJumps() throws Exception {
    Book book = downloaded("10021", longMp3(20));
    // listened to 123 s on another device
    book.setAudioPos(123000);
    saveInBackend(book);

    listen("10021");
    // The app asks before jumping, so a dialog shows and nothing plays yet.
    assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.audio_player_pos_mismatch_message), shadowOf(ask).getMessage().toString());
    assertFalse(AudioPlayer.hasInstance() && player().isPlaying());
    // Accepting jumps to 120000, 3 s before the 123000 saved.
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(waitUntil(() -> player().isPlaying()));
    assertEquals(120000, position(), 100);
  }

  @Test
  public void afterMainActivityIsRecreatedThePositionCheckAsksOnTheNewOne() throws Exception {
    Book book = downloaded("10021", longMp3(20));
    play("10021");
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    idle();
    // listened to 10 minutes on another device
    book.setAudioPos(10 * MINUTE);
    saveInBackend(book);

    // as the service asks when playback resumes more than a minute after a pause
    player().checkPosinBackend();
    assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    // AlertDialog wraps its context in a theme wrapper; its base must be the new activity, not the
    // destroyed one.
    assertSame(main, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
  }

  @Test
  public void aPlayErrorReportedFromAnotherThreadIsShown() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    // Reported off the main thread; join, then idle runs what it posted to the main thread, where
    // the dialog shows.
    Thread other = new Thread(() -> player().mediaPlayerFailed(PlayerError.PLAY, null));
    other.start();
    other.join();
    idle();
    assertEquals(main.getString(R.string.adobe_network_error),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void subscriptionListeningIsRecordedAndReportedOnTheNextResume() throws Exception {
    downloaded("10023", longMp3(20));
    AudioSessionRepository sessions = new AudioSessionRepository(main);
    play("10023");
    // Playing a subscription book opens one active listening session.
    assertEquals(1, sessions.getActiveSessionForUser("anna").size());
    sleep(MINUTE);
    // Pausing after a minute closes the session as a finished one.
    view(R.id.midButton).performClick();
    assertEquals(0, sessions.getActiveSessionForUser("anna").size());
    // the minute listened, closed where it was paused
    assertTrue(sessions.getAllFinishedSessionsForUser("anna").stream()
        .anyMatch(session -> session.getEndPosition() - session.getStartPosition() >= MINUTE - 1000));

    // Pausing and resuming the activity reports finished sessions, and the wait ends once none
    // remain.
    controller.pause();
    controller.resume();
    assertTrue(waitUntil(() -> new AudioSessionRepository(main).getAllFinishedSessionsForUser("anna").isEmpty()));
  }

  @Test
  public void closingThePlayerAndTheEndOfTheBook() throws Exception {
    downloaded("10021", longMp3(20));
    play("10021");
    view(R.id.apBackButton).performClick();
    run(1000);
    // The mini player's close removes the player and hides the panel.
    view(R.id.apMiniCloseButton).performClick();
    waitUntil(() -> !AudioPlayer.hasInstance());
    run(500);
    assertFalse(AudioPlayer.hasInstance());
    assertTrue(panel().isPanelHidden());

    // A second book, downloaded from the backend's own stub file.
    downloaded("10022", new File("stubs/backend/data/files/10022.mp3"));
    play("10022");
    // Four seconds reach the book's end: playback stops and the play button shows.
    sleep(4000);
    assertFalse(player().isPlaying());
    assertEquals(View.VISIBLE, view(R.id.midButton).getVisibility());
  }
}
