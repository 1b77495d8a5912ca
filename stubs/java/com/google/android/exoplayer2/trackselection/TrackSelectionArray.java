package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in for ExoPlayer 2's TrackSelectionArray, not the real library: only a parameter type of
 * Player.EventListener.
 */
public final class TrackSelectionArray {
}
