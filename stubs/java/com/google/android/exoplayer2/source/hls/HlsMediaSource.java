/*
 * Unlike the library, no media segments are fetched. Each loadDurationMs call opens the Uri again
 * and follows a master playlist into its first variant, resolved against the master's URL.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/*
 * Stand-in for ExoPlayer 2's HlsMediaSource, not the real library: a stream URL. An HLS playlist
 * gives the sum of its #EXTINF durations (a master playlist: those of its first variant); any other
 * body is read as MP3 (see ExtractorMediaSource).
 */
public final class HlsMediaSource implements MediaSource {

    private static final byte[] PLAYLIST_TAG = "#EXTM3U".getBytes(StandardCharsets.US_ASCII);

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long loadDurationMs() throws IOException {
        return durationMs(uri);
    }

    private long durationMs(Uri uri) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        long length = source.open(uri);
        try (BufferedInputStream in = new BufferedInputStream(source.getInputStream())) {
            in.mark(PLAYLIST_TAG.length);
            if (!Arrays.equals(PLAYLIST_TAG, in.readNBytes(PLAYLIST_TAG.length))) {
                in.reset();
                return ExtractorMediaSource.mp3DurationMs(in, length);
            }
            double seconds = 0;
            boolean variant = false;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                } else if (variant && !line.isEmpty() && !line.startsWith("#")) {
                    return durationMs(Uri.parse(URI.create(uri.toString()).resolve(line).toString()));
                }
            }
            return (long) (seconds * 1000);
        }
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The stand-in reads only the playlist, never media chunks, so this changes nothing.
         */
        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        /**
         * The handler and listener are dropped here, while the library registers them for load
         * events when both are given.
         */
        public HlsMediaSource createMediaSource(Uri playlistUri, Handler eventHandler,
                                                MediaSourceEventListener eventListener) {
            return new HlsMediaSource(playlistUri, dataSourceFactory);
        }
    }
}
