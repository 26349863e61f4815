/*
 * Drives the audio cache through the screen's row menu and through cache service intents, against
 * a local HTTP server and the AndroidHost that stands in for Android. Each test builds a fresh
 * host, so static cache state starts empty, and heard is a new list for each test. A receiver
 * registered before each test records, by its last action word, each broadcast its filter takes.
 * Assertions then check the cache service's in-memory entries, the cached files on disk and the
 * cache map written to the app's private file, which savedMap reads back and save writes before a
 * run.
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The tests choose row 1 and check this track's entry, so row 1 of the shipped list must hold
     * it.
     */
    private static final String EVENING = "http://localhost:18080/tracks/evening.wav";
    private static final String ACTION = "com.example.audioplayer.AudioCache.action.";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    private LocalServer server;
    private AndroidHost host;
    private AudioCacheService cache;
    /**
     * Broadcasts heard so far, each as its last action word, such as "SAVED", or "PROGRESS 2048"
     * for a progress broadcast of 2048 bytes.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Every shadow media player reports a 180 s track, prepared with no delay, so playing
        // needs no real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        server = new LocalServer();
        host = new AndroidHost();
        cache = host.cacheService;
        final IntentFilter filter = new IntentFilter();
        // An intent matches only when each of its categories is in the filter, so the default
        // category is listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction("com.example.audioplayer.AudioCache.broadcast." + name);
        }
        filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                heard.add(action.substring(action.lastIndexOf('.') + 1)
                        + (action.endsWith("PROGRESS") ? " " + intent.getLongExtra(EXTRA + "PROGRESS_BYTES", -1) : ""));
            }
        }, filter);
    }

    @After
    public void stop() {
        // The server is closed after each test, so the next test's server can take the same port
        // that the track URL names.
        server.close();
    }

    /**
     * Reads a cache map from an app-private file in AudioCacheMap's stream format.
     */
    private AudioCacheMap savedMap(String filename) throws Exception {
        try (DataInputStream in = new DataInputStream(host.app.openFileInput(filename))) {
            return AudioCacheMap.read(in);
        }
    }

    /**
     * Writes a map in that format, in private mode, replacing any file of that name, so a test can
     * set up a cache file before the screen starts.
     */
    private void save(AudioCacheMap map, String filename) throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(filename, 0))) {
            map.write(out);
        }
    }

    @Test
    public void theScreenOpensTheSharedCacheAndMergesItsOwnFileOnce() throws Exception {
        // The screen's own file holds 42 s of progress; the shared file is opened and takes that
        // entry, and the own file is deleted.
        final AudioCacheMap own = new AudioCacheMap(null);
        own.setProgress(EVENING, 42_000);
        save(own, "Audio510338_cache.dat");
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertEquals(42_000, cache.getCacheItem(EVENING).progress);
        assertFalse(host.app.getFileStreamPath("Audio510338_cache.dat").exists());

        screen.controller.pause().stop();
        // Stopping the screen unbinds two connections, the ones the host set up for the audio and
        // cache services.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        screen.controller.restart().start();
        // Every intent started so far, at the first launch or after the restart, lacks the merge
        // extra.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertFalse(started.hasExtra(EXTRA + "MERGE_AND_DELETE"));
        }
    }

    @Test
    public void cacheDownloadsTheTrackAndSavesTheCache() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        screen.choose(1, "Cache");
        final CacheItem item = cache.getCacheItem(EVENING);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        // heard is given as the failure message below, so a failed check shows what was broadcast.
        assertArrayEquals(server.track, Files.readAllBytes(new File(cache.getCachedPath(EVENING)).toPath()));
        assertEquals("audio/*", server.accept);
        // A PROGRESS broadcast carrying the full track length shows that the download reported its
        // end.
        assertTrue(heard.toString(), heard.contains("PROGRESS " + server.track.length));
        assertTrue(heard.toString(), heard.contains("DOWNLOADED") && heard.contains("SAVED"));
        assertTrue(savedMap("audio_cache.dat").hasCachedFile(EVENING));
    }

    @Test
    public void aWebPageIsNotCachedAsTheTrack() throws Exception {
        // The server answers with a web page's content type, which the cache takes as an error,
        // leaving no file.
        server.trackType = "text/html; charset=utf-8";
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        screen.choose(1, "Cache");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(EVENING).status);
        assertFalse(cache.hasCachedFile(EVENING));
        assertTrue(heard.contains("ERROR"));
    }

    @Test
    public void playAndCachePlaysTheTrackOnceItIsCached() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        screen.choose(1, "Play and cache");
        assertTrue(cache.hasCachedFile(EVENING));
        assertEquals("Evening", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
        // from the cached file, not the network
        final MediaPlayer player = ReflectionHelpers.getField(host.audioService, "player");
        assertEquals(DataSource.toDataSource(cache.getCachedPath(EVENING)), shadowOf(player).getDataSource());
    }

    @Test
    public void cachingACachedTrackAgainEndsTheNotificationAndSaves() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        screen.choose(1, "Cache");
        // Only what the second Cache broadcasts is checked.
        heard.clear();
        screen.choose(1, "Cache");
        assertTrue(heard.contains("SAVED"));
        // The second request ends the download state: the saved status is READY, not DOWNLOADED,
        // and no download notification is left.
        assertEquals(CacheItem.CacheStatus.READY, savedMap("audio_cache.dat").getStatus(EVENING));
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aCachedFileDeletedWhileTheAppWasClosedIsGoneAtTheNextStart() throws Exception {
        new Screen(host, new Intent(Intent.ACTION_MAIN)).choose(1, "Cache");
        assertTrue(savedMap("audio_cache.dat").hasCachedFile(EVENING));
        // Removing the file behind the cache's back, then building a new host as a new process,
        // makes the next start find the entry without its file.
        assertTrue(new File(cache.getCachedPath(EVENING)).delete());

        host = new AndroidHost();
        new Screen(host, new Intent(Intent.ACTION_MAIN));
        assertFalse(host.cacheService.hasCachedFile(EVENING));
    }

    @Test
    public void withoutTheBoundServiceTheRequestGoesAsAnIntent() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        // With no bound cache service on the screen, its Cache choice must reach the service as a
        // started intent; the outcome is the same.
        ReflectionHelpers.setField(screen.activity, "cacheService", null);
        screen.choose(1, "Cache");
        assertTrue(cache.hasCachedFile(EVENING));
    }

    @Test
    public void cancelStopsTheDownloadUnderWay() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        // The gate is set before the request and is counted down only after Cancel caching has
        // been dispatched, so the cancel meets the download while it is under way.
        server.gate = new CountDownLatch(1);
        screen.select(1, "Cache");
        host.dispatch();
        screen.select(1, "Cancel caching");
        host.dispatch();
        server.gate.countDown();
        host.runServices();
        // The cancelled download leaves neither an entry with a file nor a partial file on disk.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(EVENING).status);
        assertFalse(cache.hasCachedFile(EVENING));
        assertFalse(new File(cache.getCachedPath(EVENING)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        screen.choose(1, "Cache");
        final File file = new File(cache.getCachedPath(EVENING));
        screen.choose(1, "Delete cached file");
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(EVENING));
        assertTrue(heard.contains("DELETED"));

        screen.choose(1, "Cache");
        file.delete();
        // The cached path now names a non-empty directory, so deleting it fails.
        assertTrue(new File(file, "inside").mkdirs()); // a full directory can't be deleted
        heard.clear();
        // The delete goes straight to the service as an intent, with the track's URI.
        host.app.startService(new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", EVENING));
        host.runServices();
        // Exactly one broadcast, ERROR, is heard, and the entry still counts as cached.
        assertEquals("[ERROR]", heard.toString());
        assertTrue(cache.hasCachedFile(EVENING));
    }

    @Test
    public void resetProgressResetsTheStoredProgressWhenAnotherListPlays() throws Exception {
        final Screen screen = new Screen(host, new Intent(Intent.ACTION_MAIN));
        // With another list set on the audio service, Reset progress on row 1 must still bring the
        // stored 5 s down to 0.
        host.audioService.setPlaylist(new Playlist.PlaylistExpander("another/list", "Another").build());
        cache.setItemProgress(EVENING, 5_000);
        screen.choose(1, "Reset progress");
        assertEquals(0, cache.getCacheItem(EVENING).progress);
    }

    @Test
    public void theCacheIntentsSaveAndLoadTheCacheFile() throws Exception {
        new Screen(host, new Intent(Intent.ACTION_MAIN));
        host.app.startService(new Intent(ACTION + "START", null, host.app, AudioCacheService.class));
        host.app.startService(new Intent(ACTION + "SET_ITEM", null, host.app, AudioCacheService.class));
        cache.setItemStatus(EVENING, CacheItem.CacheStatus.READY);
        cache.setItemProgress(EVENING, 9_000);
        // ONLY_IF_CHANGED writes here, because the status and progress changed after the last
        // save.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runServices();
        assertEquals(9_000, savedMap("audio_cache.dat").getItem(EVENING).progress);

        // Nothing changed since: no save
        heard.clear();
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runServices();
        assertFalse(heard.contains("SAVED"));

        // Loading the file again keeps what changed meanwhile
        cache.setItemProgress("http://localhost/other.mp3", 1);
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        assertEquals(9_000, cache.getCacheItem(EVENING).progress);
        assertTrue(cache.isItemCached("http://localhost/other.mp3"));
    }

    @Test
    public void aChangeMadeWhileTheSaveIsUnderWayIsSavedByTheNextSave() throws Exception {
        new Screen(host, new Intent(Intent.ACTION_MAIN));
        cache.setItemStatus(EVENING, CacheItem.CacheStatus.READY);
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.dispatch();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // work runs only the saver's queue, and its broadcasts wait on the main looper, so the
        // status change below comes after the write but before the cache service hears of it.
        host.work(AudioCacheSaver.class); // written; the reply is on its way
        cache.setItemStatus(EVENING, CacheItem.CacheStatus.ERROR);
        host.runServices();
        // The file holds READY, the state when it was written; ERROR came later.
        assertEquals(CacheItem.CacheStatus.READY, savedMap("audio_cache.dat").getStatus(EVENING));

        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runServices();
        // ONLY_IF_CHANGED still writes, so the reply did not take the later change as saved.
        assertEquals(CacheItem.CacheStatus.ERROR, savedMap("audio_cache.dat").getStatus(EVENING));
    }

    @Test
    public void loadingANamedFileWithNoneOpenOpensItAndMayBeDoneAgain() throws Exception {
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setProgress(EVENING, 42_000);
        save(other, "other.dat");
        final Intent load = new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other.dat");
        host.app.startService(load);
        host.runServices();
        // With no file open, loading a named file makes it the current one.
        assertEquals("other.dat", cache.currentFileName);
        assertEquals(42_000, cache.getCacheItem(EVENING).progress);

        // Loaded while another file is open: the open one stays, and the name may be loaded again
        cache.setCurrentFile("audio_cache.dat", false);
        host.app.startService(load);
        host.runServices();
        other.setProgress(EVENING, 7_000);
        save(other, "other.dat");
        host.app.startService(load);
        host.runServices();
        // The second load of other.dat read the file again, so its entry now shows 7 s, while the
        // current file stays audio_cache.dat.
        assertEquals(7_000, AudioCacheService.getCacheMap("other.dat").getItem(EVENING).progress);
        assertEquals("audio_cache.dat", cache.currentFileName);
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsGoneStillClearsTheEntry() throws Exception {
        new Screen(host, new Intent(Intent.ACTION_MAIN)).choose(1, "Cache");
        final File file = new File(cache.getCachedPath(EVENING));
        heard.clear();
        // The delete is accepted, then the service is destroyed before the main looper runs, so
        // the rest of the delete finishes with no service.
        assertTrue(cache.deleteCacheItem(EVENING));
        cache.onDestroy();
        AndroidHost.idle();
        assertFalse(file.exists());
        // The entry is checked in the static map for the shared file, which outlives the service.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").hasCachedFile(EVENING));
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        new Screen(host, new Intent(Intent.ACTION_MAIN));
        // The download starts while other.dat is current, and the current file switches back
        // before the download runs.
        cache.setCurrentFile("other.dat", false);
        cache.downloadDefault(EVENING);
        cache.setCurrentFile("audio_cache.dat", false);
        host.runServices();
        // Its result lands in other.dat, the file that was current when it began.
        assertTrue(savedMap("other.dat").hasCachedFile(EVENING));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, savedMap("other.dat").getStatus(EVENING));
        assertTrue(heard.contains("DOWNLOADED"));
    }

    @Test
    public void theSyncBringsTheCacheStatesOfTheListUpToDate() throws Exception {
        final String stream = "http://localhost:18080/stream";
        // The cache directory gets files for the evening track and the chime, but none is made for
        // the stream.
        final File directory = new File(AudioCacheMap.getDirectory());
        directory.mkdirs();
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(EVENING, "evening.wav");
        map.setCached(EVENING, true);
        assertTrue(new File(directory, "evening.wav").createNewFile());
        map.setFileName(stream, "stream");
        map.setCached(stream, true);
        map.setFileName("chime.wav", "chime.wav");
        map.setStatus("chime.wav", CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(new File(directory, "chime.wav").createNewFile());
        // The cache service already holds the shared cache
        AudioCacheService.putCacheMap("audio_cache.dat", map);

        new Screen(host, new Intent(Intent.ACTION_MAIN));
        // Entries whose files exist stay cached, including the chime, which is marked DOWNLOADED
        // rather than cached; the stream, with no file, is not.
        assertTrue(cache.hasCachedFile(EVENING));
        assertFalse(cache.hasCachedFile(stream));
        assertTrue(cache.hasCachedFile("chime.wav"));
    }
}
