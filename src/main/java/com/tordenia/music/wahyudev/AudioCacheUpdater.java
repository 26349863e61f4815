package com.tordenia.music.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open
 * (action SET_DOWNLOADED; extras AUDIO_CACHE_FILENAME, KEY, PATH): the item becomes cached and
 * DOWNLOADED there and the file is written. It then broadcasts SAVED or ERROR with the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NotificationIds.next(), AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String filename = request.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.example.audioplayer.extra.KEY");
        final String path = request.getStringExtra("com.example.audioplayer.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
                map.write(out);
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        final Intent intent = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
