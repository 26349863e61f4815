/*
 * Runs a music player screen: a RecyclerView track list plus play, pause, previous, next, shuffle
 * and repeat controls driven by a bound AudioService. The playlist is built in onCreate from four
 * parallel string arrays. When Playlist.isExpandable holds, it is instead loaded, expanded and
 * saved through Audio510338_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver.
 * onStart binds the audio and cache services and registers four local receivers, and onStop undoes
 * each of these steps. Commands leave as service intents and state and position come back as
 * broadcasts, while CacheSyncTask checks each track's cache record against storage and redraws the
 * list when a record changes.
 */
package com.tordenia.music.wahyudev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player activity showing the playlist and the music controls.
 */
public class Audio510338 extends AndromoActivity
 implements View.OnClickListener,
            TrackListAdapter.ItemClickListener,
            TrackListAdapter.ContextMenuListener {

    // Intent actions
    private static final String ACTION_DOWNLOAD = "com.example.audioplayer.AudioCache.action.DOWNLOAD";
    /**
     * Both actions are sent to AudioCacheService only when cacheService is still null. With a
     * bound cache service, the context menu calls download, downloadDefault or deleteCacheItem on
     * it directly instead.
     */
    private static final String ACTION_DELETE   = "com.example.audioplayer.AudioCache.action.DELETE";

    private static boolean trackingEnabled = true;
    /**
     * Shared by every instance of the screen. isParentReachable asks it whether the parent can be
     * reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it once from TitleResolver, and both share paths
     * use it as the fallback title when no track text can be built.
     */
    int defaultTitleRes = -1;

    // Pending sound permission request: request type and track position
    private int permissionRequest = -1;
    /**
     * Both fields stay -1 while no request is pending. Every path that finishes or abandons a
     * request (negative button, cancel, permission result, denied write setting) puts them back to
     * -1. onActivityResult resumes only when both are set.
     */
    private int permissionTrack = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content view of the track info dialog (id 2), inflated once in onCreateDialog.
     * onPrepareDialog fills its sections, and onSaveInstanceState reads its ScrollView offset
     * while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's ScrollView. It is saved across recreation and reapplied
     * after layout in onPrepareDialog, and each path that shows fresh track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what the info dialog shows. A null or empty value makes
     * onPrepareDialog hide that section's heading, line and text together. The title instead falls
     * back to the "no title" string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be open. Its OK and cancel handlers clear it. It is
     * saved with the instance, and when restored it makes onCreate load the playlist with a
     * maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, and onCreate treats its presence as a track info restore. Each completion and
     * cancel path sets it back to null.
     */
    AudioItem pendingItem;
    /**
     * The fetch running for pendingItem. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and each completion path clears it.
     */
    InfoTask pendingTask;

    private Toast toast = null;

    /**
     * Saved and restored with the instance state under "LastBad7Html". differsFromLast compares a
     * live stream's uri against it to decide between fetching Shoutcast metadata and showing the
     * track without it.
     */
    volatile String lastBadHtml;

    /**
     * Starting value only: applyThemeColors, called at the end of onCreate, replaces it from the
     * toolbar theme or from the swatch text color before any control is tinted.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when off. applyThemeColors starts it equal to
     * activeColor and blends it with the toolbar theme when the theme attribute resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * Background of the controls row, set only when onToolbarSwatchReady receives a color other
     * than -1.
     */
    private int toolbarColor;

    // Audio service, cache service, and related settings
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is set only in onServiceConnected, while bindRequested marks a bindService call
     * already made. onStart binds only when both are false, and onStop unbinds when either is true
     * and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * onServiceConnected and bindPlaylistToList read this flag. When it is set and no
     * autoPlayTrack is given, they start track 0 and clear it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    /**
     * onStart assigns bindService's return value here and onServiceConnected sets it again.
     * onServiceDisconnected and onStop clear it, so a failed bind makes the next onStart try
     * again.
     */
    private boolean cacheBound;
    /**
     * startCacheSync cancels the previous task before starting another, and onStop cancels the
     * current one because the services it reads are unbound there.
     */
    private CacheSyncTask syncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry. showShareAction decides whether the toolbar
     * share action is pinned or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Delivers in-process broadcasts. It is fetched in onCreate, before onStart uses it to
     * register the four receivers and onStop to unregister them.
     */
    private LocalBroadcastManager broadcastManager;

    // Blinker for the current time while paused
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity on the main thread. The info fetch listeners and
     * showTrackInfo post their dialog changes through it so those changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Created in the instance initializer. startBlink and stopBlink work with its handler, task,
     * interval and running fields directly instead of through methods.
     */
    private BlinkTimer blinkTimer;

    // Music controls
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached. playTrack and onStop null trackTitleView, and onStop
     * nulls seekBar, so these are found again. refreshControls always refetches the seek bar.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reposts itself once a second only while the service reports playing, so the loop ends by
     * itself after a pause or stop. refreshControls starts it again.
     */
    private Runnable progressUpdater;

    private PlaybackMonitor playbackMonitor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while needRefresh keeps the refresh item in the menu. Its action view is expanded
     * while an expansion runs and collapsed when it ends.
     */
    private MenuItem refreshItem;
    /**
     * True when progress was requested before the options menu existed. onCreateOptionsMenu then
     * starts it. The value is saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the options menu keeps the refresh item. It follows playlistExpandable in
     * onCreate.
     */
    private boolean needRefresh;

    // Playlist state
    private boolean playlistExpandable;
    private boolean autoPlayRequested;
    private boolean retainingInstance;
    /**
     * The list shown on screen. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it, and
     * onServiceConnected may swap in the service's own instance when the two match, so both sides
     * then share one object.
     */
    private Playlist playlist;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 when none was given. Whichever
     * of onServiceConnected or bindPlaylistToList first runs with both playlist and service
     * available uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Last text put into the title view. It is saved so onCreate can show it at once. Several
     * checks compare it with the "no track" string to tell a real title from the empty state.
     */
    private String statusText;

    // Service connections, blinker and progress updater
    {
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder carries a reference to the service, and reading it through
                // ServiceBinder's serviceRef is how the running AudioService instance is reached.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                // Controls are refreshed first, so the seek bar, times and title reflect the
                // service before the playlists are reconciled below.
                refreshControls();

                // A service that is paused on this screen's list starts the blinking current time,
                // the same cue a Paused state broadcast gives.
                if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                // A non-empty service list that matches this one is adopted, so screen and service
                // share one Playlist object and its current index. A missing or empty service list
                // is replaced by this screen's list. A non-matching, non-empty service list is
                // left as it is.
                if (playlist != null && audioService != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() != 0) {
                        if (playlist.matches(activePlaylist)) {
                            playlist = activePlaylist;
                            audioService.nextIndex = 0;
                            audioService.setPlayRequested(false);
                            // The attached adapter, if there is one, is pointed at the shared
                            // instance so the list reads from the same object the service plays.
                            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                        audioService.setPlayRequested(false);
                    }
                    // A track requested by the launching intent takes precedence over the generic
                    // auto-play flag. Both are cleared after use, so a later reconnect doesn't
                    // start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators are redrawn last because getShuffleMode and getRepeatMode can
                // fall back to the service's modes, which are only reachable once audioService is
                // set.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only serviceBound is cleared. bindRequested stays set, so onStart won't bind
                // again until onStop has unbound and reset it.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The cache service is reached the same way as the audio service, through the
                // reference held in its ServiceBinder.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                final AudioCacheService service = cacheService;
                // The shared cache file is opened in the cache service. If a different cache file
                // is open, it is saved first, so its entries are written out before setCurrentFile
                // replaces it.
                if ("audio_cache.dat".length() > 0) {
                    // Cases traced: with no cache map, setCurrentFile gets the shared name and
                    // false. A map with no current name gives the shared name and true. A map on
                    // another file saves that file, then sets the shared name with false. A map
                    // already on the shared file changes nothing.
                    if (service.cacheMap != null) {
                        if (!"audio_cache.dat".equals(service.currentFileName)) {
                            if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                                service.setCurrentFile("audio_cache.dat", true);
                            } else {
                                // Save the cache that is open before switching files
                                service.saveCache(service.currentFileName);
                                service.setCurrentFile("audio_cache.dat", false);
                            }
                        }
                    } else {
                        service.setCurrentFile("audio_cache.dat", false);
                    }
                }
                final AudioCacheService mergeService = cacheService;
                // The screen's own cache file is merged only when the service hasn't recorded it
                // as not found and it isn't the file already open. AudioCacheLoader gets its name
                // with MERGE_AND_DELETE set to true.
                if ("Audio510338_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(mergeService, "Audio510338_cache.dat")
                        && !"Audio510338_cache.dat".equals(mergeService.currentFileName)) {
                    // Merge this activity's own cache file into the shared cache
                    final Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                    intent.putExtra("com.example.audioplayer.extra.FILENAME", "Audio510338_cache.dat");
                    intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                    mergeService.startService(intent);
                }
                // A sync runs on every connection because cache records can only be checked once
                // cacheService is set. CacheSyncTask skips all item checks while it is null.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // The binding is gone, so the flag and the playback monitor reference are cleared
                // together.
                cacheBound = false;
                playbackMonitor = null;
            }
        };
        // Each tick flips the current time view between visible and invisible, and blinkVisible
        // records which state the next tick applies. The view check makes ticks do nothing before
        // the controls exist.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        // -1 means the service has no position, which shows as 0:00. Any other
                        // value is used for both the bar and the formatted time.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }
                        // Rescheduling only while playing ends the loop on pause or stop.
                        // Otherwise the runnable would keep polling a silent service every second.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Overridden from AndromoActivity
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio510338_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only if parentChecker accepts this activity under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onStart, which follows onCreate, registers all receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio510338_activity_title);
        // The controls row starts as a ViewStub and is inflated here from music_controls. If
        // inflation gives no view, the stub is hidden so it takes no space.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID, so the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not cached yet and gets this activity as its click
        // listener. onClick then dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes don't alter the RecyclerView's own size, so it can skip relaying out itself
        // when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once. The -1 sentinel set in the field initializer means it isn't known yet.
        if (defaultTitleRes == -1) {
            defaultTitleRes = TitleResolver.getDefaultTitleRes(this);
        }
        boolean restoringTrackInfo;
        // When restoring, a saved pendingItem also counts as restoring track info, since the
        // progress dialog can come back and its onPrepareDialog starts that fetch again.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Each key here must be spelled exactly as in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service has connected and
            // refreshControls runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh state is restored from the bundle so onCreateOptionsMenu can rebuild the
            // refresh item and resume its progress.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play track was requested. A recreated screen doesn't play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so a fresh screen's auto-play comes from autoPlayTrack.
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made here, and its
        // broadcast will hand the list to PlaylistManagerReceiver. Only the refresh state is set
        // up in that case.
        if (!Audio510338_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable list is first loaded from the saved json file. If the manager answers
            // PLAYLIST_NOT_LOADED, the receiver falls back to expandPlaylist, which rebuilds it
            // from the array resources.
            if (playlistExpandable) {
                needRefresh = true;
                // One day is the maximum age of a stored playlist. A maximum age of 0 is passed
                // instead while the track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist directly from the track resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so both ways of building the list
                // give it the same identifier.
                expander.id = "Audio510338/playlist_951222_714959_510338";
                expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                final Resources resources = getResources();
                final String[] files = resources.getStringArray(R.array.Audio510338_track_files);
                final String[] titles = resources.getStringArray(R.array.Audio510338_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Audio510338_track_descriptions);
                final String[] types = resources.getStringArray(R.array.Audio510338_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                // The labelled block lets the loop leave early when the expander is cancelled,
                // skipping the timestamp and the DONE state. The normal path falls through and
                // marks the expander DONE.
                expanding: {
                    // The four arrays are parallel: entry n of each describes track n. If any
                    // array is null or the lengths differ, items stays null and no track is added.
                    // For example, 5 files with 4 titles gives an expander whose items are null.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        final int length = files.length;
                        for (int index = 0; index < length; index++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break expanding;
                            }
                            final String file = files[index];
                            // Enum valueOf throws IllegalArgumentException if a types entry isn't
                            // the exact name of an AudioItem.Source constant.
                            final AudioItem.Source source = AudioItem.Source.valueOf(types[index]);
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.source = source;
                            final AudioItem item = itemBuilder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }
                // Shuffle and repeat modes come from preferences, so a rebuilt list keeps the last
                // choice made on the controls or in the menu.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                // The list is attached to the RecyclerView at once, since this branch has no
                // manager broadcast to wait for.
                bindPlaylistToList();
            }
        } else {
            // A recreated screen keeps the saved needRefresh and playlistExpandable, and a fresh
            // one works them out again. If an expansion is running, its progress indicator is
            // resumed, or deferred until the menu exists.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio510338_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        // onToolbarSwatchReady may later recolor the controls with a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 is the track info dialog. It is created once around the inflated view, and
            // each showing is filled by onPrepareDialog from the trackInfo fields.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or cancel clears showingTrackInfo, so the dialog isn't
                            // brought back after recreation and onCreate loads the list with the
                            // normal one-day maximum age.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            // Dialog 3 is the indeterminate progress shown while track info is fetched. The fetch
            // itself starts in onPrepareDialog, not here.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears its state. removeDialog drops the
                        // managed instance, so the next showDialog(3) creates a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When showShareAction is set, share is pinned to the toolbar with its own icon. Otherwise
        // the item is removed from the inflated menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while the menu has the refresh entry, because
        // startRefreshProgress and stopRefreshProgress act on it. A progress request that came
        // before the menu existed is carried out here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout when the base class signals a
        // delayed load.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch stops its listener from later posting dialog changes. audioService
        // is cleared because the binding no longer applies once the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so bindPlaylistToList can scroll back to it
                // when the expanded list arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat entry acts only when a playlist exists. Without one it reports unhandled
            // and the base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Text is built from the service's current track when it has one, else from the
                // list's current item, else from the default title. Example: service title "Song"
                // and a named item with uri U give listening_to formatted with "Song", then a
                // space and U.
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getTitle();
                    // A title equal to the "no track" string isn't shared, so the status stays
                    // empty and the default title is used further down.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isNamed()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    status = describeTrack(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, TitleResolver.resolve(this, defaultTitleRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent uses the service's own stop action and is addressed to the
                    // service's runtime class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) return true;
        if (super.onOptionsItemSelected(item)) return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row, the player state and the current track are written on every
        // pause, so bindPlaylistToList can scroll back after the screen returns.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section is shown only for a non-empty value. Heading, divider line and
            // text are toggled together, so an empty field leaves no gap in the dialog.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistGap = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistGap != null) artistGap.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistGap != null) artistGap.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumGap = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumGap != null) albumGap.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumGap != null) albumGap.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearGap = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearGap != null) yearGap.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearGap != null) yearGap.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastGap = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastGap != null) shoutcastGap.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastGap != null) shoutcastGap.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionGap = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionGap != null) descriptionGap.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable that runs after layout,
                        // because scrollTo on a ScrollView that has no measured content has
                        // nothing to scroll.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionGap != null) descriptionGap.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams get Shoutcast metadata
            // unless their uri equals lastBadHtml. Other tracks go to AssetInfoTask when they are
            // assets, and to StreamInfoTask otherwise.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live uri that differs from lastBadHtml runs a MetadataFetchTask whose
                    // result goes to showTrackInfo. Otherwise the dialog shows the track with no
                    // metadata straight away.
                    if (differsFromLast(item.uri)) {
                        pendingItem = item;
                        final MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onComplete(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                        pendingTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.none());
                    return;
                }
                pendingItem = item;
                // The listener posts all dialog and field changes to the handler so they run on
                // the main thread. For these tracks the description section shows the item's type.
                final InfoTask.Listener infoListener = new InfoTask.Listener() {
                    @Override
                    public void onInfoLoaded(final String album, final String artist, final String year) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.type;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as a file descriptor from the path relative to the playlist
                // folder. If opening fails, the info dialog is still shown, filled from the item
                // alone.
                if (item.isAsset()) {
                    final AssetInfoTask infoTask = new AssetInfoTask(infoListener);
                    pendingTask = infoTask;
                    try {
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(item.assetPath(playlist.folder))});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what is known about the track without metadata
                                    removeDialog(3);
                                    fillTrackInfo(item, ShoutcastInfo.none());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that isn't an asset is passed to StreamInfoTask by its uri.
                final StreamInfoTask infoTask = new StreamInfoTask(infoListener);
                pendingTask = infoTask;
                infoTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there's nothing to fetch, so the empty progress dialog is
            // removed in a posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item for the stored shuffle mode is checked each time the menu opens. Any mode other
        // than SEQUENTIAL checks "on".
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = subMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // Repeat starts at the off item, and only ONE_TRACK and ALL_TRACKS select another
                // one.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the types requestSoundPermission passes. They map to
        // setSound types 1, 2 and 4, so code 3 (alarm) becomes type 4. The sound is set only when
        // the first result is granted.
        int type = -1;
        switch (requestCode) {
        case 1:
        case 2:
        case 3:
            switch (requestCode) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            case 3:
                type = 4;
                break;
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(permissionTrack, type);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the outcome, including codes handed to the base
        // class.
        this.permissionRequest = -1;
        this.permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react here. An EXPANDED status starts the expansion again, a SAVED
        // one reloads the file with the one-day maximum age, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio510338_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch item is stored. onCreate treats its presence as a track info
        // restore and skips the one-day maximum age.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Preserve the state needed to show the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing. Otherwise
        // "TrackInfoScrollY" isn't written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Status text
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service, starting it if it isn't running yet
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.musicapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind leaves it false and the next
        // onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start and stop pair registers it once.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.example.musicapp.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.example.musicapp.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.example.musicapp.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.example.musicapp.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.example.musicapp.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.musicapp.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Controls are refreshed with the current service reference. While audioService is null,
        // this shows the empty "no track" state.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        // expandPlaylist asks the manager to save after expanding.
        if (playlistExpandable && !Audio510338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads this activity's service fields, which are unbound just below, so it
        // is cancelled first.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding resets bindRequested, so that onStart binds again. A bind still under way is
        // unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and any refresh progress
        // is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls background unchanged. The text color is always passed
        // on, and -1 there makes applyThemeColors use the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one already on screen
            // instead of queueing another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps setSound types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. The value 3
     * is the alarm request code, not a sound type, so it throws here like any other unknown value.
     */
    private String getSoundLabel(int type) {
        int res;
        if (type != 4) {
            switch (type) {
                case 1:
                    res = R.string.ringtone;
                    break;
                case 2:
                    res = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            res = R.string.alarm_sound;
        }
        return getString(res);
    }

    /**
     * True only with a bound service whose playlist matches this screen's. Most controls act on
     * the service only then, and otherwise just move the local list.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Type: 1 ringtone, 2 notification sound, 4 alarm sound
    private void setSound(final int position, final int type) {
        // Checks run in this order: storage mounted, playlist present, item at a valid index, not
        // a live stream, and telephony for ringtones. The first failing check shows its message
        // and returns. Passing all of them sends the item, folder and type to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones (type 1) need a phone radio. Notification and alarm sounds go
                    // ahead without one.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.musicapp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void setTrackTitle(String string) {
        // Saved so it can be restored in onCreate()
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local current index is set first, even with no service bound, so the choice is
            // kept for later.
            playlist.setCurrentIndex(position);
        }
        final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The item is looked up through the adapter's playlist, so nothing plays before
        // bindPlaylistToList has attached an adapter.
        final AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(position) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.nextIndex = 0;
            audioService.setPlayRequested(false);
            // Playback starts through the service's play action with the track index as an extra,
            // after the whole list has been handed to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.musicapp.extra.TRACK_INDEX", position);
            startService(intent);
            // trackTitleView is cleared so that refreshControls, which checks it, replaces the
            // title with the service's own.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind. onServiceConnected then
            // refreshes the controls, so refreshControls is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    /**
     * Handles the clicks on the player's play, pause, stop, etc. buttons.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // Play hands the whole list to the service and starts at the list's current index, or
            // at 0 when there's no list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.nextIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.musicapp.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // Prev and next go to the service only when it plays this list. Otherwise only the
                // local index moves and the list is redrawn, without starting playback.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between the two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat: // cycles off - one track - all tracks - off
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Gives "audio_event" by lower-casing the type name "Audio" and adding "_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the track position as the item id and the action as the group
        // id, so pos is the track and the group id picks the action.
        final int pos = item.getItemId();
        if (pos != -1) {
            boolean baseCalled = false;
            switch(item.getGroupId()) {
            // Sound entries first make sure system settings may be written. Without that
            // permission, the settings screen is opened, and onActivityResult resumes with the
            // stored type and position.
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;
            case 2: // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    // Sharing a row uses describeTrack for that row's item, with the default title
                    // as fallback. Any failure shows a message and no chooser is started.
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.itemAt(pos);
                        if (selectedItem != null) {
                            String status = describeTrack(selectedItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, TitleResolver.resolve(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track info
                // Track info records the item and shows the progress dialog, and onPrepareDialog
                // for dialog 3 then starts the fetch.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.itemAt(pos);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: { // Play and cache
                // Play and cache applies only to streamable, non-live items. The service PLAY
                // intent is wrapped in a PendingIntent and given to the cache service as the
                // auto-play action. A bound cache service gets it by a direct call, an unbound one
                // inside a DOWNLOAD intent.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.itemAt(pos);
                    if (selectedItem != null && selectedItem.isStreamable() && !selectedItem.source.isLive()) {
                        final int requestCode = NotificationIds.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = selectedItem.title;
                        final Intent serviceIntent = new Intent("com.example.musicapp.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.example.musicapp.extra.TRACK_INDEX", pos);
                        serviceIntent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.example.musicapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The playlist id, the manager's action prefix and a PendingIntent for
                        // loading the saved json file all travel as extras of the PLAY intent.
                        serviceIntent.putExtra("com.example.musicapp.extra.PLAYLIST_MANAGER_PREFIX", Audio510338_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.example.musicapp.extra.TITLE", title);
                        }
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(). PendingIntent matching ignores extras, and flags
                        // without FLAG_UPDATE_CURRENT return any existing match unchanged, so a
                        // shared code could deliver an earlier track index or playlist.
                        final Intent loadIntent = Audio510338_PlaylistManager.createLoadIntent(this, "Audio510338_playlist.json");
                        serviceIntent.putExtra("com.example.musicapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // Started by the cache service once enough of the track is available
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                final Intent intent = new Intent(ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Cache
                // Cache only downloads: AUTOPLAY is false and no play intent is attached. It
                // applies to the same streamable, non-live items as play and cache.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.itemAt(pos);
                    if (selectedItem != null && selectedItem.isStreamable() && !selectedItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadDefault(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent(ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel caching
                // Cancelling needs a bound cache service, and only a QUEUED or DOWNLOADING item is
                // cancelled. The cancel intent goes to FileDownloader with the uri, the current
                // time and the open cache file name.
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedItem = playlist.itemAt(pos);
                    if (selectedItem != null) {
                        final AudioCacheService service = cacheService;
                        final String uri = selectedItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                final Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 15: // Play from beginning
            case 14: // Play
                // Both play and play from beginning go through playTrack with the row's position.
                playTrack(pos);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the service plays this list and the position is
                // playable. Otherwise the entry is consumed without effect.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(pos)) {
                        audioService.nextIndex = 0;
                        audioService.setPlayRequested(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(pos)) {
                        audioService.nextIndex = 0;
                        audioService.setPlayRequested(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18: // Reset progress
                // When the service plays this list, it is also seeked to 0. The track's stored
                // progress is zeroed whenever the cache service is bound, and the list is redrawn
                // only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(pos)) {
                        audioService.nextIndex = 0;
                        audioService.setPlayRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.uriAt(pos), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.uriAt(pos), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                // Delete removes the item's cache entry, directly when the cache service is bound
                // and through an ACTION_DELETE intent otherwise.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.itemAt(pos);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheItem(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent(ACTION_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioplayer.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                baseCalled = true;
                break;
            }
            // Groups not handled above fall to the base class, and handled groups consume the
            // item.
            if (baseCalled) return super.onContextItemSelected(item);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Only a valid position gets a menu. Each entry's group id is the action code and its item
        // id the position, which onContextItemSelected reads back. Track info is offered only for
        // a real item, and ringtone only on a device with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem selectedItem = playlist.itemAt(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private void savePlaylist() {
        // The list travels through Audio510338_PlaylistManager.setCurrentPlaylist, not through the
        // intent. The intent carries only the SAVE action and the file name.
        final Intent intent = new Intent("com.example.music.player.Audio510338.PlaylistManager.action.SAVE", null, Audio510338.this, Audio510338_PlaylistManager.class);
        intent.putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", "Audio510338_playlist.json");
        Audio510338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds. The answer arrives at PlaylistManagerReceiver as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.example.music.player.Audio510338.PlaylistManager.action.LOAD", null, Audio510338.this, Audio510338_PlaylistManager.class);
        intent.putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", "Audio510338_playlist.json");
        intent.putExtra("com.example.music.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.example.music.player.Audio510338.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510338_PlaylistManager.class);
        // An expander with only the id and modes is set as the manager's current list, and the
        // four array resource ids go in the intent, so the manager builds the items and saves
        // afterwards. Progress stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio510338/playlist_951222_714959_510338";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio510338_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.music.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510338_track_files);
        intent.putExtra("com.example.music.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510338_track_titles);
        intent.putExtra("com.example.music.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510338_track_descriptions);
        intent.putExtra("com.example.music.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510338_track_types);
        intent.putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", "Audio510338_playlist.json");
        intent.putExtra("com.example.music.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file, kept apart from the
        // activity's own getPreferences file that holds the scroll index.
        return getSharedPreferences("com.example.musicapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences win, and with no stored value the default name "OFF" is parsed. The playlist and
     * service fallbacks are reached only when prefs is null. valueOf throws if the stored string
     * isn't a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when there is none. commit writes
            // synchronously, so the values are stored before onPause returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.lastState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // A text color of -1 means the color is taken from the toolbar theme
    private void applyThemeColors(int textColor) {
        // With -1, activeColor is read from the toolbar theme. A theme attribute that resolves to
        // 0 means none is set, and the previous color stays.
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.readColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }

        // inactiveColor starts equal to activeColor and is blended with the toolbar theme when one
        // exists. Shuffle and repeat use it, and the other controls use activeColor.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, toolbarTheme), activeColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeColor);
        final TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) time.setTextColor(activeColor);
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView duration = (TextView)findViewById(R.id.time_total);
        if (duration != null) duration.setTextColor(activeColor);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The flag is ANDed with isPlayingCurrent, so a service playing a different list shows
        // play, not pause. The two buttons are always given opposite visibility.
        isPlaying = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshControls() {
        // The seek bar is looked up every time, and without it nothing is updated at all, not even
        // the title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When bound to this list, the bar gets the track duration as its maximum and the
            // current position, and the one-second updater starts if playing. A duration or
            // position of -1 shows as 0:00.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is stored,
                    // or the text is "no track". This keeps a newer now-playing text from being
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this list, while the time text
                // follows the drag in any case. Calls to setProgress from code have touch false
                // and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int value, boolean touch) {
                        if (touch && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTime(TimeFormatter.format(value));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar){}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar){}
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String status) {
        // Update the local playlist and the service's playlist, then the indicator
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Make sure that the local and service playlists are shuffled the same
                boolean synced = false;
                // The local shuffle order is copied only if the service list is empty or has as
                // many items as the order has entries. For example, 10 entries against 10 items
                // are copied, while 10 against 12 make the service shuffle on its own.
                if (playlist != null) {
                    final Playlist localList = playlist;
                    if (localList != null && localList.shuffleOrder != null
                            && (serviceList.items == null || serviceList.items.size() == 0
                            || localList.shuffleOrder.size() == serviceList.items.size())) {
                        serviceList.shuffleOrder = new ArrayList<>(localList.shuffleOrder);
                        synced = true;
                    }
                }
                if (!synced) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save the new state to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty status. The menu entries pass null, so they change
        // the mode silently.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String status) {
        // Service, local list, indicator and preferences are all updated, so every place that
        // reads the repeat mode agrees.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the new state to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SHUFFLE keeps the current image and tints it with activeColor. SEQUENTIAL resets the
            // image and tints it with inactiveColor.
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // ONE_TRACK uses its own repeat-one image. OFF and ALL_TRACKS share the plain image
            // and differ only in the final tint, inactive or active.
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Request type: 1 ringtone, 2 notification sound, 3 alarm sound
    private void requestSoundPermission(final int type, final int position) {
        // The type and position are stored first because the result arrives later, in
        // onRequestPermissionsResult, which needs the position.
        permissionRequest = type;
        permissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains it
            // first. OK asks for the permission with the stored type as request code, while cancel
            // or back clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio510338.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequest = -1;
                            permissionTrack = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Storage permission already granted: the request type is mapped to a setSound type at
        // once, 3 becoming 4 for alarms.
        switch (type) {
        case 1:
            setSound(position, 1);
            break;
        case 2:
            setSound(position, 2);
            break;
        case 3:
            setSound(position, 4);
            break;
        default:
            break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only a PHONE_TYPE_NONE report means the
        // device has no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(final int type, final int position) {
        permissionRequest = type;
        permissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // OK opens the system write settings screen for this package with request code
                    // 50, which onActivityResult looks for.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 50);
                    return;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequest = -1;
                    permissionTrack = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API level 23 (M) this runtime check doesn't exist, so writing settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The permission is checked again instead of reading resultCode. If it's now granted
            // and a request is still pending, the storage permission step runs next.
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1) {
                    requestSoundPermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startRefreshProgress() {
        boolean pending;
        // With the menu item available, the action view expands now. Otherwise refreshInProgress
        // records the request and onCreateOptionsMenu carries it out.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Started once the options menu has been created
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    private void bindPlaylistToList() {
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as click and context menu
        // listener, and later calls swap the playlist in. The saved scroll index is restored
        // afterwards.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // The auto play track is used once only
            if (autoPlayTrack >= 0) {
                final boolean matches = playlist.matches(audioService.getPlaylist());
                // Playback starts when the service is active, or paused on a different list. A
                // service paused on this same list isn't restarted, and autoPlayTrack is cleared
                // either way.
                if (audioService.isActive() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                final Playlist current = playlist;
                // same stays true when the local list is the service's own instance, or equal to
                // it in every listed field. Only otherwise is the current index worked out again.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service list that doesn't match the new one makes this return early, and
                    // the new list isn't handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing. Otherwise that item is searched in the new list, first by equals,
                    // then by uri ignoring case. Example: a playing uri "A.mp3" with "a.mp3" at 3
                    // gives index 3.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that wasn't found (-1) or is out of range leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed to the
                // service.
                newPlaylist.lastState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.nextIndex = 0;
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, and callers tell them apart by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String describeTrack(final AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts, then adds the uri for
        // named items. Example: title "T", no album, artist "A", year "Y" gives "T (A, Y)". With
        // no title the uri alone is used, and the result is always wrapped in listening_to.
        String status = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                status = title;
                if (hasAlbum || hasArtist || hasYear) {
                    status += " (";
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            status += artist;
                            if (hasYear) {
                                status += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                status += year;
                            }
                        }
                    }
                    status += ")";
                }
                if (item.isNamed()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    status = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    private boolean differsFromLast(final String htmlString) {
        // A null uri never differs, so a live item without a uri skips the metadata fetch.
        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(final String fileName) {
        // Needs a bound cache service and a non-empty name, then checks that the file exists in
        // the cache map's directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(AudioCacheMap.getDirectory(), fileName).exists();
    }

    private void startBlink() {
        if (blinkTimer != null) {
            final BlinkTimer timer = blinkTimer;
            // running guards against posting the blink task twice. The first post is delayed by
            // one interval.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlink() {
        // Removes pending ticks and forces the time visible, so stopping never leaves it hidden.
        // Does nothing before the current time view is known.
        if (blinkTimer != null && currentTimeView != null) {
            final BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcast;
        // With real Shoutcast info, the description goes after the title and a blank line, and
        // five status lines fill the Shoutcast section, where a non-zero onlineStatus reads as
        // online. Otherwise only the title is set. Artist, album and year are emptied in both
        // cases.
        if (info != null && info != ShoutcastInfo.none()) {
            final String br = System.getProperty("line.separator");
            trackInfoTitle = (info.getDescription().length() > 0) ? item.title + br + br + info.getDescription() : item.title;
            shoutcast = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + br
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + br
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + br
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.type;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The pending fetch is cleared at once, and the dialog swap is posted to the handler: the
        // progress dialog goes, and the info dialog opens at scroll offset 0.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLast(item.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (!"com.example.musicapp.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.example.musicapp.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            // LOADED: the manager's current list replaces the local one, takes the stored modes,
            // is synced with the service and shown, then saved again under the current modes.
            if ("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean updateService = true;
                // updateService is decided before the local list is replaced. The service gets the
                // new list only if it had none or its list matched the old local one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio510338_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    bindPlaylistToList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                    }
                    refreshControls();
                    // A service paused on this list starts the blinking time, the same cue a
                    // Paused broadcast gives.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A list that couldn't be loaded from the file is rebuilt from the array
                // resources.
                expandPlaylist();
                return;
            }
            if ("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // EXPANDED is handled like LOADED without the save and control refresh, since the
                // expand request already asked the manager to save. It also ends the refresh
                // progress.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio510338_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    bindPlaylistToList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.example.music.player.Audio510338.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only ERROR_EXPANDING acts, by stopping the refresh progress. valueOf throws if
                // the status isn't a PlaylistStatus constant name.
                final String intentStatus = intent.getStringExtra("com.example.music.player.PlaylistManager.extra.STATUS");
                if (intentStatus != null) {
                    switch (PlaylistStatus.valueOf(intentStatus)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache file has been read: the list's cache states are checked against it
            startCacheSync();
        }
    }

    private void startCacheSync() {
        // A running sync is cancelled first, so only the newest task's onPostExecute redraws the
        // list.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            // Broadcasts about another list are ignored entirely, including position updates and
            // errors.
            if (!isPlayingCurrent()) return;
            if ("com.example.musicapp.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The STATE extra must be a PlaybackState constant name, or valueOf throws.
                final String state = intent.getStringExtra("com.example.musicapp.extra.STATE");
                intent.getIntExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows pause and a zero position right away, before the service reports
                // Playing.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // Stopped empties the title unless it already shows "no track".
                case Stopped:
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // Playing calls refreshControls, which also restarts the one-second progress
                    // updater.
                    refreshControls();
                    updatePlayButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                // Redraw the list after a state change
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.musicapp.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    final int newValue = intent.getIntExtra("com.example.musicapp.extra.SEEK_POSITION", 0);
                    // The service's seek position replaces the bar's progress and the time text
                    // directly.
                    seekBar.setProgress(newValue);
                    setCurrentTime(TimeFormatter.format(newValue));
                }
                return;
            }
            if ("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.example.musicapp.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Ignore text updates while playback is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    // An empty or missing text shows the "no track" string.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.example.musicapp.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.example.musicapp.broadcast.ERROR".equals(intentAction)) {
                // An ERROR broadcast's message replaces the title when it carries one.
                final String messageText = intent.getStringExtra("com.example.musicapp.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute. doInBackground reads this activity's fields from
         * the worker thread.
         */
        Audio510338 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            final Playlist currentPlaylist = activity.playlist;
            boolean syncNeeded = false;
            // Without a playlist or a bound cache service, no item is checked and the result is
            // false.
            if (currentPlaylist != null && activity.cacheService != null) {
                final String externalStatus = Environment.getExternalStorageState();
                // Read-only storage still counts as available, because checking a cached file only
                // needs to read it.
                final boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStatus) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStatus);
                final boolean onWifi = NetworkUtils.isOnWifi();
                if (activity.audioService != null) {
                    // isActive means the service plays this list. isCurrent then marks the item
                    // whose key matches the service's current item, ignoring case.
                    final boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem active;
                    if (isActive) {
                        active = activity.audioService.getCurrentItem();
                    } else {
                        active = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem nextItem = activity.playlist.itemAt(i);
                        if (nextItem != null) {
                            final String uri = nextItem.uri;
                            final boolean isCurrent = active != null && nextItem.uri != null && active.uri != null
                                    && AudioItem.keyOf(nextItem.uri).equalsIgnoreCase(AudioItem.keyOf(active.uri));
                            if (activity.cacheService.isItemCached(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned item whose file is gone has its flag cleared. An
                                // unpinned DOWNLOADED item has the flag set when its file exists,
                                // and otherwise goes back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // The cached file is gone
                                        activity.cacheService.setItemFlag(uri, false);
                                        syncNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    syncNeeded = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // On Wi-Fi, queued streamable non-live items are downloaded now. A
                                // PLAYING or STREAMING status left on an item the service isn't
                                // playing becomes STOPPED.
                                if (onWifi && status == CacheItem.CacheStatus.QUEUED) {
                                    if (nextItem.isStreamable() && !nextItem.source.isLive()) {
                                        activity.cacheService.downloadDefault(nextItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    syncNeeded = true;
                                }
                            }
                            // The playing item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // unchanged.
                            if (isActive && isCurrent) {
                                final CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                syncNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and no play state is
                    // touched.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem nextItem = activity.playlist.itemAt(i);
                        if (nextItem != null) {
                            final String uri = nextItem.uri;
                            if (activity.cacheService.isItemCached(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                syncNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result tells onPostExecute whether any record changed.
            return new Boolean(syncNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean needsUpdate = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
