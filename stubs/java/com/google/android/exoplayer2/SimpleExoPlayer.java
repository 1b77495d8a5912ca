package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer, not the real library: it renders no sound. It keeps
 * the player's state machine (prepare and seekTo go BUFFERING then READY, the end of the media
 * gives ENDED, stop gives IDLE, a media that cannot be read goes to onPlayerError), a position that
 * runs with SystemClock.elapsedRealtime() times the speed while READY and playing, and the
 * duration that its MediaSource reads from the media on a loader thread. Listeners are called on
 * the main thread; setPlayWhenReady calls them at once when the value changes.
 */
public class SimpleExoPlayer implements Player {

    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ready = () -> setState(STATE_READY);
    private final Runnable ended = () -> setState(STATE_ENDED);
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    /** elapsedRealtime() at which the position was positionMs. */
    private long positionTimeMs;
    /** Counts prepare, stop and release, so the result of an older load is dropped. */
    private int loads;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        final int load = ++loads;
        handler.removeCallbacks(ready);
        durationMs = TIME_UNSET;
        setState(STATE_BUFFERING);
        positionMs = 0;
        new Thread(() -> {
            try {
                long duration = mediaSource.loadDurationMs();
                handler.post(() -> {
                    if (load == loads) {
                        durationMs = duration;
                        positionMs = Math.min(positionMs, durationMs);
                        setState(STATE_READY);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (load == loads) {
                        ExoPlaybackException error = new ExoPlaybackException(e);
                        for (Player.EventListener listener : listeners) {
                            listener.onPlayerError(error);
                        }
                        stop();
                    }
                });
            }
        }, "SimpleExoPlayer loader").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            holdPosition();
            this.playWhenReady = playWhenReady;
            int state = this.state;
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
            scheduleEnd();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        handler.removeCallbacks(ready);
        this.positionMs = durationMs == TIME_UNSET ? positionMs : Math.min(positionMs, durationMs);
        positionTimeMs = SystemClock.elapsedRealtime();
        if (state != STATE_IDLE) {
            setState(STATE_BUFFERING);
            if (durationMs != TIME_UNSET) {
                handler.post(ready);
            }
        }
    }

    public void stop() {
        loads++;
        handler.removeCallbacks(ready);
        setState(STATE_IDLE);
    }

    public void release() {
        loads++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (state == STATE_READY && playWhenReady) {
            position += (long) ((SystemClock.elapsedRealtime() - positionTimeMs) * playbackParameters.speed);
        }
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    public int getPlaybackState() {
        return state;
    }

    /** No sound is rendered, so the volume changes nothing. */
    public void setVolume(float volume) {
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        holdPosition();
        this.playbackParameters = playbackParameters;
        for (Player.EventListener listener : listeners) {
            listener.onPlaybackParametersChanged(playbackParameters);
        }
        scheduleEnd();
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    private void setState(int state) {
        holdPosition();
        if (this.state != state) {
            this.state = state;
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
        scheduleEnd();
    }

    /** Moves the position to now, before anything that changes its pace. */
    private void holdPosition() {
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(ended);
        if (state == STATE_READY && playWhenReady) {
            handler.postDelayed(ended, (long) Math.ceil((durationMs - positionMs) / playbackParameters.speed));
        }
    }
}
