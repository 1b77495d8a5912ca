package com.jalnolix.mondo.audio;

/**
 * @class AudioPlayerEvents
 * <p/>
 * All possible events and errors that may occur in AudioPlayer Service
 */
public enum AudioPlayerEvents {
    /**
     * Constant order fixes the ordinals. Here the PLAYBACK_SPEED values come before
     * EVENT_LOCAL_BOOK_NOT_FOUND, unlike AudioPlayerServiceEvents.
     */
    EVENT_BOUND,
    EVENT_UNBOUND,
    EVENT_PLAY,
    EVENT_PAUSE,
    EVENT_TASK_REMOVED,
    EVENT_SEEK_STARTED,
    EVENT_SEEK_ENDED,
    EVENT_UNAUTHORIZED,
    EVENT_AUDIO_KILLED,
    EVENT_SEEKBAR_UPDATE,
    EVENT_FAILED,
    EVENT_WAITING,
    EVENT_NO_CONNECTION,
    EVENT_SLEEPTIMER_TICK,
    EVENT_SLEEPTIMER_FINISH,
    PLAYBACK_SPEED_NORMAL,
    PLAYBACK_SPEED_FAST,
    EVENT_LOCAL_BOOK_NOT_FOUND
}
