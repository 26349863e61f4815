package com.tordenia.music.wahyudev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's folder, other
 * tracks by their URI. Screens bind it through ServiceBinder, send it the actions below, and hear
 * from it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.example.musicapp.audio.action.";
    private static final String EXTRA = "com.example.musicapp.extra.";
    private static final String BROADCAST = "com.example.musicapp.broadcast.";

    /** The running service, which the playlist manager's callbacks reach. */
    private static AudioService instance;

    /** The track that a deferred play request starts; see setPlayRequested. */
    public int nextIndex;
    private boolean playRequested;
    private String requestedPlaylistId;
    private PendingIntent playlistLoadIntent;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean active;

    /**
     * Hands a playlist that the manager loaded to a service waiting for it, which then plays
     * its requested track.
     */
    static void playlistLoaded(Playlist loaded) {
        arrived(loaded, true);
    }

    /**
     * A service waiting for the playlist that was expanded asks for it again: the manager saves
     * it after expanding, so the load that follows reads the expanded list.
     */
    static void playlistExpanded(Playlist expanded) {
        arrived(expanded, false);
    }

    private static void arrived(final Playlist playlist, final boolean loaded) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!service.playRequested || !ObjectUtils.equal(playlist.id, service.requestedPlaylistId)) return;
                    if (loaded) {
                        service.playRequested = false;
                        service.playlist = playlist;
                        service.play(service.nextIndex);
                    } else {
                        service.requestPlaylist();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        active = true;
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        active = false;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: it is loaded first, then the track plays
                nextIndex = index;
                playRequested = true;
                requestedPlaylistId = playlistId;
                playlistLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                requestPlaylist();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                start(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a play request waits for its playlist; false drops the waiting request. */
    public void setPlayRequested(boolean requested) {
        playRequested = requested;
    }

    /** The position in ms, or -1 while none is known. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, or -1 while none is known. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Whether the service is running: created and not yet destroyed. */
    public boolean isActive() {
        return active;
    }

    /** Whether the current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isStreamable();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track's title, or "no track". */
    public String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void requestPlaylist() {
        if (playlistLoadIntent != null) {
            try {
                playlistLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                playRequested = false;
            }
        }
    }

    /**
     * Resumes the paused track when it is the one asked for (or none is); otherwise starts the
     * track at index, or the current one, or the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_no_playlist)));
            return;
        }
        if (isPaused() && (index == -1 || index == playlist.currentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        start(playlist.itemAt(index));
    }

    private void start(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        try {
            if (item.isAsset()) {
                try (AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // A track the cache holds plays from its cached file
                final String cached = item.cachedPath();
                player.setDataSource(cached.isEmpty() ? item.uri : cached);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.lastState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
