/*
 * Tests the playlist manager service through the local broadcasts it sends and through the status
 * it keeps in shared preferences. Setup turns playlist_expandable on and registers one receiver
 * for the five broadcast actions. The receiver records each broadcast in heard as its action
 * suffix plus any STATUS extra, for example "PLAYLIST_NOT_LOADED NOT_FOUND", so tests compare
 * whole sequences. savedAgo writes a one-track playlist file with a backdated timestamp, so a
 * screen showing 1 row means the file was loaded and 3 rows means the list was expanded afresh.
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager action and broadcast name starts with this prefix; the receiver strips it plus
     * "broadcast." to get the short names it records.
     */
    private static final String PREFIX = "com.example.music.player.Audio510338.PlaylistManager.";
    private static final String FILE = "Audio510338_playlist.json";

    private AndroidHost host;
    /**
     * Filled in arrival order; tests clear it between phases so index 0 is the first broadcast of
     * the next phase.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void expandable() {
        host = new AndroidHost();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("playlist_expandable", true).commit();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers all five results, so an unexpected broadcast shows up in an equality check on
        // heard.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra("com.example.music.player.PlaylistManager.extra.STATUS");
                // For example, action PREFIX + "broadcast.ERROR" with status CANCELLED_LOADING is
                // recorded as "ERROR CANCELLED_LOADING"; when there is no status, only the name is
                // recorded.
                heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Counts the adapter's items, which tells a loaded one-track file apart from a three-track
     * expansion.
     */
    private int rows(Screen screen) {
        return ((RecyclerView) screen.activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Gives null when the menu has no refresh item, as happens once playlist_expandable is false.
     */
    private MenuItem refresh(Screen screen) {
        final Menu menu = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(R.id.refresh);
    }

    /** Writes the saved playlist as if it was built the given time ago. */
    private void savedAgo(long milliseconds) throws Exception {
        // One ASSET track titled "Old", so a screen that loaded this file shows exactly 1 row.
        final Playlist playlist = new Playlist.PlaylistExpander(host.app).expand(
                new String[]{"chime.wav"}, new String[]{"Old"}, new String[]{"old"}, new String[]{"ASSET"}).build();
        playlist.id = "Audio510338/playlist_951222_714959_510338";
        // Backdating the timestamp is the only thing that makes the file look older; 25 *
        // 3,600,000 = 90,000,000 ms, which is more than the 86,400,000 ms in a day.
        playlist.timestamp = System.currentTimeMillis() - milliseconds;
        // Mode 0 opens the file privately and replaces any earlier contents.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    /**
     * With no saved file, the load reports NOT_FOUND, then the list is expanded and saved. The
     * status ends as SAVED, the file is non-empty and the refresh spinner is collapsed.
     */
    @Test
    public void theFirstStartExpandsTheTrackListAndSavesIt() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(3, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio510338_PlaylistManager.getStatus(screen.activity));
        assertTrue(host.app.getFileStreamPath(FILE).length() > 0);
        assertFalse(refresh(screen).isActionViewExpanded());
    }

    /**
     * A file one minute old is loaded (1 row), while a 25-hour-old file is reported STALE and
     * replaced by an expansion (3 rows).
     */
    @Test
    public void aLaterStartLoadsTheSavedPlaylistUnlessItIsADayOld() throws Exception {
        savedAgo(60_000);
        Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(1, rows(screen));

        heard.clear();
        savedAgo(25 * 3600_000L);
        screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
        assertEquals(3, rows(screen));

        // A maximum age of 0 takes the file however old
        heard.clear();
        savedAgo(25 * 3600_000L);
        host.app.startService(Audio510338_PlaylistManager.createLoadIntent(host.app, FILE));
        host.runServices();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
    }

    /**
     * Selecting refresh expands its action view as a spinner until the new expansion is saved. A
     * screen built without playlist_expandable has no refresh item at all.
     */
    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        heard.clear();
        final MenuItem refresh = refresh(screen);
        screen.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runServices();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("playlist_expandable", false).commit();
        assertNull(refresh(new Screen()));
    }

    /**
     * Stopping the activity saves the list. With SAVED as the stored status, a restart loads the
     * file. Forcing the stored "STATUS" to EXPANDED makes the next restart expand instead.
     */
    @Test
    public void stopSavesAndRestartReloadsOrExpandsByTheStatus() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        heard.clear();
        screen.controller.pause().stop();
        host.runServices();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);

        heard.clear();
        screen.controller.restart().start().resume();
        host.runServices();
        assertEquals("PLAYLIST_LOADED", heard.get(0));

        screen.controller.pause().stop();
        host.runServices();
        host.app.getSharedPreferences("com.example.music.player.Audio510338.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        heard.clear();
        screen.controller.restart().start().resume();
        host.runServices();
        assertEquals("PLAYLIST_EXPANDED", heard.get(0));
    }

    /**
     * Repeat-all lets the third next wrap instead of stopping. The played indices must follow the
     * shuffle order cyclically from wherever play began; for example, with order [2, 0, 1] and a
     * first track of 0, the order position is 1, so 0, 1 and 2 are expected.
     */
    @Test
    public void shuffleOnPlaysTheManagedPlaylistInAShuffledOrder() throws Exception {
        host.app.getSharedPreferences("com.example.musicapp.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        final Playlist list = host.audioService.getPlaylist();
        // Set here because this test builds its own Screen and not the one from PlaybackTest's
        // launch.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        screen.click(R.id.play);
        final List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(host.audioService.isPlaying());
            played.add(list.currentIndex());
            screen.click(R.id.next);
        }
        final List<Integer> order = list.shuffleOrder;
        final int first = order.indexOf(played.get(0));
        for (int i = 0; i < 3; i++) {
            assertEquals(order.get((first + i) % 3), played.get(i));
        }
    }

    /**
     * The manager is driven by direct calls, with no queue in between. The expected broadcasts
     * show one CANCEL sent first ending both the load and the expand that follow. An empty file
     * name fails the load with ERROR_LOADING and the save with ERROR_SAVING. The stored status
     * ends at ERROR_SAVING, which counts as neither saving nor expanding.
     */
    @Test
    public void cancelStopsALoadOrExpandAndEmptyNamesFail() throws Exception {
        final Audio510338_PlaylistManager manager = Robolectric.buildService(Audio510338_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio510338_PlaylistManager.createLoadIntent(host.app, FILE));
        // The expand works on this current playlist, so it is set before the EXPAND action.
        Audio510338_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", "List").build());
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        manager.onHandleIntent(Audio510338_PlaylistManager.createLoadIntent(host.app, ""));
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE")
                .putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", ""));
        // The broadcasts are delivered only once the looper idles, so heard is read after this.
        AndroidHost.idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_LOADING",
                "ERROR ERROR_SAVING"), heard);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio510338_PlaylistManager.getStatus(manager));
        assertFalse(Audio510338_PlaylistManager.isSavingOrExpanding(manager));
    }

    /**
     * The status lives under "STATUS" in the manager's own preferences file, and a missing value
     * reads as UNKNOWN. EXPANDING satisfies all three predicates, while LOADING counts as loading
     * but not as saving or expanding.
     */
    @Test
    public void theStatusIsKeptInThePreferences() {
        final Context context = host.app;
        final android.content.SharedPreferences prefs = context.getSharedPreferences("com.example.music.player.Audio510338.PlaylistManager", 0);
        assertEquals(PlaylistStatus.UNKNOWN, Audio510338_PlaylistManager.getStatus(host.app));
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio510338_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio510338_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audio510338_PlaylistManager.isSavingOrExpanding(host.app));
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertFalse(Audio510338_PlaylistManager.isSavingOrExpanding(host.app));
        assertTrue(Audio510338_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    /**
     * Round-trips every persisted field through write and load: items, including an album set
     * after build, the shuffle order, both modes, the current index, the timestamp and the id.
     */
    @Test
    public void aWrittenPlaylistReadsBackTheSame() throws Exception {
        final Playlist written = new Playlist.PlaylistExpander("id", "Title").expand(
                new String[]{"a.wav", "http://localhost/b.mp3"}, new String[]{"A", "B"}, new String[]{"first", "second"},
                new String[]{"ASSET", "REMOTE"}).build();
        written.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        written.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling before the write gives the shuffle order real contents to compare after
        // reading.
        written.shuffle();
        written.setCurrentIndex(1);
        written.items.get(1).album = "Album";
        final File file = host.app.getFileStreamPath("round.json");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.PlaylistLoader(written).write(out);
        }
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "round.json");
        // The read playlist is rebuilt from the loader's data, which is what a later start would
        // use.
        final Playlist read = new Playlist(loader, host.app);
        assertEquals(written.items, read.items);
        assertEquals(written.shuffleOrder, read.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(1, read.currentIndex());
        assertEquals(written.timestamp, read.timestamp);
        assertEquals("id", read.id);
    }
}
