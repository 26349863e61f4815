package com.tordenia.music.wahyudev;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by track URI, as one cache file holds them. Status changes go to
 * statusListener; files the map deletes itself go to mapListener.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /** A shared placeholder, never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** The directory of the cached files, on external storage. */
    public static String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /** Reads what write wrote. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = new CacheItem();
            final String uri = in.readUTF();
            item.fileName = in.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    void write(DataOutputStream out) throws IOException {
        final Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        final CacheItem item = itemFor(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public boolean containsItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean hasCachedFile(String uri) {
        return getItem(uri).pinned;
    }

    /** The cached file's path, or "" when the item has no file name. */
    public String getPath(String uri) {
        final String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** The item, or an empty one for a URI the map does not hold. */
    public CacheItem getItem(String uri) {
        final CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public void setCached(String uri, boolean cached) {
        itemFor(uri).pinned = cached;
    }

    public void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    /** A file name for the URI's track: a hash of the URI, then its last path segment. */
    public String generateFileName(String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + "_" + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    /**
     * Takes the other map's items, which are the newer: each replaces this map's item, except
     * that a cached file here is kept when the other item has none. A cached file that is
     * replaced by another one is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            final CacheItem mine = items.get(uri);
            final CacheItem theirs = entry.getValue();
            if (mine != null && mine.pinned) {
                if (!theirs.pinned) continue;
                if (!mine.fileName.equals(theirs.fileName)) {
                    final String path = getPath(uri);
                    final boolean deleted = new File(path).delete();
                    if (mapListener != null) {
                        mapListener.onFileDeleted(uri, path, deleted);
                    }
                }
            }
            items.put(uri, theirs);
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
