package com.tordenia.music.wahyudev;

/**
 * What a SHOUTcast server's 7.html status page tells of its stream. The page's body holds seven
 * comma-separated fields: current listeners, stream status (1 online), peak listeners, maximum
 * listeners, unique listeners, bitrate and the song title.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    int currentListeners;
    int onlineStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one "no information" value; compared by identity. */
    static ShoutcastInfo none() {
        return NONE;
    }

    /** The page read, or none() when it does not hold the seven fields. */
    static ShoutcastInfo parse(String page) {
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return NONE;
        final ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return NONE;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    /** The song playing now, or "". */
    String getDescription() {
        return songTitle;
    }
}
