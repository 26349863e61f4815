/*
 * Ends a failed info request: dialog 3 is removed and a long toast says the track info could not
 * be fetched.
 */
package com.tordenia.music.wahyudev;

import android.widget.Toast;

final class Audio510338_ShowInfoError implements Runnable {
    final Audio510338 audio;

    Audio510338_ShowInfoError(Audio510338 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
