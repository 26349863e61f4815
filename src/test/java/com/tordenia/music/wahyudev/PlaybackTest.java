/*
 * Robolectric tests drive the player screen through row clicks, buttons, toolbar options, track
 * menus and main-looper time, then check both the AudioService state and the views. Before each
 * test, launch makes the media player shadow report 180,000 ms for any source and then builds a
 * fresh Screen, so every track lasts three minutes. That duration is why time_total reads "3:00"
 * and why idleFor(180_000) carries a track to its end. The option helper and the explicit
 * runServices calls come after each action so the service has handled it before the asserts run.
 * The asserts expect rows 0, 1 and 2 to hold "Chime", "Evening" and the live stream "Local Radio".
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Rebuilt before every test by launch, so no test sees another test's screen.
     */
    private Screen screen;
    /**
     * Taken from the screen's host, and reassigned in the recreate test so that playing() reads
     * that test's own host.
     */
    private AudioService service;

    /**
     * The provider is set before the Screen is built, so any track prepared while the screen
     * starts already reports 180,000 ms.
     */
    @Before
    public void launch() throws Exception {
        // Every track decodes as three minutes of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        screen = new Screen();
        service = screen.host.audioService;
    }

    /**
     * Gives null rather than failing when the service holds no track, so asserts can compare
     * titles directly.
     */
    private String playing() {
        return service.hasTrack() ? service.getCurrentItem().title : null;
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span; the
     * blinking time, the seek bar redraw and track ends all depend on this.
     */
    private void idleFor(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Performs the toolbar menu item with flags 0, then runs the services so the service requests
     * the option sends are handled before the caller asserts.
     */
    private void option(int id) throws Exception {
        final Menu menu = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        screen.host.runServices();
    }

    /**
     * 180,000 ms is 3 minutes and 0 seconds, hence "3:00"; while playing, the pause button
     * replaces the play button.
     */
    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        screen.row(1).performClick();
        screen.host.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening", playing());
        assertEquals("Evening", screen.text(R.id.track_title));
        assertEquals("3:00", screen.text(R.id.time_total));
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Only row 2, the live stream, should lack the "Cache" entry; row 1's menu opens with "Track
     * info".
     */
    @Test
    public void longPressOpensTheTrackMenu() {
        final List<String> remote = entries(screen.trackMenu(1));
        assertEquals("Track info", remote.get(0));
        assertTrue(remote.toString(), remote.contains("Share") && remote.contains("Play") && remote.contains("Cache"));
        // A live stream is not cached
        assertFalse(entries(screen.trackMenu(2)).contains("Cache"));
    }

    /**
     * Collects each menu entry's toString in adapter order, so an index such as get(0) checks the
     * first entry.
     */
    private static List<String> entries(ListView menu) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(menu.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /**
     * Play with no row chosen starts row 0, "Chime". While paused, the time is hidden at 500 ms
     * and shown again at 1,000 ms, so it toggles every half second. The stop option then clears
     * the title and resets the time to "0:00".
     */
    @Test
    public void playPauseAndStop() throws Exception {
        screen.click(R.id.play);
        assertEquals("Chime", playing());
        assertTrue(service.isPlaying());

        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        // The paused time blinks
        idleFor(500);
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());

        screen.click(R.id.play);
        assertEquals("Chime", playing());
        assertTrue(service.isPlaying());

        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    /**
     * Starting from row 0, next moves to row 1 "Evening" and prev returns to "Chime", both through
     * the service's list.
     */
    @Test
    public void previousAndNextGoThroughTheServiceWhileItPlaysThisList() throws Exception {
        screen.row(0).performClick();
        screen.host.runServices();
        screen.click(R.id.next);
        assertEquals("Evening", playing());
        screen.click(R.id.prev);
        assertEquals("Chime", playing());
    }

    /**
     * When the service holds another list, next and prev only move the bold selection: two nexts
     * leave row 1 bold and one prev moves it to row 0. No track starts, and the service keeps the
     * other list.
     */
    @Test
    public void previousAndNextMoveTheSelectionWhileTheServicePlaysAnotherList() throws Exception {
        final Playlist other = new Playlist.PlaylistExpander("another/list", "Another").build();
        service.setPlaylist(other);
        screen.click(R.id.next);
        screen.click(R.id.next);
        idleFor(100); // a frame, for the list to be laid out again
        assertFalse(service.hasTrack());
        assertTrue(bold(1));
        screen.click(R.id.prev);
        idleFor(100);
        assertTrue(bold(0));
        assertFalse(bold(1));
        assertEquals(other, service.getPlaylist());
    }

    /**
     * Only an exact BOLD style counts, and a null typeface counts as not bold.
     */
    private boolean bold(int row) {
        final Typeface typeface = ((TextView) screen.row(row).findViewById(R.id.title)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /**
     * Row 2 is the last row. With repeat-all, its end at 180,000 ms wraps to row 0, "Chime". With
     * repeat-single, "Chime" plays again when it ends. With repeat off, the end of the last row
     * stops playback.
     */
    @Test
    public void theTrackEndAdvancesByTheRepeatMode() throws Exception {
        screen.row(2).performClick();
        screen.host.runServices();
        option(R.id.repeat_mode_all);
        idleFor(180_000);
        assertEquals("Chime", playing());

        option(R.id.repeat_mode_single);
        idleFor(180_000);
        assertEquals("Chime", playing());

        screen.row(2).performClick();
        screen.host.runServices();
        option(R.id.repeat_mode_off);
        idleFor(180_000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    /**
     * The seek bar's maximum equals the 180,000 ms duration. After 6,000 ms the progress must be
     * within 1,000 ms of the service position. A user change to 60,000 ms must seek the service
     * and show "1:00".
     */
    @Test
    public void theSeekBarFollowsThePositionAndSeeks() throws Exception {
        screen.row(1).performClick();
        screen.host.runServices();
        final SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        assertEquals(180_000, seekBar.getMax());
        // Redrawn every second
        idleFor(6_000);
        assertEquals("0:05", screen.text(R.id.time_current));
        assertEquals(service.getPosition(), seekBar.getProgress(), 1_000);

        // Passing fromUser as true calls the listener the way a drag would, so the screen treats
        // it as a seek request.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        AndroidHost.idle();
        assertEquals(60_000, service.getPosition());
        assertEquals("1:00", screen.text(R.id.time_current));
    }

    /**
     * Each shuffle click toggles the mode and shows a toast; with shuffle on, the order covers all
     * three rows. Repeat clicks cycle from off to one track, then all tracks, then off, and the
     * icon switches between repeat-one and plain repeat.
     */
    @Test
    public void shuffleAndRepeatIndicatorsSwitchTheModes() throws Exception {
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(3, service.getPlaylist().shuffleOrder.size());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        final ImageView repeat = screen.activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    /**
     * The shuffle mode is stored by its enum name under "PLAYLIST_MODE". Calling
     * onPrepareOptionsMenu again must check the submenu items that match the stored modes.
     */
    @Test
    public void theModeSubmenusStoreTheModes() throws Exception {
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", screen.activity.getSharedPreferences("com.example.musicapp.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        final Menu menu = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu();
        screen.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * Row 1's track menu is used for the whole sequence; the 5,000 ms wait gives the track a
     * nonzero position for "Reset progress" to take back to 0.
     */
    @Test
    public void theTrackMenuPlaysPausesResetsAndStops() throws Exception {
        screen.choose(1, "Play");
        assertEquals("Evening", playing());
        idleFor(5_000);
        screen.choose(1, "Pause");
        assertTrue(service.isPaused());
        screen.choose(1, "Reset progress");
        assertEquals(0, service.getPosition());
        screen.choose(1, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    /**
     * Runs once with playlist_expandable false and once with it true. "AutoPlayTrack" 2 must start
     * "Local Radio" either way. After a stop action and a stop/restart/start of the activity, no
     * track may come back.
     */
    @Test
    public void theAutoPlayTrackPlaysOnceWhicheverWayThePlaylistArrives() throws Exception {
        for (boolean throughTheManager : new boolean[]{false, true}) {
            final AndroidHost host = new AndroidHost();
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("playlist_expandable", throughTheManager).commit();
            final Screen launched = new Screen(host, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
            assertEquals("Local Radio", host.audioService.getCurrentItem().title);

            host.app.startService(new Intent(host.audioService.getStopAction(), null, host.app, AudioService.class));
            host.runServices();
            launched.controller.stop().restart().start();
            host.runServices();
            assertFalse(host.audioService.hasTrack());
        }
    }

    /**
     * Recreating the screen mid-play must keep the position at 5,000 ms or more, not restart the
     * track. A recreate after a pause must leave the service paused.
     */
    @Test
    public void aRecreatedScreenNeitherRestartsNorResumesTheAutoPlayTrack() throws Exception {
        final AndroidHost host = new AndroidHost();
        final Screen launched = new Screen(host, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        service = host.audioService;
        assertEquals("Evening", playing());
        idleFor(5_000);
        launched.controller.recreate();
        host.runServices();
        assertTrue(service.getPosition() >= 5_000);

        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        launched.controller.recreate();
        host.runServices();
        assertTrue(service.isPaused());
    }

    @Test
    public void aPlayRequestForAPlaylistTheServiceDoesNotHoldGetsItFirst() throws Exception {
        // The service plays another screen's list, and nothing is saved yet: the load finds no
        // file, this screen expands and saves its list, and the service asks again
        service.setPlaylist(new Playlist.PlaylistExpander("another/list", "Another").build());
        final Intent load = Audio510338_PlaylistManager.createLoadIntent(screen.host.app, "Audio510338_playlist.json");
        screen.host.app.startService(new Intent(service.getPlayAction(), null, screen.host.app, AudioService.class)
                .putExtra("com.example.musicapp.extra.TRACK_INDEX", 1)
                .putExtra("com.example.musicapp.extra.PLAYLIST_ID", "Audio510338/playlist_951222_714959_510338")
                .putExtra("com.example.musicapp.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(screen.host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        screen.host.runServices();
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals("Audio510338/playlist_951222_714959_510338", service.getPlaylist().id);
        assertTrue(service.isPlaying());
    }
}
