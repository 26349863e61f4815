package com.tordenia.music.wahyudev;

import android.content.Context;

/** The title shared when there is no track: the app's name. */
final class TitleResolver {
    private TitleResolver() {
    }

    static int getDefaultTitleRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String resolve(Context context, int res) {
        return res != 0 ? context.getString(res) : "";
    }
}
