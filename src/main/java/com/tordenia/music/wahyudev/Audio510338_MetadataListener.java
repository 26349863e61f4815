/*
 * Links a MetadataFetchTask to the Audio510338 screen: a finished fetch hands the item and its
 * ShoutcastInfo to showTrackInfo, while errors only pass through onError's filter.
 */
package com.tordenia.music.wahyudev;

final class Audio510338_MetadataListener implements MetadataFetchTask.Listener {
    final Audio510338 audio;
    final AudioItem item;

    Audio510338_MetadataListener(Audio510338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(ShoutcastInfo track) {
        this.audio.showTrackInfo(this.item, track);
    }

    /**
     * Only error types -3 and -1 keep the message in lastBadHtml; every other type is
     * dropped.
     */
    public final void onError(String error, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                this.audio.lastBadHtml = error;
                return;
            // No dialog is dismissed or shown here on any error.
            default:
                return;
        }
    }
}
