/*
 * Each source keeps the stream of its last open. Unlike the library, asset: and other special
 * schemes all go to the ContentResolver.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory, not the real library: its sources read
 * http(s) URLs with HttpURLConnection (sending the user agent), paths and file: URIs from disk
 * and other URIs through the ContentResolver.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private InputStream in;

            @Override
            public long open(Uri uri) throws IOException {
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    connection.setRequestProperty("User-Agent", userAgent);
                    in = connection.getInputStream();
                    return connection.getContentLengthLong();
                }
                if (scheme == null || "file".equals(scheme)) {
                    File file = new File(uri.getPath());
                    in = new FileInputStream(file);
                    return file.length();
                }
                in = context.getContentResolver().openInputStream(uri);
                // Always unknown here, unlike the library's content source.
                return -1;
            }

            @Override
            public InputStream getInputStream() {
                return in;
            }
        };
    }
}
