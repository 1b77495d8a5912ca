package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2's BandwidthMeter, not the real library: an estimate of the bitrate
 * available to the player.
 */
public interface BandwidthMeter {

    long NO_ESTIMATE = -1;

    long getBitrateEstimate();
}
