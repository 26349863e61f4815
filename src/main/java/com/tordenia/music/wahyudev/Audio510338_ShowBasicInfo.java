/*
 * Shows dialog 2 with only what the AudioItem itself holds, its title and description. Artist,
 * album, year and shoutcast are set to empty strings, so values that an earlier track left in the
 * screen's shared fields are not shown.
 */
package com.tordenia.music.wahyudev;

final class Audio510338_ShowBasicInfo implements Runnable {
    final Audio510338 audio;
    final AudioItem item;

    Audio510338_ShowBasicInfo(Audio510338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Clears the pending request as a loaded result does in Audio510338_InfoListener.
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.type;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
