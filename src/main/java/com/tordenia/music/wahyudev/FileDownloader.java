/*
 * Downloads files in the background for the rest of the app and reports each one's progress
 * through local broadcasts. Cancel requests are handled in onStartCommand on the main thread,
 * which records them in the shared static cancelTimes map at once. Download requests are queued
 * and run one at a time in onHandleIntent on the worker thread. That method reads the same map
 * before connecting, before each buffer write and after the copy. The map is concurrent because
 * these two threads share it.
 */
package com.tordenia.music.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file over HTTP per request (extras FROM_URI, TO_PATH, ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES, TIMESTAMP), one request after another. It broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), and then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with the request's extras. Action CANCEL (FROM_URI, TIMESTAMP) stops
 * the downloads of that URI requested before its time, queued or running.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action and extra name starts with this prefix, so senders and receivers must build the
     * same strings.
     */
    private static final String PREFIX = "com.example.audioplayer.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * With 16 KB reads arriving every 100 ms, about one read in five sends a PROGRESS broadcast.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    /** The latest cancel time of each URI. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once, not after the downloads queued before it
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so it stops every request of that
            // URI made up to now. A later cancel of the same URI replaces the earlier one.
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is queued like any other, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        final String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        final File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // A request cancelled while it waited in the queue ends here, without connecting.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code but 200, including 206 or 304, ends in the catch as ERROR, with a message
            // such as "HTTP 404 Not Found".
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ';' is compared, trimmed and lowercased, so "Audio/MPEG;
            // charset=x" matches a listed "audio/mpeg". Entries in the list must be lowercase to
            // match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                // This returns before the output file is opened, and finally still disconnects.
                broadcast("ERROR", request.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_download_refused, type)));
                return;
            }
            // The length is -1 when the server gives none, and that -1 is sent as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first read always report progress.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The loop stops before writing, which leaves a partial file for the check
                    // below to delete.
                    if (isCancelled(request)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = System.currentTimeMillis();
                        // PROGRESS sends a copy of the request, so its byte counts do not ride
                        // along on the final broadcast.
                        broadcast("PROGRESS", new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Checked again after the streams close, to catch both a break and a cancel that came
            // after the last read.
            if (isCancelled(request)) {
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException | RuntimeException e) {
            // A message of "null" is sent when the exception has none.
            file.delete();
            broadcast("ERROR", request.putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether a cancel of the request's URI came at or after the request's time. */
    private static boolean isCancelled(Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
        // A request at 1000 is stopped by a cancel at 1000 or 1500, but a request at 2000 still
        // runs after a cancel at 1500. A request without TIMESTAMP counts as 0, so any recorded
        // cancel of its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
    }

    private void broadcast(String name, Intent request) {
        // For example, the name "DOWNLOADED" gives PREFIX + "FileDownloader.broadcast.DOWNLOADED".
        // All the request's extras are copied, so receivers can tell downloads apart by FROM_URI
        // or TO_PATH.
        final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
