/*
 * Works on a bundled track's asset descriptor in the background. MediaMetadataRetriever reads the
 * descriptor's byte range within the package, report passes the retriever on to the listener, and
 * the descriptor is closed last.
 */
package com.tordenia.music.wahyudev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's album, artist and year. */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, InfoTask.Listener> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; any others passed are ignored.
        final AssetFileDescriptor file = files[0];
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            // unreadable: reported with no details
        }
        // Reached even when setDataSource threw, so the listener is still called.
        report(retriever, listener);
        try {
            file.close();
        } catch (IOException e) {
            // already closed
        }
        return null;
    }
}
