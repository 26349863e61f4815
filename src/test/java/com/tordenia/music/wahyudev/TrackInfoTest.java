/*
 * Tests the track info dialog, the managed dialog with id 2, for the bundled, remote and
 * live-stream rows. Each test starts a LocalServer and a fresh Screen, and the server is closed
 * after the test. Tags are fed through ShadowMediaMetadataRetriever, keyed by the DataSource the
 * app is expected to set. shown reads a view from the latest dialog, so each check sees the dialog
 * most recently shown.
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private LocalServer server;
    private Screen screen;

    @Before
    public void launch() throws Exception {
        server = new LocalServer();
        screen = new Screen();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Registers album and artist for this source. The retriever returns them only when it is given
     * an equal source.
     */
    private static void tags(DataSource source, String album, String artist) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    }

    private String shown(int id) {
        final TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view gives null, so a check can tell a hidden field from one with empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it, where Android prepares it at
     * every showDialog; removing it makes the next showDialog prepare it as Android would.
     */
    private void forgetInfoDialog() {
        screen.activity.removeDialog(2);
    }

    @Test
    public void aBundledTrackShowsWhatItsFileTells() throws Exception {
        // The device reads the bundled file's tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        tags(DataSource.toDataSource("bundled"), "Bells", "The Ringers");
        screen.choose(0, "Track info");
        assertEquals("Chime", shown(R.id.title_text));
        assertEquals("Bells", shown(R.id.album_text));
        assertEquals("The Ringers", shown(R.id.artist_text));
        // A bundled track shows no year and no stream status.
        assertNull(shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A short chime that comes with the app.", shown(R.id.description_text));
    }

    @Test
    public void aRemoteTrackShowsWhatItsAddressTells() throws Exception {
        // Built from the URL with an empty header map, to equal the source the app sets for a
        // remote track.
        final DataSource source = DataSource.toDataSource("http://localhost:18080/tracks/evening.wav", new HashMap<>());
        tags(source, "Dusk", "Somebody");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        screen.choose(1, "Track info");
        assertEquals("Evening", shown(R.id.title_text));
        assertEquals("Dusk", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatusPage() throws Exception {
        screen.choose(2, "Track info");
        // Lines are joined with the platform separator. The title holds the station name, a blank
        // line and then the current song.
        final String br = System.getProperty("line.separator");
        assertEquals("Local Radio" + br + br + "Evening Song", shown(R.id.title_text));
        assertEquals("The stream is online." + br + "Listeners: 5 (4 unique)" + br + "Peak listeners: 9" + br
                + "Maximum listeners: 100" + br + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));

        // With no status page served, the second opening shows only the station name and its
        // description.
        server.status = null;
        forgetInfoDialog();
        screen.choose(2, "Track info");
        assertEquals("Local Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A live SHOUTcast stream.", shown(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // A real single-thread executor runs the AsyncTask off the main looper. The gate holds
        // back the server's reply, so the fetch is still running when the progress dialog is
        // cancelled.
        final ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        server.gate = new CountDownLatch(1);
        screen.choose(2, "Track info");
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        AndroidHost.idle();
        // Releases the reply only after the cancel, then waits for the background task to finish
        // and idles to deliver anything it posted.
        server.gate.countDown();
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        AndroidHost.idle();
        // No new dialog may follow the cancel, and the pending item must be cleared.
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertNull(screen.activity.pendingItem);
    }

    @Test
    public void anEmptyTitleIsNamedAndTheDialogComesBackAfterRecreation() throws Exception {
        screen.choose(1, "Track info");
        forgetInfoDialog();
        // An empty title is shown as a placeholder sentence.
        screen.activity.trackInfoTitle = "";
        screen.activity.showDialog(2);
        assertEquals("This track has no title.", shown(R.id.title_text));

        final Dialog before = ShadowDialog.getLatestDialog();
        screen.controller.recreate();
        screen.host.runServices();
        // Android creates and prepares the recreated screen's managed dialogs afresh; Robolectric
        // keeps none across recreation, so the test shows it as Android would
        final Audio510338 recreated = screen.controller.get();
        // The flag that the info dialog was showing must survive recreation.
        assertTrue(recreated.showingTrackInfo);
        recreated.showDialog(2);
        final Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog instance is showing, still with the placeholder title and the remote
        // track's description.
        assertTrue(restored != before && restored.isShowing());
        assertEquals("This track has no title.", shown(R.id.title_text));
        assertEquals("A track played from its web address.", shown(R.id.description_text));
    }
}
