package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException, not the real library: the error that the
 * stand-in player hands to onPlayerError when its media cannot be read.
 */
public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
