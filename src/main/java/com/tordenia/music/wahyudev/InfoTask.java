package com.tordenia.music.wahyudev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's details for the info dialog in the background. The listener is called on
 * the background thread, unless the task was cancelled.
 */
abstract class InfoTask<P, L> extends AsyncTask<P, Void, Void> {

    interface Listener {
        /** Each is "" where the track has none. */
        void onInfoLoaded(String album, String artist, String year);
    }

    final L listener;

    InfoTask(L listener) {
        this.listener = listener;
    }

    /** Tells the listener what the retriever, set to the track, reads, then releases it. */
    final void report(MediaMetadataRetriever retriever, Listener listener) {
        final String album = text(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String artist = text(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String year = text(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
        if (!isCancelled()) {
            listener.onInfoLoaded(album, artist, year);
        }
    }

    private static String text(MediaMetadataRetriever retriever, int key) {
        try {
            final String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        } catch (RuntimeException e) {
            return "";
        }
    }
}
