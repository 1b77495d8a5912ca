package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in for ExoPlayer 2's TrackSelector, not the real library: only a parameter type of
 * ExoPlayerFactory.
 */
public abstract class TrackSelector {
}
