package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for ExoPlayer 2's DataSource, not the real library: opens the bytes behind a Uri.
 */
public interface DataSource {

    /**
     * Opens the uri and returns its length in bytes, or -1 when it is not known.
     */
    long open(Uri uri) throws IOException;

    /**
     * The bytes of the uri opened last; the caller closes it.
     */
    InputStream getInputStream();

    interface Factory {
        DataSource createDataSource();
    }
}
