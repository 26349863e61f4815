/*
 * Bound and started Android service that keeps a map of cached audio items per cache file, hands
 * downloads, loads and saves to worker services by intent, and updates its state from their local
 * broadcasts. Requests arrive through onStartCommand actions or the AudioCacheApi methods.
 * Downloads go to FileDownloader; its results update the current AudioCacheMap, and downloads
 * tagged with another cache file are forwarded to AudioCacheUpdater. Loads and saves go to
 * AudioCacheLoader and AudioCacheSaver, and loadingFileName and savingFileName block a repeat
 * request for the same name until a result clears them. Maps are shared through the static
 * cacheMaps registry keyed by file name, and a count of active downloads keeps the service in the
 * foreground until it drops to zero.
 */
package com.tordenia.music.wahyudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands clients a ServiceBinder over this instance, so bound callers use the public
 * AudioCacheApi methods directly, while started callers go through the actions in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * One id serves both startForeground and the progress updates in FileDownloaderReceiver, so
     * each progress update replaces the foreground notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Registry of maps by cache file name, shared by every instance in the process. It stays null
     * until putCacheMap first creates it. startSaving registers the map here because the saver
     * intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file whose map is cacheMap. It is empty until setCurrentFile runs. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and it tags each download so results can be
     * matched to the file that was current when the download started.
     */
    String currentFileName = "";
    /**
     * Number of download requests holding the foreground. download raises it before
     * startForeground, and endForeground lowers it and clamps it at 0. For example, with two
     * downloads in flight the first result leaves 1 and the notification stays up.
     */
    private int activeDownloads;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight. loadCache refuses the same name again until a loader result sets
     * this back to "". onCreate also sets it to "".
     */
    private String loadingFileName;
    /**
     * A load waiting for the current save to end. Every saver outcome for savingFileName starts it
     * through loadCache and then empties it.
     */
    private String pendingLoadFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Stamped by each item status change and by loader merges. It is compared with lastSaveTime to
     * decide whether a save is due.
     */
    private long lastChangeTime;

    /**
     * saveStartTime of the last save that AudioCacheSaver confirmed as SAVED.
     */
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight. startSaving refuses the same name until a saver result sets this
     * back to "".
     */
    private String savingFileName;
    /** When the save in flight was started: what changed after it may not be in the file. */
    private long saveStartTime;
    /**
     * Optional outside listener. itemListener calls it after sending its broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. The set is reset to
     * null whenever it empties, which is why isDownloading checks for null first.
     */
    private Set<String> downloadingUris;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns deletion results reported by the map into DELETED or ERROR broadcasts. setCurrentFile
     * and the loader receiver attach it to every map they adopt.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The current map. onDestroy sets it to null, which is why the public accessors check for null
     * before using it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Every item status change stamps lastChangeTime, which makes hasPendingChanges true until a
     * save started later is confirmed SAVED. It also broadcasts the status by its enum name.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            // The status travels as its enum name, so broadcast receivers compare it with
            // CacheStatus names rather than the enum.
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Each bind gets a new ServiceBinder. Because onUnbind returns true, the system calls onRebind
     * for clients that bind again later.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, makes sure a map with itemListener attached is current,
     * and registers the four local receivers. The same receiver fields are unregistered and set to
     * null in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, the channel must exist before startForeground posts to
        // "audio_cache". It is low importance, with no badge, lights or vibration, and it is
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already provides a map. It is replaced only when it is null or
        // AudioCacheMap.EMPTY. Attaching itemListener is what makes each status change stamp
        // lastChangeTime and send a broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        // Listens for the five FileDownloader results; FileDownloaderReceiver handles each of
        // them.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listens for saver results. savingFileName starts as "", so the first save of any name is
        // not refused.
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Listens for loader results. loadingFileName starts as "", so the first load of any name
        // can start.
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Listens for results from AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads that belong to another cache file.
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first, so no worker result arrives after the map is dropped. savingFileName is
     * emptied before saveIfChanged, so a save of the same name still in flight cannot refuse this
     * last one. That save runs while cacheMap and currentFileName are still set. The listeners are
     * then detached, so a map kept in cacheMaps no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used when a load or save
     * fails, or when a download error carries no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the saver for filename with the current map. Nothing happens if the name is empty,
     * the map is null, or a save of that name is in flight.
     */
    final void saveCache(final String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * After onDestroy these setters do nothing. While a map is current, status changes flow
     * through itemListener.
     */
    public final void setItemProgress(final String uri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(final String uri,
                                    final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Sent for each finished download, whether it belongs to the current map or was recorded by
     * AudioCacheUpdater in another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action, so the intent and its action must be non-null. START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty the name stays
            // empty or null, and saveCache does nothing.
            if ((filename == null || filename.length() == 0)) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, a save starts only if something changed after the last
            // confirmed save began. For example, a change at 5000 against a save at 4000 saves,
            // while a change at 3000 does not.
            if (!intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false)
                    || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((filename == null || filename.length() == 0)) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // loadCache ignores an empty name and the name already being loaded.
            loadCache(filename);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null. download then enters the foreground, finds no URI,
            // leaves the foreground again and returns false.
            String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteCacheItem(uri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * If no map is registered for filename, a fresh empty map becomes current, is registered under
     * the name, and a load of that file is requested. The previous entries are dropped here
     * whatever merge says. Otherwise the registered map gets both listeners, absorbs the previous
     * current map when merge is set and the two differ, and becomes current.
     */
    final void setCurrentFile(final String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = itemListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * False for a null URI and whenever nothing is tracked.
     */
    final boolean isDownloading(final String uri) {
        return downloadingUris != null && uri != null
                && downloadingUris.contains(uri);
    }

    /**
     * Same as a DOWNLOAD action without OVERWRITE, AUTOPLAY or an autoplay intent.
     */
    public final boolean downloadDefault(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true once the current map has a cached file for the key and storage is available. If
     * the file exists, it is deleted asynchronously and the map is updated in the callback. If it
     * is already gone, the item is marked uncached and READY at once. An empty stored path changes
     * nothing but still returns true.
     */
    public final boolean deleteCacheItem(final String cacheKey) {
        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0
                && StorageChecker.isAvailable() && cacheMap.hasCachedFile(cacheKey)) {
            final String cachedPath = cacheMap.getPath(cacheKey);
            if (cachedPath != null && cachedPath.length() > 0) {
                if (new File(cachedPath).exists()) {
                    // The map is kept here, since onDestroy clears cacheMap before a late result.
                    final AudioCacheMap map = cacheMap;
                    // On success the item is reset to uncached and READY before DELETED is
                    // broadcast, so listeners see the new state first. On failure the map is left
                    // unchanged and only an error is sent.
                    FileDeleteTask deleter = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean success) {
                                    if (success) {
                                        map.setCached(cacheKey, false);
                                        map.setStatus(cacheKey, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(cacheKey, cachedPath);
                                    } else {
                                        broadcastErrorMessage(cacheKey,
                                                getString(R.string.unable_to_delete_file,
                                                        cachedPath));
                                    }
                                }
                            });
                    deleter.execute(cachedPath);
                    return true;
                } else {
                    cacheMap.setCached(cacheKey, false);
                    cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Once onDestroy has cleared the map, this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(final String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Queries containsItem on the map, whereas hasCachedFile below queries hasCachedFile. Both
     * return false once the map is gone.
     */
    public final boolean isItemCached(final String uri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(uri);
        }
        return false;
    }

    public final boolean hasCachedFile(final String uri) {
        if (cacheMap != null) {
            return cacheMap.hasCachedFile(uri);
        }
        return false;
    }

    /**
     * Returns "" when no map is current, so callers get an empty path rather than null.
     */
    public final String getCachedPath(final String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * Sent for a load adopted as current, for another file that finished loading, and after a
     * merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loader and saver cancellations share this action and differ only in FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFileName is set before startService, so a repeat request for the same name in the
     * meantime is ignored. A matching pendingLoadFileName is cleared so the saver receiver does
     * not start the same load again.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audioplayer.extra.FILENAME",
                    filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Sent with the cache key as FROM_URI and the removed file as TO_PATH, from both the map
     * listener and deleteCacheItem.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE, the same extras FileDownloaderReceiver
     * uses for download errors.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE",
                message);
        intent.putExtra("com.example.audioplayer.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for an empty or null name and before the registry exists, so callers treat null
     * as "no map registered".
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * A null map removes the entry and an empty name is ignored. These checks keep null keys and
     * values away from ConcurrentHashMap, which rejects them.
     */
    public static void putCacheMap(final String filename,
                                   AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Sets the cached flag directly, without touching the item's status.
     */
    public final void setItemFlag(String cacheKey,
                                  boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(cacheKey, flag);
        }
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes. filename must be non-null because its
     * length is read first. An empty name returns false without opening the preferences.
     */
    static boolean wasNotFound(final Context context,
                               final String filename) {
        int length = filename.length();
        if (length > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService",
                            AudioCacheService.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_"
                        + filename, false);
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks for onRebind on the next bind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Records that a file was merged away or not found, so wasNotFound reports it afterwards.
     * apply writes asynchronously, but later reads in this process already see the new value.
     */
    private static void markNotFound(final Context context,
                                     final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService",
                            AudioCacheService.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"
                            + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Changes count as unsaved only when stamped after the start of the last confirmed save.
     * Cancelled or failed saves leave lastSaveTime unchanged.
     */
    private boolean hasPendingChanges() {
        // For example, a change stamped at 1200 after a confirmed save that started at 1000 is
        // still pending, because 1200 > 1000.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current file with the current map. It is called when the last download releases
     * the foreground and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * The map is registered under the name before the saver starts. saveStartTime is taken now, so
     * changes made while the save is in flight still count as pending once SAVED arrives. On
     * Android O and later, the saver started with startForegroundService must enter the foreground
     * itself.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            intent.putExtra("com.example.audioplayer.extra.FILENAME",
                    filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A single builder is created lazily and reused, so each progress update edits the same
     * ongoing notification, which alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * If this URI is already tracked, returns true without counting it a second time. Otherwise
     * the count rises and the service enters the foreground. An existing cached file (unless
     * overwrite is set) gives ALREADY_IN_CACHE and returns true. Available storage starts
     * FileDownloader and returns true, with the count held until a result arrives. Every other
     * case releases the count and returns false.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isDownloading(uri)) {
            return true;
        }

        // Goes to the foreground first, with empty text until the first progress update. The
        // early returns below, which start no download, leave it again through endForeground.
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        ++activeDownloads;
        startForeground(NOTIFICATION_ID, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.hasCachedFile(uri)) {
                String path = cacheMap.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    // The file is already on disk: the item is marked READY, and the foreground
                    // count is released at once because no download will report back.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                    cachedIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    endForeground();
                    return true;
                }
            }
            if (StorageChecker.isAvailable()) {
                // The item becomes QUEUED, the directory is created, and a file name is generated
                // and stored before getPath is read for TO_PATH, so the path includes the new
                // name.
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.generateFileName(uri);
                cacheMap.setFileName(uri, filename);
                Intent intent =
                        new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // This tag lets FileDownloaderReceiver compute loadedFile, and it routes results
                // for another file to AudioCacheUpdater.
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here. The overwrite argument only decides
                // whether the already-cached shortcut above is skipped.
                intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes =
                        new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                // Tracking the URI makes a repeat download return early, and it lets the result
                // receivers find the URI and release the foreground count.
                trackDownload(uri);
                return true;
            }
        }
        endForeground();
        return false;
    }

    /** Lowers the download counter; at 0 the cache is saved if changed and the notification goes. */
    private void endForeground() {
        --activeDownloads;
        // The clamp stops extra calls from driving the count negative. For example, 1 → 0 saves
        // and stops, and a further call goes to -1 and is reset to 0.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The set is created lazily. Adding a URI that is already tracked changes nothing, so a
     * DOWNLOADING report after download() adds no second entry.
     */
    private void trackDownload(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Handles results from AudioCacheUpdater, matched by the URI in KEY. SAVED may fire autoplay
     * and broadcasts DOWNLOADED. All three outcomes release a foreground count if the URI is still
     * tracked.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri =
                        intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path =
                            intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's result. A cancelled
                    // PendingIntent is ignored, and nothing is played.
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A URI still tracked here is one that FileDownloaderReceiver left tracked
                    // because the current map had no entry for it. This is where that download's
                    // foreground count is released.
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        endForeground();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }
            // Cancelled and failed updates send no broadcast of their own; they only release the
            // tracking and the foreground count.
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        endForeground();
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String uri =
                        intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        endForeground();
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles FileDownloader results. Each action acts on the current map only if the download was
     * tagged with the current file, or if the map already has an entry for the URI. cacheMap is
     * used without a null check; onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename =
                    intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a" was current and finishing after
            // setCurrentFile("b") gives loadedFile false.
            boolean loadedFile = filename != null &&
                    filename.equals(currentFileName);
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Also covers downloads this instance did not start: it tracks them, so their
                    // later result releases a foreground count.
                    if (loadedFile || cacheMap.containsItem(uri)) {
                        String path = intent.getStringExtra(
                                "com.example.audioplayer.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        trackDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // If the current map has the URI or the tag matches, the item is marked cached and
            // DOWNLOADED. If the tag names another file, AudioCacheUpdater is also asked to record
            // it there; both can happen for the same result.
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if ((loadedFile || cacheMap.containsItem(uri))) {
                        boolean stopForeground = false;
                        String path =
                                intent.getStringExtra(
                                        "com.example.audioplayer.extra.TO_PATH");
                        // The cached flag is set before the status change, so the item already
                        // counts as cached when DOWNLOADED is broadcast.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // A foreground count is released only when the download is tagged with the
                        // current file or still tracked. The empty branch is the case where it is
                        // neither.
                        if (!loadedFile && !isDownloading(uri)) {
                        } else {
                            stopForeground = true;
                        }

                        // The URI is untracked whatever stopForeground decided, so a later updater
                        // result for it releases nothing.
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        // DOWNLOADED goes out before endForeground, which may start a save of the
                        // map that now holds the cached flag.
                        broadcastDownloaded(uri, path);

                        if (stopForeground) {
                            endForeground();
                        }
                    }

                    if (!loadedFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String path =
                                intent.getStringExtra(
                                        "com.example.audioplayer.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                path != null && path.length() > 0) {
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and then the target file, KEY and PATH are added.
                            // AudioCacheUpdaterReceiver reads the URI back from KEY.
                            Intent cacheUpdate = new Intent(
                                    "com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                cacheUpdate.putExtras(intent.getExtras());
                            }
                            cacheUpdate.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            cacheUpdate.putExtra("com.example.audioplayer.extra.KEY", uri);
                            cacheUpdate.putExtra("com.example.audioplayer.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdate);
                        }
                    }
                }
                return;
            }

            // Progress only updates the notification; it changes neither the item status nor the
            // count of active downloads.
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (loadedFile || cacheMap.containsItem(uri)) {
                        // Byte counts are cast to int for setProgress, so values above
                        // Integer.MAX_VALUE wrap. A missing TOTAL_BYTES gives 0, and
                        // setProgress(0, 0, false) shows no bar.
                        long progress =
                                intent.getLongExtra(
                                        "com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                        long total =
                                intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES",
                                        0);
                        String fileName = "";
                        String path =
                                intent.getStringExtra(
                                        "com.example.audioplayer.extra.TO_PATH");
                        if (path != null) {
                            // Show only the file name part of the target path
                            fileName = path;
                            int slash = fileName.lastIndexOf('/');
                            // For example, "/x/song.mp3" gives "song.mp3", "C:\x\b.ogg" falls back
                            // to the backslash and gives "b.ogg", and a path with neither
                            // separator is shown whole.
                            if (slash < 0) {
                                slash = fileName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileName = fileName.substring(slash + 1);
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileName)
                                        .setProgress((int) total,
                                                (int) progress, false)
                                        .build();
                        notificationManager.notify(NOTIFICATION_ID,
                                notification);
                    }
                }
                return;
            }
            // The item becomes CANCELLED. A foreground count is released if the download is tagged
            // with the current file or still tracked.
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (loadedFile || cacheMap.containsItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem
                                .CacheStatus.CANCELLED);

                        if (loadedFile || isDownloading(uri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            endForeground();
                        }
                    }
                }
                return;
            }
            // The item becomes ERROR. A non-empty ERROR_MESSAGE is passed on with the URI;
            // otherwise the generic error without a key is sent.
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(
                    action)) {
                String uri =
                        intent.getStringExtra(
                                "com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (loadedFile || cacheMap.containsItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem
                                .CacheStatus.ERROR);
                        String message = intent.getStringExtra(
                                "com.example.audioplayer.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage: the message in ERROR_MESSAGE, the key in FILE.
                            errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.example.audioplayer.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Releases the foreground count under the same rule as CANCELLED.
                        if (loadedFile || isDownloading(uri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            endForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Normal results matter only for the current file or the
     * name in loadingFileName. Merge-and-delete results fold another file's map into the current
     * one and retire that file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =
                    intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(
                                    "com.example.audioplayer.extra.MERGE_AND_DELETE",
                                    false);
                    // This runs only for a file other than the current one that has a registered
                    // map. The current map is merged into it, it becomes current, and it is
                    // registered under currentFileName. The loaded file is then deleted, marked
                    // not found, and removed from the registry. For example, with current "a" and
                    // loaded "b", the registry ends with a→B and no b. loadingFileName is left as
                    // is.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap map =
                                        getCacheMap(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.mapListener = mapListener;
                                        map.statusListener = itemListener;
                                        if (map != cacheMap && cacheMap != null) {
                                            map.merge(cacheMap);
                                            merged = true;
                                        }
                                        cacheMap = map;
                                        putCacheMap(currentFileName,
                                                cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. Only an existing file there is deleted.
                                    File file = getFileStreamPath(filename);
                                    final String filepath =
                                            file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask deleter =
                                                new FileDeleteTask(
                                                        new FileDeleteTask.
                                                                DeleteCallback() {
                                                            @Override
                                                            public final void onDeleteFinished(final boolean success) {
                                                                // The outcome of deleting the merged file is not used
                                                            }
                                                        });
                                        deleter.execute(filepath);
                                    }

                                    // Once marked, wasNotFound reports this name as gone.
                                    markNotFound(AudioCacheService.this
                                            , filename);

                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // The merged map is not on disk yet, so the change stamp makes
                            // hasPendingChanges true for the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName) || currentFileName.length() == 0) {
                        // Adopts the map registered for the loaded file (the current one, or the
                        // first while none is) and merges into it the entries gathered meanwhile.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // This is cleared only after setCurrentFile has run. If no map was
                        // registered for the name, setCurrentFile's own loadCache call is
                        // therefore refused, because loadingFileName still equals this name.
                        loadingFileName =
                                "";
                    } else if (filename.equals(loadingFileName)) {
                        // Another file than the current one: its map stays registered for a later
                        // setCurrentFile, and the name may be loaded again.
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Only the load in flight is reported. A stale cancellation for another name is
            // ignored and leaves loadingFileName alone.
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.example.audioplayer.extra.MERGE_AND_DELETE",
                                false);
                // In merge-and-delete mode the missing file is only recorded as not found;
                // loadingFileName is not touched. Otherwise the in-flight load is reported with
                // the generic error, and currentFileName and the map stay as they are.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this
                            , filename);
                } else if (filename != null && filename.equals(
                        loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.example.audioplayer.extra.MERGE_AND_DELETE",
                                false);
                // Failures in merge-and-delete mode are ignored. Otherwise only the in-flight name
                // is reported and cleared, so the same name can be loaded again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results that match savingFileName and ignores results for other
     * names. Each of the three outcomes clears savingFileName and starts any pending load, but
     * only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =
                    intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(
                        savingFileName)) {
                    // Only a successful save moves lastSaveTime, clearing hasPendingChanges for
                    // changes made before the save started.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        // A load queued behind the save starts here. loadCache clears
                        // pendingLoadFileName when the names match, and the next line empties it
                        // in any case.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(
                        savingFileName)) {
                    // Reported with the same CANCELLED action as a cancelled load. lastSaveTime
                    // does not move, so the changes stay pending.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(
                        savingFileName)) {
                    // Reported as the generic error with an empty FILE. Because lastSaveTime does
                    // not move, the next ONLY_IF_CHANGED save or saveIfChanged call tries again.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
