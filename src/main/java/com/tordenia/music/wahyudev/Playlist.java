package com.tordenia.music.wahyudev;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current one among them, and how the player moves through them.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: the listener asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String title;
    /** The assets folder that asset tracks are opened from; empty for the top of the assets. */
    public String folder = "";
    public String baseUrl;
    public String artist;
    public String genre;
    public String artworkUrl;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClass;
    public long timestamp;
    public List<AudioItem> items;
    /** The play order while shuffling: track indices. */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState lastState = AudioService.PlaybackState.Stopped;
    /** -1 while no track is current. */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that the loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        final JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        folder = json.optString("folder", "");
        baseUrl = json.optString("baseUrl", null);
        artist = json.optString("artist", null);
        genre = json.optString("genre", null);
        artworkUrl = json.optString("artworkUrl", null);
        loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        ownerClass = json.optString("ownerClass", null);
        timestamp = loader.timestamp;
        lastState = AudioService.PlaybackState.valueOf(json.optString("lastState", lastState.name()));
        final JSONArray itemArray = json.optJSONArray("items");
        if (itemArray != null) {
            items = new ArrayList<>(itemArray.length());
            for (int i = 0; i < itemArray.length(); i++) {
                final JSONObject entry = itemArray.optJSONObject(i);
                final AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("type", null), AudioItem.Source.valueOf(entry.optString("source")));
                item.album = entry.optString("album");
                item.artist = entry.optString("artist");
                item.year = entry.optString("year");
                items.add(item);
            }
        }
        final JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        currentIndex = json.optInt("currentIndex", -1);
    }

    /**
     * Whether the playlist goes through Audio510338_PlaylistManager (loaded, expanded and saved)
     * instead of being built in place: the "playlist_expandable" setting, by default the bool
     * resource of that name.
     */
    public static boolean isExpandable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("playlist_expandable", context.getResources().getBoolean(R.bool.playlist_expandable));
    }

    /** Playlists share no state, so there is nothing to check across them. */
    public static void checkIntegrity() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /** The same playlist: the same id. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return itemAt(currentIndex);
    }

    /** Null for an index outside the list. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        final AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isPlayable(int index) {
        final AudioItem item = itemAt(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /**
     * Makes the track before the current one in the play order current. Before the first one
     * it wraps round to the last with repeat all, and otherwise stays and returns false.
     */
    public boolean moveToPrevious() {
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) return false;
            position = size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Makes the next track in the play order current. A track that ended is played again with
     * repeat one; after the last one it wraps round with repeat all, and otherwise stays and
     * returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Draws a new play order for shuffling. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** In shuffle mode a list that came without a fitting play order draws one first. */
    private boolean followsShuffleOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int trackAt(int position) {
        return followsShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        return followsShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    /** Builds a playlist from the track list's four arrays. */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, CANCELLED, DONE }

        public String id;
        public String title;
        public volatile ExpandState state = ExpandState.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String baseUrl;
        public String artist;
        public String genre;
        public String artworkUrl;

        /** A playlist titled with the app's name. */
        public PlaylistExpander(Context context) {
            this(null, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Makes an item of each entry. The four arrays must be present and of one length, or the
         * playlist gets no items; a type must be an AudioItem.Source constant name.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int index = 0; index < files.length; index++) {
                    if (isCancelled()) return this;
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[index];
                    builder.title = titles[index];
                    builder.description = descriptions[index];
                    builder.source = AudioItem.Source.valueOf(types[index]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = ExpandState.DONE;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.items = items;
            playlist.timestamp = timestamp;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.baseUrl = baseUrl;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.artworkUrl = artworkUrl;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads a playlist from a JSON file of the app, and writes one there. */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was built; set by load. */
        public long timestamp;
        private final Playlist playlist;
        JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                final JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("folder", playlist.folder).put("baseUrl", playlist.baseUrl)
                        .put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("artworkUrl", playlist.artworkUrl).put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("ownerClass", playlist.ownerClass).put("timestamp", playlist.timestamp)
                        .put("currentIndex", playlist.currentIndex).put("lastState", playlist.lastState.name());
                if (playlist.items != null) {
                    final JSONArray items = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                                .put("type", item.type).put("source", item.source.name()).put("album", item.album)
                                .put("artist", item.artist).put("year", item.year));
                    }
                    json.put("items", items);
                }
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
