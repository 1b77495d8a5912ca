package com.jalnolix.mondo.audio;

/**
 * @class PlayerError
 * The type of Player error that can occur
 */
public enum PlayerError {
    /**
     * Passed with a cause string to audioPlayerFailed and mediaPlayerFailed.
     */
    NONE,
    SEEK,
    PLAY
}
