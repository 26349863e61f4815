package com.tordenia.music.wahyudev;

final class Audio510338$17 implements TrackInfoListener {
    final Audio510338 audio;
    final AudioItem item;

    Audio510338$17(Audio510338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult tir) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio510338.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (tir != null) {
            this.audio.infoArtist = tir.artist;
            this.audio.infoAlbum = tir.album;
            this.audio.infoYear = tir.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoLink = this.item.link;
        Audio510338.access$5100(this.audio);
        this.audio.infoDialogPending = true;
        Audio510338.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
