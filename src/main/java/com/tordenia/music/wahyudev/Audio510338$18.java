package com.tordenia.music.wahyudev;

final class Audio510338$18 implements Runnable {
    final Audio510338 audio;
    final AudioItem item;

    Audio510338$18(Audio510338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio510338.access$5300(this.audio);
        Audio510338.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoLink = this.item.link;
        Audio510338.access$5100(this.audio);
        this.audio.infoDialogPending = true;
        this.audio.showDialog(2);
    }
}
