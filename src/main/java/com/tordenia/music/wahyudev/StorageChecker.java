package com.tordenia.music.wahyudev;

import android.os.Environment;

final class StorageChecker {
    private StorageChecker() {
    }

    /** Whether external storage, where the cache lives, can be written. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
