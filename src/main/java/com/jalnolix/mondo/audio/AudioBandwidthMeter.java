package com.jalnolix.mondo.audio;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * The bandwidth meter of the player's track selection. Nothing reports transfers to it, so it
 * never has an estimate.
 */
public class AudioBandwidthMeter implements BandwidthMeter {

    @Override
    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
