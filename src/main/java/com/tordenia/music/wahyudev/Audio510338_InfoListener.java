/*
 * Takes the album, artist and year that an InfoTask found and copies them into the Audio510338
 * screen's track-info fields, along with the item's title and description. It then shows dialog 2.
 */
package com.tordenia.music.wahyudev;

final class Audio510338_InfoListener implements InfoTask.Listener {
    final Audio510338 audio;
    final AudioItem item;

    Audio510338_InfoListener(Audio510338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        // Clearing pendingTask and pendingItem ends the request on the screen.
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = artist;
        this.audio.trackInfoAlbum = album;
        this.audio.trackInfoYear = year;
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.type;
        // A new track's info starts at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
