package com.tordenia.music.wahyudev;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a playlist: where it is played from, its title, and the details known about it.
 */
public class AudioItem implements Parcelable {

    /** Where a track is played from. The track list names these constants. */
    public enum Source {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file at a web address. */
        REMOTE,
        /** A live stream at a web address. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public final String uri;
    public final String title;
    /** The track's description from the track list, shown in the info dialog. */
    public final String type;
    public final Source source;
    public String album = "";
    public String artist = "";
    public String year = "";

    AudioItem(String uri, String title, String type, Source source) {
        this.uri = uri;
        this.title = title;
        this.type = type;
        this.source = source;
    }

    /** An item with no URI, for "no track". */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", Source.REMOTE);
    }

    /** Whether both are the same track: the same key, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri));
    }

    /** The part of a URI that names the track: without its #fragment and surrounding blanks. */
    public static String keyOf(String uri) {
        final int hash = uri.indexOf('#');
        return (hash >= 0 ? uri.substring(0, hash) : uri).trim();
    }

    /** A bundled track's path in the assets: under the folder, or at the top for no folder. */
    public String assetPath(String folder) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /** The track's file in the screen's shared cache, or "" when that cache holds none. */
    public String cachedPath() {
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        final String path = cache != null && cache.hasCachedFile(uri) ? cache.getPath(uri) : "";
        return new File(path).isFile() ? path : "";
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Whether the URI is a full address (with a scheme) that others can open too. */
    public boolean isNamed() {
        return uri != null && uri.contains("://");
    }

    /** Whether the track is played over the network. */
    public boolean isStreamable() {
        return source != Source.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(type, other.type) && source == other.source
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(type);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** Collects a track's parts from the track list. */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Source source = Source.REMOTE;

        public AudioItem build() {
            return new AudioItem(uri, title, description, source);
        }
    }
}
