package com.google.android.exoplayer2.source;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2's MediaSource, not the real library: media that the stand-in player
 * reads its duration from.
 */
public interface MediaSource {

    /**
     * Stand-in only: reads the duration of the media in ms. It blocks on I/O, so the player calls
     * it off the main thread.
     */
    long loadDurationMs() throws IOException;
}
