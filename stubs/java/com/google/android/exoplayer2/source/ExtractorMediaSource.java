package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Stand-in for ExoPlayer 2's ExtractorMediaSource, not the real library: a media file, read as
 * MP3. Its duration comes from the first MPEG audio frame header after any ID3v2 tag: the bytes
 * from that frame on, times 8, divided by the frame's bitrate (exact for a constant bitrate).
 */
public final class ExtractorMediaSource implements MediaSource {

    /** kbit/s by bitrate index 1..14. */
    private static final int[][] KBPS = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 layer II
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 layer III
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 layer I
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        // MPEG-2/2.5 layer II, III

    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long loadDurationMs() throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        long length = source.open(uri);
        try (BufferedInputStream in = new BufferedInputStream(source.getInputStream())) {
            return mp3DurationMs(in, length);
        }
    }

    /**
     * in is at the start of an MP3 of length bytes (-1: unknown, then the rest is read and counted).
     */
    public static long mp3DurationMs(BufferedInputStream in, long length) throws IOException {
        long offset = 0;
        in.mark(10);
        byte[] id3 = in.readNBytes(10);
        if (id3.length == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
            offset = ((id3[6] & 0x7f) << 21 | (id3[7] & 0x7f) << 14 | (id3[8] & 0x7f) << 7 | (id3[9] & 0x7f))
                    + ((id3[5] & 0x10) != 0 ? 20 : 10);
            in.skipNBytes(offset - 10);
        } else {
            in.reset();
        }
        int header = 0;
        for (int b; (b = in.read()) >= 0; ) {
            header = header << 8 | b;
            offset++;
            int kbps = kbps(header);
            if (kbps > 0) {
                // the frame starts at offset - 4
                long bytes = length >= 0 ? length - offset + 4 : 4 + in.transferTo(OutputStream.nullOutputStream());
                return bytes * 8 / kbps;
            }
        }
        throw new IOException("no MPEG audio frame");
    }

    /**
     * The bitrate of a 4-byte MPEG audio frame header, or 0 when the bytes are not one.
     */
    private static int kbps(int header) {
        int version = header >>> 19 & 3;
        int layer = header >>> 17 & 3;
        int index = header >>> 12 & 15;
        if ((header >>> 21) != 0x7ff || version == 1 || layer == 0 || index == 0 || index == 15
                || (header >>> 10 & 3) == 3) {
            return 0;
        }
        return KBPS[version == 3 ? 3 - layer : layer == 3 ? 3 : 4][index - 1];
    }
}
