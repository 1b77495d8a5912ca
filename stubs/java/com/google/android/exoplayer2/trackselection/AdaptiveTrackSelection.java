package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/*
 * Stand-in for ExoPlayer 2's AdaptiveTrackSelection, not the real library: the stand-in player
 * plays the one audio track of its media, so there is nothing to adapt.
 */
public final class AdaptiveTrackSelection implements TrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
