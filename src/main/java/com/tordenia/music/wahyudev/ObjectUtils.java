package com.tordenia.music.wahyudev;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Equal when both are null or a.equals(b). */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
