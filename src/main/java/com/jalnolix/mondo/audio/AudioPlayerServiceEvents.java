/*
 * Enumerates the eighteen kinds of event reported from the audio service side. Unlike
 * AudioPlayerEvents, it has heartbeat, completion and backend position-check events, and no bind
 * or authorization events.
 */
package com.jalnolix.mondo.audio;

public enum AudioPlayerServiceEvents {
    EVENT_PLAY,
    EVENT_PAUSE,
    EVENT_TASK_REMOVED,
    EVENT_SEEK_STARTED,
    EVENT_SEEK_COMPLETED,
    EVENT_AUDIO_HEARTBEAT,
    EVENT_AUDIO_KILLED,
    EVENT_SEEKBAR_UPDATE,
    EVENT_CHECK_POS_IN_BACKEND,
    EVENT_FAILED,
    EVENT_WAITING,
    EVENT_COMPLETE,
    EVENT_NO_CONNECTION,
    EVENT_SLEEPTIMER_TICK,
    EVENT_SLEEPTIMER_FINISH,
    PLAYBACK_SPEED_NORMAL,
    EVENT_LOCAL_BOOK_NOT_FOUND,
    PLAYBACK_SPEED_FAST
}
