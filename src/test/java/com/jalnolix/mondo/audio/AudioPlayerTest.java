/*
 * Plays a generated local MP3 through AudioPlayer and its bound AudioPlayerService, with the main
 * looper's clock standing for playback time. startService wires the player to a service
 * controller's binder and records each client call by name in events; play writes a file whose
 * byte count equals its length in milliseconds, then waits for the service to be ready. run
 * advances the looper clock, so positions are asserted in exact milliseconds.
 */
package com.jalnolix.mondo.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.MondoPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

  /**
   * Names of client methods the player called, in order; tests clear it before the window they
   * count.
   */
  private final List<String> events = new ArrayList<>();
  private ServiceController<AudioPlayerService> service;
  private AudioPlayer player;
  private Book book;

  /** Binds and starts AudioPlayerService as AudioPlayer.startService() asks, for a downloaded book. */
  @Before
  public void startService() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    MondoPreferences.getInstance(activity).setUsername("reader");
    service = Robolectric.buildService(AudioPlayerService.class).create();
    // The service's binder is registered for its component, so the bindService behind
    // AudioPlayer.startService reaches this controller's service.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(activity, AudioPlayerService.class), service.get().onBind(null));
    // The client is a dynamic proxy: equals is identity, hashCode 0 and toString a fixed text, and
    // every other call is only recorded.
    IAudioPlayerClient client = (IAudioPlayerClient) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IAudioPlayerClient.class}, (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "client";
          }
          events.add(method.getName());
          return null;
        });
    player = AudioPlayer.getInstance(activity, client);
    player.startService();
    // The start intent the player sent is delivered to the service by hand, then the looper is
    // idled so the start takes effect.
    service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    book = new Book("p1");
    book.setEAN("9780000000001");
    book.setTitle("Title");
    book.setLibraryStatus(0);
    book.setDownloadState(1);
    book.setBookFileFormat("mp3");
  }

  @After
  public void closePlayer() {
    // Stops the player and destroys this test's service.
    player.audioKilledFromNotification();
    service.destroy();
  }

  /** Writes the book's file as an MP3 of 8 kbit/s frames (1000 bytes a second) and starts it at fromMs. */
  private void play(long lengthMs, long fromMs) throws Exception {
    // The book's EAN names the folder, and the file name matches the book id.
    File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), book.getEAN() + "/p1.mp3");
    file.getParentFile().mkdirs();
    byte[] frame = {(byte) 0xFF, (byte) 0xF3, 0x10, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // MPEG-2 layer III, 8 kbit/s, 22050 Hz, mono
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      // Writes lengthMs bytes in all, the last frame cut short; at 1000 bytes a second, 600000
      // bytes play for 600000 ms.
      for (long n = 0; n < lengthMs; n += frame.length) {
        out.write(frame, 0, (int) Math.min(frame.length, lengthMs - n));
      }
    }
    // The stored position is where playback starts from.
    book.setAudioPos(fromMs);
    player.setBookToPlay(book);
    player.startPlayingLocalFileFromLastPos(false);
    // Polls up to 500 times 10 ms, about 5 s, idling the looper each time; play returns even if
    // the service never becomes ready.
    for (int i = 0; i < 500 && !service.get().isPlayerReadyToPlay(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void run(long ms) {
    // Moves the looper clock by ms and runs what falls due, so position moves by exactly ms at
    // normal speed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void aLocalMp3PlaysWithItsOwnLengthAndThePositionIsStored() throws Exception {
    play(600000, 0);
    assertTrue(player.isPlaying());
    assertEquals(600000, player.getDuration());
    run(5000);
    assertEquals(5000, player.getCurrentPosition());
    // The book is updated with the position and with the length.
    assertEquals(5000, book.getAudioPos());
    assertEquals(600000, book.getTotLength());
  }

  @Test
  public void pauseHoldsThePositionAndPlayResumes() throws Exception {
    play(600000, 0);
    run(3000);
    player.pausePlayer();
    run(5000);
    assertFalse(player.isPlaying());
    // Paused at 3000, the position holds through 5000 ms more, then reaches 5000 after 2000 ms of
    // resumed play.
    assertEquals(3000, player.getCurrentPosition());
    player.startPlayer();
    run(2000);
    assertEquals(5000, player.getCurrentPosition());
  }

  @Test
  public void skipsForwardAndBackThirtySecondsAndKeepsPlaying() throws Exception {
    play(600000, 60000);
    run(1000);
    player.saveState();
    player.pausePlayer();
    player.seekBy(30000);
    run(0);
    assertTrue(player.isPlaying());
    // From 60000 plus 1000 ms, a 30 s skip gives 91000 and playback resumes; skipping back gives
    // 61000, and 1000 ms more gives 62000.
    assertEquals(91000, player.getCurrentPosition());
    player.saveState();
    player.pausePlayer();
    player.seekBy(-30000);
    run(1000);
    assertEquals(62000, player.getCurrentPosition());
  }

  @Test
  public void aPauseAfterASeekWhilePlayingHolds() throws Exception {
    play(600000, 0);
    // as the lock screen seeks: no pause before it
    player.seekToPos(120000);
    run(1000);
    player.pausePlayer();
    run(3000);
    assertFalse(player.isPlaying());
  }

  @Test
  public void theSeekBarIsUpdatedOnceASecondAfterAResume() throws Exception {
    play(600000, 0);
    player.pausePlayer();
    player.startPlayer();
    events.clear();
    run(5000);
    // Five seconds give five seek bar updates, counted only from after the resume.
    assertEquals(5, events.stream().filter("updateSeekBar"::equals).count());
  }

  @Test
  public void destroyingTheServiceEndsItsUpdatesAndReleasesTheWifiLockAndTheAudioFocus() throws Exception {
    play(600000, 0);
    player.pausePlayer();
    player.startPlayer();
    // started again, as MainActivity's onStart does
    service.startCommand(0, 2);
    service.destroy();
    events.clear();
    run(3000);
    // After destroy nothing updates the seek bar, and the service itself has given back the wifi
    // lock and the audio focus.
    assertFalse(events.contains("updateSeekBar"));
    Context app = RuntimeEnvironment.getApplication();
    assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    assertEquals(service.get(), shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    // the service closePlayer destroys
    service = Robolectric.buildService(AudioPlayerService.class).create();
  }

  @Test
  public void fastSpeedRunsOneAndAHalfTimes() throws Exception {
    play(600000, 0);
    player.setPlaybackSpeedFast();
    assertEquals(PlaybackSpeed.FAST, player.getPlaybackSpeed());
    assertTrue(events.contains("playbackSpeedFast"));
    run(4000);
    // At fast speed 4000 ms move the position 6000 ms, 1.5 times.
    assertEquals(6000, player.getCurrentPosition());
  }

  @Test
  public void theEndOfTheBookStopsThePlayer() throws Exception {
    play(10000, 8000);
    run(3000);
    assertFalse(player.isPlaying());
    // A 10000 ms book started at 8000 ends 2000 ms in, inside the 3000 ms run; the player then
    // reports -1 and tells the client it paused.
    assertEquals(-1, player.getCurrentPosition());
    assertTrue(events.contains("audioPlayerWasPaused"));
  }

  @Test
  public void aMediaButtonTogglesPlayback() throws Exception {
    play(600000, 0);
    Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    new MediaControlEventReceiver().onReceive(RuntimeEnvironment.getApplication(), press);
    // run(0) runs the posted toggle without moving the clock; the first press pauses, the second
    // resumes.
    run(0);
    assertFalse(player.isPlaying());
    new MediaControlEventReceiver().onReceive(RuntimeEnvironment.getApplication(), press);
    run(0);
    assertTrue(player.isPlaying());
  }

  @Test
  public void aMissingDownloadIsReported() {
    // play is not called, so no file exists and starting the book reports it as not found.
    player.setBookToPlay(book);
    player.startPlayingLocalFileFromLastPos(false);
    assertTrue(events.contains("audioPlayerBookNotFound"));
  }
}
