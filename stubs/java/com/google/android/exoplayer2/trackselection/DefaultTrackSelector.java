package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in for ExoPlayer 2's DefaultTrackSelector, not the real library: the stand-in player plays
 * the one audio track of its media, so nothing is selected.
 */
public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
