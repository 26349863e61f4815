package com.tordenia.music.wahyudev;

/** What a cache of tracks tells the ones listening to it. */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
