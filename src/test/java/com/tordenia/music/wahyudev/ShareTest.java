/*
 * Checks the text the app shares through an ACTION_SEND chooser, from the toolbar share option and
 * from a track's context menu, and the toast of the go-to-current-track option. Before each test,
 * every media source is made to decode as a track 180 seconds long, so playback can start. option
 * performs a toolbar menu action and then runs the services. shared takes the next started
 * activity, checks that it is a plain-text send, and returns its text.
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Address of row 1's remote track. It is shared after the title only for that remote track.
     */
    private static final String EVENING = "http://localhost:18080/tracks/evening.wav";

    @Before
    public void decodable() {
        // MediaInfo takes a duration of 180000 ms and a preparation delay of 0, so any source
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    }

    private static void option(Screen screen, int id) throws Exception {
        ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        screen.host.runServices();
    }

    private static String shared(Screen screen) {
        final Intent send = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentOneElseTheApp() throws Exception {
        final Screen screen = new Screen();
        option(screen, R.id.share);
        // With nothing playing and no current track, the text falls back to the app's name.
        assertEquals("Listening to Music", shared(screen));

        // Tapping row 1 plays Evening, and the shared text adds its address.
        screen.row(1).performClick();
        screen.host.runServices();
        option(screen, R.id.share);
        assertEquals("Listening to Evening " + EVENING, shared(screen));

        // Prev moves to Chime and stop ends playback. Chime is still the current track, shared
        // without an address because it is bundled.
        screen.click(R.id.prev);
        option(screen, R.id.stop);
        option(screen, R.id.share);
        assertEquals("Listening to Chime", shared(screen));
    }

    @Test
    public void theTrackMenuSharesTheTrackWithItsDetails() throws Exception {
        final AndroidHost host = new AndroidHost();
        // The expandable-playlist preference and the saved playlist file are written before the
        // screen launches, so the details in the shared text come from that file.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("playlist_expandable", true).commit();
        final Playlist saved = new Playlist.PlaylistExpander(host.app).expand(new String[]{"chime.wav", EVENING},
                new String[]{"Chime", "Evening"}, new String[]{"", ""}, new String[]{"ASSET", "REMOTE"}).build();
        saved.id = "Audio510338/playlist_951222_714959_510338";
        saved.items.get(1).album = "Dusk";
        saved.items.get(1).year = "1999";
        saved.items.get(0).artist = "The Ringers";
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio510338_playlist.json", 0))) {
            new Playlist.PlaylistLoader(saved).write(out);
        }
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        screen.choose(1, "Share");
        // Album and year go in parentheses after the title, with the address last.
        assertEquals("Listening to Evening (Dusk, 1999) " + EVENING, shared(screen));
        screen.choose(0, "Share");
        // A track with only an artist shows just that in parentheses.
        assertEquals("Listening to Chime (The Ringers)", shared(screen));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        final Screen screen = new Screen();
        option(screen, R.id.goto_current_track);
        assertEquals("There is no current track to go to.", ShadowToast.getTextOfLatestToast());
    }
}
