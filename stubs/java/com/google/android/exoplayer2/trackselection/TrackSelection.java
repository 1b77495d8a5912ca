package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in for ExoPlayer 2's TrackSelection, not the real library: only its Factory type.
 */
public interface TrackSelection {

    interface Factory {
    }
}
