package com.google.android.exoplayer2.source;

/*
 * Stand-in for ExoPlayer 2's MediaSourceEventListener, not the real library: only a parameter
 * type; the stand-in reports load errors through Player.EventListener.onPlayerError.
 */
public interface MediaSourceEventListener {
}
