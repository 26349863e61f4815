package com.tordenia.music.wahyudev;

/** What the cache knows of one track: its file, whether that file is cached, and its state. */
public class CacheItem {

    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** Whether the track's file is in the cache. */
    public boolean pinned;
    /** The file's name in the cache directory; "" until one is given. */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** How far the track was played, in ms. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
