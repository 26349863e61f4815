package com.tordenia.music.wahyudev;

import android.widget.Toast;

final class Audio510338$19 implements Runnable {
    final Audio510338 audio;

    Audio510338$19(Audio510338 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
