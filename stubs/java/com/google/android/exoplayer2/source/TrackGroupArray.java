package com.google.android.exoplayer2.source;

/*
 * Stand-in for ExoPlayer 2's TrackGroupArray, not the real library: only a parameter type of
 * Player.EventListener.
 */
public final class TrackGroupArray {
}
