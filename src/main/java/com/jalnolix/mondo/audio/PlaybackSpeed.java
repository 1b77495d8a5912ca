package com.jalnolix.mondo.audio;

/**
 * @class PlaybackSpeed
 * The playback speeds supported by the audio player
 */
public enum PlaybackSpeed {
    /**
     * Only two speeds, which match the PLAYBACK_SPEED_NORMAL and PLAYBACK_SPEED_FAST events.
     */
    NORMAL,
    FAST
}
