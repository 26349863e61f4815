package com.tordenia.music.wahyudev;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A time in ms as m:ss, or h:mm:ss from an hour on. */
    static String format(int milliseconds) {
        final int seconds = Math.max(milliseconds, 0) / 1000;
        final int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
