/*
 * Runs audiobook playback as a sticky, bindable Android service around one ExoPlayer instance,
 * with a foreground notification, lock-screen controls and a sleep timer. startPlayingFromLastPos
 * releases any old player, builds an HLS source for streamed books or a file source for downloaded
 * ones, and seeks to the saved position. From then on the player's state callbacks drive the wake
 * and Wi-Fi locks, the two one-second update loops and the listener events. Seeks from the app,
 * the notification buttons and the lock screen all go through seekBy or seekTo, and share the seek
 * queue and the static seek and pause flags with the STATE_READY handling. onStartCommand must run
 * before pause, cleanUp, the notification receiver or a READY state use the handlers it creates.
 */
package com.jalnolix.mondo.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.Utils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * The fully qualified class name, used as the log tag for every log line in this class.
     */
    private static final String TAG = AudioPlayerService.class.getName();
    /**
     * One tag shared by the partial wake lock and the Wi-Fi lock.
     */
    private static final String LETTO_LOCK = "lettolock";
    /**
     * The period of both the heartbeat loop and the seek-bar loop; each run posts the next one
     * this many milliseconds later.
     */
    private static final int HEARTBEAT_DELAY_MS = 1000;
    /**
     * playExoPlayer compares this with timeWhenPaused: a pause at time t followed by a resume at t
     * + 90 000 is past t + 60 000, so EVENT_CHECK_POS_IN_BACKEND fires; a resume at t + 30 000
     * does not.
     */
    private static final long CHECK_BACKEND_DELAY_MS = (60 * 1000); // one minute
    /**
     * startForeground, notify and cancel all use this id, so they all address the same single
     * notification.
     */
    private static final int NOTIFICATION_ID = 101;
    /**
     * These flags are static, so every instance shares them and they survive the service being
     * destroyed and recreated while the process lives. SEEK_STREAMING is set by every seek. It is
     * cleared in the paused STATE_READY branch when the seek queue is empty, in the playing
     * STATE_READY branch that ends a seek made while playing, or when a streaming seek reaches the
     * end.
     */
    private static boolean SEEK_STREAMING = false;
    /**
     * Set when the lock screen requests a position, and cleared only where a streaming seek lands
     * at or past the end.
     */
    private static boolean SEEK_LOCKSCREEN = false;
    /**
     * The play/pause snapshot written by saveState, read by isPaused and cleared by resetState; it
     * describes the state before the last skip or pause, not the live player.
     */
    private static boolean STATE_PAUSED = false;

    /**
     * A HashSet, so adding the same listener twice has no effect; addListener and removeListener
     * return whether the set actually changed.
     */
    private Set<IAudioServiceListener> listeners = new HashSet<IAudioServiceListener>();
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Handed out by onBind so that bound clients can reach this service instance.
     */
    private final IBinder binder = new AudioServiceBinder();
    private Handler heartbeatHandler;
    private Handler seekBarHandler;
    private SimpleExoPlayer exoPlayer;
    /**
     * Set to true by pause and onCompletion, and back to false whenever playback starts through
     * playExoPlayer or a playing READY.
     */
    private boolean manuallyPaused = false; //Manually pause by user
    /**
     * The start position or the target of the latest seek. It is the restart point when the player
     * is null, and the value reported with EVENT_COMPLETE and EVENT_SEEK_STARTED.
     */
    private long lastAudioPosMillis = 0;
    private Book currentBook = null;
    /**
     * True only after a READY state; setupExoPlayer, resetExoPlayer and onPlayerError set it back
     * to false.
     */
    private boolean isReadyToPlay = false;
    private boolean hasError = false;
    /**
     * True when the book is not fully downloaded; it selects the HLS source, the end-of-stream
     * check in seekToExoPlayer and the offline handling in play and onPlayerError.
     */
    private boolean streaming = false;
    /**
     * Wall-clock milliseconds of the last pause; 0 means no pending backend check.
     */
    private long timeWhenPaused = 0;
    private Runnable heartbeatRunnable;
    private Runnable seekBarRunnable;
    /**
     * The cached duration; the playing READY branch fills it from the player, and getDuration
     * fills it from the book when it is still 0 or below.
     */
    private long mTotalDuration;
    private String mTrackUri;
    /**
     * Created by setWakeMode in onCreate and toggled by stayAwake as the player buffers, plays,
     * errors or completes.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * The builder and both views come from createNotification; updateNotification edits the two
     * views in place and rebuilds the notification from this builder.
     */
    private NotificationCompat.Builder mNotification;
    private RemoteViews mRemoteView;
    private RemoteViews mRemoteViewBig;
    private NotificationManager mNotificationManager;
    private DisplayImageOptions imageOptions;
    private String currentBookTitle;
    private String currentBookAuthor;
    private String currentImageUrl;
    /**
     * The cover for the current book, cached so that the image loads only once per book;
     * startPlayingFromLastPos resets it to null.
     */
    private Bitmap mLoadedImage;
    /**
     * True while the player buffers; it is sent along with every EVENT_WAITING.
     */
    private boolean mIsMediaPlayerWaiting = false;
    /**
     * Sent with EVENT_FAILED; onPlayerError sets it to PLAY.
     */
    private PlayerError mErrorId = PlayerError.NONE;
    private String mErrorMessage;
    /**
     * Relative seek deltas in milliseconds, summed and drained by processSeekQueue; onPlayerError
     * empties it so that a later READY does not replay old seeks.
     */
    private ConcurrentLinkedQueue<Integer> seekOperationQueue = new ConcurrentLinkedQueue<Integer>();
    /**
     * Drives the lock-screen transport controls and metadata; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    RemoteControlClient mRemoteControlClient;
    private static final int SLEEP_TIMER_REQ_CODE = 32122;
    private CountDownTimer mSleepTimer;
    /**
     * The milliseconds left as of the last timer tick; increaseSleepTimer adds to this value.
     */
    private long mSleepTimerMilliSecondsLeft = 0;

    /**
     * Broadcast actions fired by the notification buttons; onCreate registers mReceiver for
     * exactly these four.
     */
    public static final String KEY_PAUSE = "com.jalnolix.player.key_pause";
    public static final String KEY_SHORT_FORWARD = "com.jalnolix.player.key_short_forward";
    public static final String KEY_SHORT_REWIND = "com.jalnolix.player.key_short_rewind";
    public static final String KEY_CLOSE = "com.jalnolix.player.key_close";

    /**
     * Handles the notification button broadcasts on the main thread, the same thread the player
     * callbacks use.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, intent.getAction());
            if (intent.getAction().equals(KEY_PAUSE)) {
                pauseExoPlayer();
            } else if (intent.getAction().equals(KEY_CLOSE)) {
                // Close removes the notification, stops both loops and reports EVENT_AUDIO_KILLED;
                // the player itself is left untouched here.
                mNotificationManager.cancel(NOTIFICATION_ID);
                heartbeatHandler.removeCallbacks(heartbeatRunnable);
                seekBarHandler.removeCallbacks(seekBarRunnable);
                Log.d(TAG, "clicked stop in notification");
                notifyListeners(AudioPlayerServiceEvents.EVENT_AUDIO_KILLED);
            } else if (intent.getAction().equals(KEY_SHORT_FORWARD)) {
                // Records play/pause before seekBy sets the seek flag; after that, saveState() is
                // ignored. Pauses before the seek as the in-app skip does, so the seek ends in the
                // paused STATE_READY branch and the saved state is restored.
                saveState();
                pause();
                // Skips 30 000 ms, that is 30 seconds, forward; the rewind branch below uses -30
                // 000.
                seekBy(30000);
            } else if (intent.getAction().equals(KEY_SHORT_REWIND)) {
                saveState();
                pause();
                seekBy(-30000);
            }
        }

        // A single toggle serves both the pause and the play button, because createNotification
        // binds both buttons to the KEY_PAUSE intent. With no player, it does nothing.
        private void pauseExoPlayer() {
            if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
                pause();
            } else if (exoPlayer != null) {
                play();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart(): service onStartCommand - do nothing");
        // Made on the first start only: a later start must not leave a running loop posted on a
        // handler that pause and onDestroy no longer reach.
        if (heartbeatHandler == null) {
            heartbeatHandler = new Handler();
            heartbeatRunnable = new AudioHeartbeat();
            seekBarRunnable = new seekBarRunnable();
            seekBarHandler = new Handler();
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    /**
     * Reports the position and duration for the seek bar every 1000 ms until a removeCallbacks
     * call ends it.
     */
    private class seekBarRunnable implements Runnable {
        @Override
        public void run() {
            notifyListeners(AudioPlayerServiceEvents.EVENT_SEEKBAR_UPDATE);
            // Reposts the instance held in the field, so removeCallbacks(seekBarRunnable) in pause
            // and cleanUp stops this loop.
            seekBarHandler.postDelayed(seekBarRunnable, HEARTBEAT_DELAY_MS);
        }
    }

    private class AudioHeartbeat implements Runnable {
        @Override
        public void run() {
            notifyListeners(AudioPlayerServiceEvents.EVENT_AUDIO_HEARTBEAT);
            // Reposts the field's instance, for the same reason as the seek-bar loop.
            heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_DELAY_MS);
        }
    }

    public boolean addListener(IAudioServiceListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(IAudioServiceListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Builds a fresh player with adaptive track selection, full volume and normal speed, and
     * clears the ready and error flags. playWhenReady is already true, so playback begins as soon
     * as preparation finishes. Every state change then passes through the listener attached here.
     */
    private SimpleExoPlayer setupExoPlayer() {
        hasError = false;
        isReadyToPlay = false;
        BandwidthMeter bandwidthMeter = new AudioBandwidthMeter();
        TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        SimpleExoPlayer simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
        simpleExoPlayer.setPlaybackParameters(PlaybackParameters.DEFAULT);
        simpleExoPlayer.setVolume(1.0f);
        simpleExoPlayer.setPlayWhenReady(true);
        simpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.d(TAG, "onTimelineChanged");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.d(TAG, "onTracksChanged");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.d(TAG, "onLoadingChanged");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.d(TAG, String.format("length onPlayerStateChanged playWhenReady: %b, manually paused: %b mLength:%d", playWhenReady, manuallyPaused, mTotalDuration));
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        // Idle means nothing is loading or playing, so the wake lock is released.
                        stayAwake(false);
                        break;
                    case Player.STATE_BUFFERING:
                        // Holds the wake lock while buffering and tells listeners that the player
                        // is waiting.
                        stayAwake(true);
                        mIsMediaPlayerWaiting = true;
                        notifyListeners(AudioPlayerServiceEvents.EVENT_WAITING);
                        break;
                    case Player.STATE_READY:
                        mIsMediaPlayerWaiting = false;
                        // Sends EVENT_WAITING again, now with the flag false, so listeners can
                        // clear a buffering indicator.
                        notifyListeners(AudioPlayerServiceEvents.EVENT_WAITING);
                        isReadyToPlay = true;
                        // Restarts both 1000 ms update loops and takes a Wi-Fi lock unless one is
                        // held. It restores the volume muted by seekToExoPlayer, ends a seek made
                        // while playing and caches the duration now that the player can report it.
                        if (playWhenReady) {
                            heartbeatHandler.removeCallbacksAndMessages(null);
                            heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_DELAY_MS);
                            seekBarHandler.removeCallbacksAndMessages(null);
                            seekBarHandler.postDelayed(seekBarRunnable, HEARTBEAT_DELAY_MS);
                            if (wifiLock == null || !wifiLock.isHeld()) {
                                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, LETTO_LOCK);
                                wifiLock.acquire();
                            }
                            SEEK_STREAMING = false;
                            exoPlayer.setVolume(1.0f);
                            mTotalDuration = getDuration();
                            notifyListeners(AudioPlayerServiceEvents.EVENT_PLAY);
                            manuallyPaused = false;
                            hasError = false;
                            stayAwake(true);
                        } else {
                            // A seek finished while paused. Deltas from seekBy are normally
                            // consumed at once, but any that are still queued are summed into one
                            // more seek, and the flag stays set so that the next READY repeats
                            // this check. Only an empty queue completes the seek.
                            if (SEEK_STREAMING) {
                                boolean ops = processSeekQueue();
                                if (ops) {
                                    Log.d(TAG, "seekto op in queue, wait for completion");
                                } else {
                                    Log.d(TAG, "onPrepared() no seekto ops enqued, start playing");
                                    SEEK_STREAMING = false;
                                    notifyListeners(AudioPlayerServiceEvents.EVENT_SEEK_COMPLETED);
                                }
                            }
                        }
                        break;
                    case Player.STATE_ENDED:
                        // The last case in the switch, so it needs no break; onCompletion releases
                        // the player.
                        onCompletion();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d(TAG, "onPlayerError", error);
                stayAwake(false);
                if (isStreamingBook() && !Utils.isConnected(getApplicationContext())) {
                    notifyListeners(AudioPlayerServiceEvents.EVENT_NO_CONNECTION);
                } else {
                    mErrorId = PlayerError.PLAY;
                    notifyListeners(AudioPlayerServiceEvents.EVENT_FAILED);
                }
                seekOperationQueue.clear();
                hasError = true;
                isReadyToPlay = false;
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // Only logs the reason; it affects no state.
                String reasonName = "UNKNOWN";
                switch (reason) {
                    case Player.DISCONTINUITY_REASON_INTERNAL:
                        reasonName = "DISCONTINUITY_REASON_INTERNAL";
                        break;
                    case Player.DISCONTINUITY_REASON_PERIOD_TRANSITION:
                        reasonName = "DISCONTINUITY_REASON_PERIOD_TRANSITION";
                        break;
                    case Player.DISCONTINUITY_REASON_SEEK:
                        reasonName = "DISCONTINUITY_REASON_SEEK";
                        break;
                    case Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT:
                        reasonName = "DISCONTINUITY_REASON_SEEK_ADJUSTMENT";
                        break;
                }
                Log.d(TAG, "onPositionDiscontinuity: " + reasonName);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.d(TAG, "onPlaybackParametersChanged");
                // The 1.5 set by setPlaybackSpeedFast counts as fast; the default 1.0 counts as
                // normal.
                if (playbackParameters.speed > 1) {
                    notifyListeners(AudioPlayerServiceEvents.PLAYBACK_SPEED_FAST);
                } else {
                    notifyListeners(AudioPlayerServiceEvents.PLAYBACK_SPEED_NORMAL);
                }
            }

            @Override
            public void onSeekProcessed() {
                Log.d(TAG, "onSeekProcessed");
            }
        });
        return simpleExoPlayer;
    }

    /**
     * Reads the position before cleanUp releases the player, and reports completion. It marks the
     * state as paused, shows the play button and lets the device sleep. Offline, ending short of
     * the duration also raises a no-connection event: a position of 120 000 against a duration of
     * 3 600 000 fires it. With no player the position stays 0, so offline it always fires.
     */
    private void onCompletion() {
        long audioPosMillis = 0;
        if (exoPlayer != null) {
            audioPosMillis = exoPlayer.getCurrentPosition();
            Log.d(TAG, "onCompletion(): audio length complete: " + audioPosMillis);
        }
        notifyListeners(AudioPlayerServiceEvents.EVENT_COMPLETE);
        manuallyPaused = true;
        updateNotification(true);
        cleanUp();
        stayAwake(false);
        // By now exoPlayer is null, so getDuration returns the cached duration or the book's
        // stored length.
        if (!Utils.isConnected(getApplicationContext()) && audioPosMillis < getDuration()) {
            notifyListeners(AudioPlayerServiceEvents.EVENT_NO_CONNECTION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind(): onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate(): create service");
        IntentFilter filter = new IntentFilter();
        filter.addAction(KEY_PAUSE);
        filter.addAction(KEY_SHORT_FORWARD);
        filter.addAction(KEY_SHORT_REWIND);
        filter.addAction(KEY_CLOSE);
        registerReceiver(mReceiver, filter);
        // Configures the app icon as the image for an empty URI or a failed load; images are
        // cached both in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.icon).showImageOnFail(R.drawable.icon).build();
        // partial wakelock
        setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // mediabutton thing
        ComponentName mediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaControlEventReceiver.class.getName());
        // Media buttons go to MediaControlEventReceiver, and the same component backs the
        // PendingIntent given to the RemoteControlClient below.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponent);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiverComponent);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
        mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        audioManager.registerRemoteControlClient(mRemoteControlClient);
        // Chooses which transport buttons the lock screen offers.
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
        // Position scrubbing on the lock screen exists only from API 18, so the flag and both
        // position listeners are added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            flags |= RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
        }
        mRemoteControlClient.setTransportControlFlags(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mRemoteControlClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                @Override
                public void onPlaybackPositionUpdate(long newPositionMs) {
                    // A lock-screen scrub gives an absolute position, so it goes straight to
                    // seekTo rather than through the delta queue.
                    Log.d(TAG, "Lockscreen seek to: " + newPositionMs);
                    SEEK_LOCKSCREEN = true;
                    // Runs before seekTo for the same reason as in the notification skip handlers.
                    saveState();
                    seekTo((int) newPositionMs);
                }
            });
            mRemoteControlClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
                @Override
                public long onGetPlaybackPosition() {
                    long currentPosMillis = getCurrentPosMillis();
                    // -1 means there is no player; the lock screen is given 0 instead.
                    if (currentPosMillis == -1) {
                        currentPosMillis = 0;
                    }
                    return currentPosMillis;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Stops both update loops and releases the wake lock, Wi-Fi lock, foreground notification,
        // player, audio focus and lock-screen registrations, and finally the receiver registered
        // in onCreate.
        super.onDestroy();
        stayAwake(false);
        Log.d(TAG, "onDestroy(): destroy service");
        // The handlers exist only if onStartCommand ran; a service that was only bound has none.
        if (heartbeatHandler != null) {
            heartbeatHandler.removeCallbacksAndMessages(null);
            seekBarHandler.removeCallbacksAndMessages(null);
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
        audioManager.unregisterRemoteControlClient(mRemoteControlClient);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaControlEventReceiver.class.getName()));
        // release wifi
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        stopForeground(true);
        // The player is released before the receiver is unregistered, so a late button broadcast
        // still finds a live receiver during teardown.
        stopAndReleaseExoPlayer();
        unregisterReceiver(mReceiver);
    }

    /**
     * Swallows any exception from stop or release so that onDestroy can finish, and nulls the
     * field either way.
     */
    private void stopAndReleaseExoPlayer() {
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Exception ex) {
                Log.d(TAG, "could not stop/release already released player");
            }
            exoPlayer = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Playback continues after the task is swiped away; listeners are only told about it.
        Log.d(TAG, "onTaskRemoved(), keep playing");
        notifyListeners(AudioPlayerServiceEvents.EVENT_TASK_REMOVED);
    }

    /**
     * Replaces the wake lock with one of the given mode plus ON_AFTER_RELEASE. If the old lock was
     * held, the new one is acquired, so the held state carries over.
     */
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, LETTO_LOCK);
        // Not reference counted, so repeated acquires from BUFFERING and READY do not stack, and
        // one release frees the lock.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Acts only on a real change: it acquires when asked to be awake and not held, and releases
     * when held and asked to sleep. Before setWakeMode it does nothing.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Queues the amount of milliseconds as a seek op
     * and processes the queue
     * @param milliseconds
     */
    public void seekBy(int milliseconds) {
        // Positive deltas go forward and negative ones go back; the queue is drained at once by
        // processSeekQueue.
        seekOperationQueue.add(milliseconds);
        processSeekQueue();
    }

    /**
     * Sums every queued delta, adds the sum to the current position, clamps the result to between
     * 0 and the duration, and issues one absolute seek. It returns whether anything was queued.
     * Example: at 50 000 with deltas -30 000 and -30 000, the target is -10 000, clamped to 0. At
     * 3 590 000 with +30 000 and a duration of 3 600 000, the target is clamped to 3 600 000.
     */
    private boolean processSeekQueue() {
        if (seekOperationQueue.size() >= 1) {
            int totalSeekBy = 0;
            Integer op;
            while ((op = seekOperationQueue.poll()) != null) {
                totalSeekBy += op;
            }
            long currentPosMillis = getCurrentPosMillis();
            // With no player there is no position, so the duration is the base: a -30 000 skip
            // from a duration of 3 600 000 targets 3 570 000.
            if (currentPosMillis == -1) {
                currentPosMillis = getDuration();
            }
            currentPosMillis = currentPosMillis + totalSeekBy;
            if (currentPosMillis < 0) {
                currentPosMillis = 0;
            }
            if (currentPosMillis >= getDuration()) {
                currentPosMillis = getDuration();
            }
            Log.d(TAG, "process seek op: delta " + totalSeekBy + " absolute: " + currentPosMillis);
            seekTo(currentPosMillis);
            return true;
        }
        return false;
    }

    /**
     * Builds the notification: tapping it opens MainActivity with the audio-player action extra,
     * and four broadcast intents drive pause/play, forward, rewind and close. The small and big
     * layouts get the same texts, buttons and cover. Both the pause and the play button send
     * KEY_PAUSE, which mReceiver toggles.
     */
    private NotificationCompat.Builder createNotification() {

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra(DomainConstants.INTENT_ACTION_KEY, DomainConstants.INTENT_ACTION_AUDIOPLAYER);
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier intent with the same target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // PLAYER ACTIONS
        //Pause
        Intent pauseIntent = new Intent(KEY_PAUSE);
        // All four broadcasts use request code 0, but each has its own action, so each is a
        // separate PendingIntent.
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, 0);

        // Forward
        Intent fwdIntent = new Intent(KEY_SHORT_FORWARD);
        PendingIntent fwdPendingIntent = PendingIntent.getBroadcast(this, 0, fwdIntent, 0);

        // Rewind
        Intent rewindIntent = new Intent(KEY_SHORT_REWIND);
        PendingIntent rewindPendingIntent = PendingIntent.getBroadcast(this, 0, rewindIntent, 0);

        // Close
        Intent closeIntent = new Intent(KEY_CLOSE);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, 0);

        // small view
        mRemoteView = new RemoteViews(getPackageName(), R.layout.notification_small);
        mRemoteView.setTextViewText(R.id.notTitle, currentBookTitle);
        mRemoteView.setTextViewText(R.id.notSubtitle, currentBookAuthor);
        mRemoteView.setOnClickPendingIntent(R.id.notPause, pausePendingIntent);
        mRemoteView.setOnClickPendingIntent(R.id.notPlay, pausePendingIntent);
        mRemoteView.setOnClickPendingIntent(R.id.notClose, closePendingIntent);
        mRemoteView.setOnClickPendingIntent(R.id.notNext, fwdPendingIntent);
        mRemoteView.setOnClickPendingIntent(R.id.notPrev, rewindPendingIntent);

        // large view
        mRemoteViewBig = new RemoteViews(getPackageName(), R.layout.notification_big);
        mRemoteViewBig.setTextViewText(R.id.notTitle, currentBookTitle);
        mRemoteViewBig.setTextViewText(R.id.notSubtitle, currentBookAuthor);
        mRemoteViewBig.setOnClickPendingIntent(R.id.notPause, pausePendingIntent);
        mRemoteViewBig.setOnClickPendingIntent(R.id.notPlay, pausePendingIntent);
        mRemoteViewBig.setOnClickPendingIntent(R.id.notClose, closePendingIntent);
        mRemoteViewBig.setOnClickPendingIntent(R.id.notNext, fwdPendingIntent);
        mRemoteViewBig.setOnClickPendingIntent(R.id.notPrev, rewindPendingIntent);

        // notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Jalnolix_Letto_Audiobook")
                .setContent(mRemoteView)
                .setTicker(currentBookAuthor + " " + currentBookTitle)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(currentBookTitle)
                .setContentText(currentBookAuthor);

        // Loads the cover synchronously on the calling thread, once per book, and pushes the same
        // bitmap to the lock-screen artwork.
        if (mLoadedImage == null) {
            mLoadedImage = ImageLoader.getInstance().loadImageSync(currentImageUrl, imageOptions);
            updateLockScreenMetadataImage(mLoadedImage);
        }
        mRemoteViewBig.setImageViewBitmap(R.id.notImage, mLoadedImage);
        mRemoteView.setImageViewBitmap(R.id.notImage, mLoadedImage);
        return notificationBuilder;
    }

    /**
     * Shows either the pause or the play button in both views, rebuilds the notification and
     * reposts it under the same id, which replaces the shown one. The lock-screen text is
     * refreshed even when no notification was ever built.
     */
    private void updateNotification(boolean isPaused) {
        if (mNotification != null) {
            if (isPaused) {
                mRemoteView.setViewVisibility(R.id.notPause, View.INVISIBLE);
                mRemoteView.setViewVisibility(R.id.notPlay, View.VISIBLE);
                mRemoteViewBig.setViewVisibility(R.id.notPause, View.INVISIBLE);
                mRemoteViewBig.setViewVisibility(R.id.notPlay, View.VISIBLE);
            } else {
                mRemoteView.setViewVisibility(R.id.notPause, View.VISIBLE);
                mRemoteView.setViewVisibility(R.id.notPlay, View.INVISIBLE);
                mRemoteViewBig.setViewVisibility(R.id.notPause, View.VISIBLE);
                mRemoteViewBig.setViewVisibility(R.id.notPlay, View.INVISIBLE);
            }
            // The builder holds mRemoteView as its content, so the visibility changes above appear
            // on build; the big view must be attached by hand, and only from API 16.
            Notification notification = mNotification.build();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = mRemoteViewBig;
            }
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
        updateLockScreenMetadata();
    }

    /**
     * Makes the service a foreground service with the current notification;
     * startPlayingFromLastPos calls it right after createNotification.
     */
    private void startNotification() {
        if (mNotification != null) {
            Notification notification = mNotification.build();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = mRemoteViewBig;
            }
            startForeground(NOTIFICATION_ID, notification);
        }
        updateLockScreenMetadata();
    }

    private void updateLockScreenMetadataImage(Bitmap loadedImage) {
        if (mRemoteControlClient != null) {
            // editMetadata(true) starts from empty, so this wipes the title, author and duration;
            // createNotification sets the artwork first and startNotification adds the text back
            // afterwards.
            mRemoteControlClient.editMetadata(true)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, loadedImage)
                    .apply();
        }
    }

    private void updateLockScreenMetadata() {
        if (mRemoteControlClient != null) {
            // editMetadata(false) keeps the existing fields, so the artwork set earlier survives
            // this update.
            mRemoteControlClient.editMetadata(false)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, currentBookAuthor)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentBookTitle)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mTotalDuration)
                    .apply();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "audio focus change " + focusChange);
        if (exoPlayer != null) {
            try {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d(TAG, "audio focus GAIN");
                        exoPlayer.setVolume(1);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.d(TAG, "audio focus LOSS_TRANSIENT_CAN_DUCK");
                        exoPlayer.setVolume(1);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.d(TAG, "audio focus LOSS_TRANSIENT");
                        exoPlayer.setPlayWhenReady(false);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.d(TAG, "audio focus LOSS");
                        exoPlayer.stop();
                        exoPlayer.release();
                        exoPlayer = null;
                        break;
                }
            } catch (IllegalStateException ex) {
                Log.d(TAG, "AudioFocus", ex);
            }
        }
    }

    /**
     * Starts a book from scratch. cleanUp stops the loops and releases the old player, then the
     * book, the stream mode and the metadata are stored. The notification is rebuilt unless a seek
     * is in flight, and audio focus is requested. If focus is denied, no player is made and
     * exoPlayer stays null. Otherwise the new player is prepared and seeks to lastPosMillis before
     * its first READY. This needs the handlers made in onStartCommand.
     */
    public void startPlayingFromLastPos(Book bookToPlay, String trackUri, long lastPosMillis) throws IOException {
        Log.d(TAG, "startPlaying() called");

        cleanUp();
        currentBook = bookToPlay;
        mTrackUri = trackUri;
        // mTrackUri is already stored even when the book is null, and the old player is gone by
        // this point.
        if (currentBook == null) {
            Log.d(TAG, "currentBook is NULL!");
            return;
        }
        Integer dlState = currentBook.getDownloadState();
        // Any download state other than downloaded counts as streaming, partial downloads
        // included.
        streaming = dlState.intValue() != DomainConstants.DOWNLOAD_STATE_Downloaded;
        lastAudioPosMillis = lastPosMillis;
        currentBookTitle = currentBook.getTitle();
        currentBookAuthor = currentBook.getAuthorFirstName() + " " + currentBook.getAuthorLastName();
        currentImageUrl = currentBook.getCoverUrl();
        // Forces createNotification to load the new book's cover.
        mLoadedImage = null;

        // create and show notification for player
        // if a pending seek exists, don't reset notification
        if (!SEEK_STREAMING) {
            mNotification = createNotification();
            startNotification();
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "could not get audio focus, no playing possible");
        } else {
            Log.d(TAG, "got audio focus, load player");
            if (streaming) {
                Log.d(TAG, "is streaming: " + trackUri);
                exoPlayer = prepareExoPlayer(getMediaSourceForStreaming(trackUri));
            } else {
                Log.d(TAG, "is local: " + trackUri);
                exoPlayer = prepareExoPlayer(getMediaSourceForLocal(trackUri));
            }
            // Seeks before playback starts, so audio begins at the saved position; the field was
            // assigned on the line above.
            exoPlayer.seekTo(lastPosMillis);
        }
    }

    /**
     * Builds an HLS source for the given URI; chunkless preparation lets the player prepare from
     * the playlist without first loading a media chunk.
     */
    private MediaSource getMediaSourceForStreaming(String trackUri) {
        Uri toPlay = Uri.parse(trackUri);
        Context context = getApplicationContext();
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context, "Example StreamingModule");
        return new HlsMediaSource.Factory(defaultDataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(toPlay, null, null);
    }

    /**
     * Plays a downloaded file through the default extractors. replace removes every "file:" in the
     * string, not only the prefix; "file:/books/a.mp3" becomes "/books/a.mp3".
     */
    private MediaSource getMediaSourceForLocal(String uri) {
        Uri toPlay = uri.startsWith("file:") ?
                Uri.parse(uri.replace("file:","")) :
                Uri.parse(uri);
        Context context = getApplicationContext();
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context, "Example StreamingModule");
        ExtractorsFactory defaultExtractorFactory =
                new DefaultExtractorsFactory();
        return new ExtractorMediaSource(toPlay, defaultDataSourceFactory, defaultExtractorFactory,
                null, null);
    }

    /**
     * Releases any old player and prepares a new one with the given media source
     *
     * @param mediaSource
     */
    private SimpleExoPlayer prepareExoPlayer(MediaSource mediaSource) {
        if (exoPlayer != null) {
            Log.d(TAG, String.format("Stopping player %s", exoPlayer.toString()));
            exoPlayer.release();
            exoPlayer = null;
        }
        // The result goes into a local that has the same name as the field; the field stays null
        // until startPlayingFromLastPos stores the return value.
        SimpleExoPlayer exoPlayer = setupExoPlayer();
        exoPlayer.prepare(mediaSource);
        exoPlayer.setPlayWhenReady(true);
        return exoPlayer;
    }

    /**
     * Is the player ready to be started
     * @return
     */
    public boolean isPlayerReadyToPlay() {
        // True only after a READY with no error since; a fresh player or an error makes it false.
        return isReadyToPlay && !this.hasError;
    }

    /**
     * did the player fail in any case
     * @return
     */
    public boolean hasError() {
        return this.hasError;
    }


    /**
     * checks if the exo player is currently playing a book
     * @return
     */
    public boolean isExoPlayerPlaying() {
        // Reports playWhenReady, so it is also true while buffering or mid-seek; with no player it
        // is false.
        try {
            if (exoPlayer != null) {
                return exoPlayer.getPlayWhenReady();
            }
        } catch (Exception ex) {
            Log.e(TAG, "isExoPlayerPlaying()", ex);
        }
        return false;
    }

    /**
     * checks, if player is paused manually by user/player/listeners
     *
     * @return
     */
    public boolean isManuallyPaused() {
        // Returns false whenever there is no player, even when the flag is set; after onCompletion
        // releases the player, the flag is true but this returns false.
        Log.d(TAG, "Manually Paused");
        try {
            if (exoPlayer != null) {
                return manuallyPaused;
            }
        } catch (Exception ex) {
            Log.e(TAG, "isManuallyPaused()", ex);
        }
        return false;
    }

    /**
     * Stops the player without releasing it
     */
    public void resetPlayer() {
        // DO NOT STOP NOTIFICATION HERE!!!
        try {
            resetExoPlayer();
        } catch (Exception ex) {
            Log.e(TAG, "resetPlayer()", ex);
        }
    }

    /**
     * stop leaves the player object in place but idle, so isReadyToPlay stays false until a new
     * READY.
     */
    private void resetExoPlayer() {
        if (exoPlayer != null) {
            isReadyToPlay = false;
            exoPlayer.stop();
        }
    }

    /**
     * Pauses player
     * and stops heartbeat-updater
     */
    public void pause() {
        // Marks a manual pause and snapshots the play state before clearing playWhenReady, so the
        // snapshot records that the player was playing. It then stops both loops, records the
        // pause time and shows the play button. The lock screen is set to paused even when there
        // is no player.
        try {
            if (exoPlayer != null) {
                Log.d(TAG, "pausing");
                manuallyPaused = true;
                saveState();
                exoPlayer.setPlayWhenReady(false);
                heartbeatHandler.removeCallbacks(heartbeatRunnable);
                seekBarHandler.removeCallbacks(seekBarRunnable);
                notifyListeners(AudioPlayerServiceEvents.EVENT_PAUSE);
                timeWhenPaused = System.currentTimeMillis();
                updateNotification(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, "pause()", ex);
        }
        if (mRemoteControlClient != null) {
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    public void play() {
        // A streamed book cannot resume while offline; listeners get EVENT_NO_CONNECTION instead.
        if (!Utils.isConnected(this) && isStreamingBook()) {
            notifyListeners(AudioPlayerServiceEvents.EVENT_NO_CONNECTION);
        } else {
            playExoPlayer();
        }
    }

    /**
     * With a player, it resumes and restarts both loops; with none, it rebuilds the player from
     * currentBook at lastAudioPosMillis. A resume more than a minute after the last pause triggers
     * one backend position check, and the pause time is then reset, so the check runs once per
     * pause.
     */
    private void playExoPlayer() {
        try {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
                Log.d(TAG, "Start player");
                heartbeatHandler.removeCallbacksAndMessages(null);
                heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_DELAY_MS);
                seekBarHandler.removeCallbacksAndMessages(null);
                seekBarHandler.postDelayed(seekBarRunnable, HEARTBEAT_DELAY_MS);
                Log.d(TAG, "notify listeners of player START");
                notifyListeners(AudioPlayerServiceEvents.EVENT_PLAY);
                manuallyPaused = false;
                if (timeWhenPaused != 0 && System.currentTimeMillis() > (timeWhenPaused + CHECK_BACKEND_DELAY_MS)) {
                    notifyListeners(AudioPlayerServiceEvents.EVENT_CHECK_POS_IN_BACKEND);
                    timeWhenPaused = 0;
                }
                updateNotification(false);
            } else {
                // The restart can throw IOException, which the catch below only logs.
                startPlayingFromLastPos(currentBook, mTrackUri, lastAudioPosMillis);
            }
            if (mRemoteControlClient != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // From API 18 the lock screen also gets the position and a speed of 1 for its
                    // progress display.
                    mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING,
                            getCurrentPosMillis(), 1);
                } else {
                    mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "play()", ex);
        }
    }

    /**
     * If stream book is seekTo - do streaming mumbo jumbo
     * if local, just seekTo like usual
     *
     * @param milliSeconds
     */
    public void seekTo(long milliSeconds) {
        seekToExoPlayer(milliSeconds);
    }

    /**
     * Mutes the player, stores the target and sets SEEK_STREAMING before seeking; the volume comes
     * back and the flag clears at the next playing READY, or in the paused READY branch once the
     * queue is empty. For streamed books, a target at or past the duration ends the book instead:
     * with a duration of 3 600 000, a target of 3 600 000 calls onCompletion.
     */
    private void seekToExoPlayer(long milliSeconds) {
        try {
            if (exoPlayer != null) {
                notifyListeners(AudioPlayerServiceEvents.EVENT_PAUSE);
                notifyListeners(AudioPlayerServiceEvents.EVENT_SEEK_STARTED);
                exoPlayer.setVolume(0);
                lastAudioPosMillis = milliSeconds;
                if (streaming) {
                    SEEK_STREAMING = true;
                    if (milliSeconds >= getDuration()) {
                        lastAudioPosMillis = getDuration();
                        SEEK_STREAMING = false;
                        SEEK_LOCKSCREEN = false;
                        onCompletion();
                        return;
                    }
                    exoPlayer.seekTo(lastAudioPosMillis);
                } else {
                    SEEK_STREAMING = true;
                    exoPlayer.seekTo(lastAudioPosMillis);
                }

                if (mRemoteControlClient != null) {
                    mRemoteControlClient.setPlaybackState(milliSeconds > getCurrentPosMillis() ?
                            RemoteControlClient.PLAYSTATE_FAST_FORWARDING :
                            RemoteControlClient.PLAYSTATE_PAUSED);
                }

            } else {
                // With no player, it restarts at the target, since startPlayingFromLastPos seeks
                // there, or completes when the target is at or past the end; SEEK_STREAMING is not
                // set on this path.
                Log.d(TAG, "player is null, restart player and seek to: " + milliSeconds);
                notifyListeners(AudioPlayerServiceEvents.EVENT_PAUSE);
                notifyListeners(AudioPlayerServiceEvents.EVENT_SEEK_STARTED);
                lastAudioPosMillis = milliSeconds;
                if (milliSeconds < getDuration()) {
                    startPlayingFromLastPos(currentBook, mTrackUri, lastAudioPosMillis);
                } else {
                    onCompletion();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "seekTo()", ex);
        }
    }

    /**
     * Returns the saved snapshot, not the live player state.
     */
    public boolean isPaused() {
        return STATE_PAUSED;
    }

    public void resetState() {
        STATE_PAUSED = false;
    }

    /**
     * While a seek is in flight, the player can look paused, so the snapshot taken before the seek
     * is kept.
     */
    public void saveState() {
        if (!SEEK_STREAMING) {
            STATE_PAUSED = !isExoPlayerPlaying();
            Log.d(TAG, "saving current play/pause state: " + STATE_PAUSED);
        } else {
            Log.d(TAG, "seek_stream in progress, ignore save state");
        }
    }

    public void resetTimeWhenPaused() {
        timeWhenPaused = 0;
    }

    /**
     * Returns -1 when there is no player or the position read throws.
     */
    public long getCurrentPosMillis() {
        long currentPosition = -1;
        try {
            if (exoPlayer != null) {
                currentPosition = getCurrentPosition();
            }
        } catch (Exception ex) {
            Log.e(TAG, "getCurrentPosMillis()", ex);
        }
        return currentPosition;
    }

    /**
     * Calls each listener synchronously on the caller's thread, in HashSet order. Position and
     * duration are read again for each listener. With no player, the seek-completed, heartbeat and
     * seek-bar events carry -1 as the position.
     */
    public void notifyListeners(AudioPlayerServiceEvents eventType) {
            if (listeners != null) {
                for (IAudioServiceListener listener : listeners) {
                    switch (eventType) {
                        case EVENT_PLAY:
                            listener.mediaPlayerWasStarted(getDuration(), getCurrentPosMillis());
                            break;
                        case EVENT_PAUSE:
                            listener.mediaPlayerWasPaused();
                            break;
                        case EVENT_COMPLETE:
                            listener.mediaPlayerWasCompleted(lastAudioPosMillis);
                            break;
                        case EVENT_FAILED:
                            listener.mediaPlayerFailed(mErrorId, mErrorMessage);
                            break;
                        case EVENT_TASK_REMOVED:
                            listener.taskWasRemoved();
                            break;
                        case EVENT_SEEK_STARTED:
                            listener.seekWasStarted(lastAudioPosMillis);
                            break;
                        case EVENT_SEEK_COMPLETED:
                            listener.seekWasCompleted(getCurrentPosition());
                            break;
                        case EVENT_AUDIO_HEARTBEAT:
                            listener.audioHeartbeat(getCurrentPosition());
                            break;
                        case EVENT_SEEKBAR_UPDATE:
                            listener.seekBarUpdate(getCurrentPosition(), getDuration());
                            break;
                        case EVENT_AUDIO_KILLED:
                            listener.audioKilledFromNotification();
                            break;
                        case EVENT_CHECK_POS_IN_BACKEND:
                            listener.checkPosinBackend();
                            break;
                        case EVENT_WAITING:
                            listener.mediaPlayerWaiting(mIsMediaPlayerWaiting);
                            break;
                        case EVENT_NO_CONNECTION:
                            listener.mediaPlayerNoConnection();
                            break;
                        case EVENT_SLEEPTIMER_TICK:
                            listener.onSleepTimerTick(mSleepTimerMilliSecondsLeft);
                            break;
                        case EVENT_SLEEPTIMER_FINISH:
                            listener.onSleepTimerFinish();
                            break;
                        case PLAYBACK_SPEED_FAST:
                            listener.playbackSpeedFast();
                            break;
                        case PLAYBACK_SPEED_NORMAL:
                            listener.playbackSpeedNormal();
                            break;
                        case EVENT_LOCAL_BOOK_NOT_FOUND:
                            listener.audioPlayerBookNotFound();
                            break;

                    }
                }
            }
    }

    /**
     * The position is truncated to int; -1 means there is no player.
     */
    private int getCurrentPosition() {
        int currentPosition = -1;
        if (exoPlayer != null) {
            currentPosition = (int) exoPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    /**
     * Only a player in READY reports a live duration. Otherwise the cached value is used, filled
     * on demand from the book's stored length: before READY, with a cache of 0 and a stored length
     * of 3 600 000, the call caches and returns 3 600 000.
     */
    public long getDuration() {
        Log.d(TAG, String.format("total book length %d", mTotalDuration));
        if (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
            Log.d(TAG, String.format("total book length from exoplayer: %d", exoPlayer.getDuration()));
            return exoPlayer.getDuration();
        }
        if (mTotalDuration <= 0 && currentBook != null) {
            mTotalDuration = currentBook.getTotLength();
            Log.d(TAG, String.format("total book length from db: %d", mTotalDuration));
        }
        return mTotalDuration;
    }

    /**
     * Stops player, heartbeat and loads
     */
    public void cleanUp() {
        Log.d(TAG, "cleaning up playserservice");
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        seekBarHandler.removeCallbacks(seekBarRunnable);
        cleanUpExoPlayer();
        if (mRemoteControlClient != null) {
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
    }

    private void cleanUpExoPlayer() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    public boolean isStreamingBook() {
        return streaming;
    }

    public void setIsManuallyPaused(boolean isManuallyPaused) {
        this.manuallyPaused = isManuallyPaused;
    }

    private CountDownTimer createCountDownTimer(long milliseconds){
        // Ticks every 1000 ms with the time left. On finish it zeroes the count, pauses, and sends
        // the finish event and an extra pause event on top of the one pause() already sent.
        return new CountDownTimer(milliseconds, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSleepTimerMilliSecondsLeft = millisUntilFinished;
                notifyListeners(AudioPlayerServiceEvents.EVENT_SLEEPTIMER_TICK);
            }
            @Override
            public void onFinish() {
                mSleepTimerMilliSecondsLeft = 0;
                pause();
                notifyListeners(AudioPlayerServiceEvents.EVENT_SLEEPTIMER_FINISH);
                notifyListeners(AudioPlayerServiceEvents.EVENT_PAUSE);
            }
        };
    }

    /**
     * Cancels the timer and sends a tick with 0 so listeners can clear the display; with no timer
     * ever created, it does nothing. The timer object is kept, so a later increase starts from 0.
     */
    public void resetSleepTimer() {
        if (mSleepTimer != null) {
            mSleepTimerMilliSecondsLeft = 0;
            mSleepTimer.cancel();
            notifyListeners(AudioPlayerServiceEvents.EVENT_SLEEPTIMER_TICK);
        }
    }

    /**
     * Adds to the time left as of the last tick and restarts the countdown: 300 000 left plus 600
     * 000 gives a new 900 000 timer.
     */
    public void increaseSleepTimer(int milliseconds) {
        long milliSecondsLeft = mSleepTimerMilliSecondsLeft + milliseconds;
        if (mSleepTimer != null) {
            mSleepTimer.cancel();
        }
        mSleepTimer = createCountDownTimer(milliSecondsLeft);
        mSleepTimer.start();
        Log.d(TAG, "set timer on: " + milliSecondsLeft);
    }

    private PendingIntent createSleepTimerPendingIntent() {
        Intent notificationIntent = new Intent(KEY_PAUSE);
        return PendingIntent.getBroadcast(this, SLEEP_TIMER_REQ_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void setPlaybackSpeedNormal() {
        setPlayBackSpeed(PlaybackSpeed.NORMAL);
    }

    public void setPlaybackSpeedFast() {
        setPlayBackSpeed(PlaybackSpeed.FAST);
    }


    /**
     * Any speed above 1 counts as fast; with no player, the answer is normal.
     */
    public PlaybackSpeed getPlaybackSpeed() {
        if (exoPlayer != null) {
            PlaybackParameters playbackParameters = exoPlayer.getPlaybackParameters();
            if (playbackParameters.speed > 1) {
                return PlaybackSpeed.FAST;
            }
        }
        return PlaybackSpeed.NORMAL;
    }

    /**
     * Fast means 1.5 times the speed at unchanged pitch. With no player the request is dropped,
     * and each new player from setupExoPlayer starts at the default speed, so the speed does not
     * carry over a restart.
     */
    private void setPlayBackSpeed(PlaybackSpeed playBackSpeed) {
        PlaybackParameters newSpeed = playBackSpeed == PlaybackSpeed.FAST ?
                new PlaybackParameters(1.5f, 1) :
                PlaybackParameters.DEFAULT;
        if (exoPlayer != null) {
            exoPlayer.setPlaybackParameters(newSpeed);
        }
    }

    public String getCurrentBookTitle() {
        return currentBookTitle;
    }

    /**
     * The new title appears only at the next notification build or lock-screen update.
     */
    public void setCurrentBookTitle(String currentBookTitle) {
        this.currentBookTitle = currentBookTitle;
    }

    public String getCurrentBookAuthor() {
        return currentBookAuthor;
    }

    public void setCurrentBookAuthor(String currentBookAuthor) {
        this.currentBookAuthor = currentBookAuthor;
    }

    public Book getCurrentBook() {
        return currentBook;
    }

    /**
     * getService is package-private, so only callers in this package can reach the service through
     * the binder.
     */
    public class AudioServiceBinder extends Binder {
        AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }
}
