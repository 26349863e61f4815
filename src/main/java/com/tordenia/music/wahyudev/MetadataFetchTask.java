package com.tordenia.music.wahyudev;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the 7.html status page of the SHOUTcast server that serves a live stream (the stream's
 * host and port). The listener gets ShoutcastInfo.none() when the page can't be read.
 */
final class MetadataFetchTask extends InfoTask<String, MetadataFetchTask.Listener> {

    interface Listener {
        void onComplete(ShoutcastInfo info);
    }

    MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... uris) {
        ShoutcastInfo info = ShoutcastInfo.none();
        try {
            final Uri stream = Uri.parse(uris[0]);
            final URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends its status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                info = ShoutcastInfo.parse(new String(text.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // unreadable: the basic info is shown
        }
        if (!isCancelled()) {
            listener.onComplete(info);
        }
        return null;
    }
}
