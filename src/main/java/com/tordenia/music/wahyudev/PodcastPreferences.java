/*
 * Reads the player type from the app's default shared preferences.
 */
package com.tordenia.music.wahyudev;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The "player_type" setting; STREAM unless set. */
    static PlayerType getPlayerType(Context context) {
        // A stored name that is no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
