package com.tordenia.music.wahyudev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the album, artist and year of a track at a web address. */
final class StreamInfoTask extends InfoTask<String, InfoTask.Listener> {

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // unreachable or unreadable: reported with no details
        }
        report(retriever, listener);
        return null;
    }
}
