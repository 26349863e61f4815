/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to an app-private file. The static current
 * playlist is the state the jobs share, so EXPAND and SAVE act on whatever the last successful
 * LOAD or EXPAND stored there. Each status change goes both to a field and to shared preferences,
 * so the static query helpers can read it without a service instance. Results go out as local
 * broadcasts, while CANCEL is caught in onStartCommand on the main thread so it can interrupt a
 * job already running.
 */
package com.tordenia.music.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.tordenia.music.wahyudev.Playlist.PlaylistExpander;
import com.tordenia.music.wahyudev.Playlist.PlaylistExpander.ExpandState;
import com.tordenia.music.wahyudev.Playlist.PlaylistLoader;
import com.tordenia.music.wahyudev.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510338_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance between requests; it is written after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name so receivers learn the cause of a failure.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced at the start of each load or save, so a cancel from the main thread always marks
	 * the most recent loader.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio510338_PlaylistManager() {
		super("Audio510338_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.example.music.player.Audio510338.PlaylistManager.action.LOAD", null,
				context, Audio510338_PlaylistManager.class);
		loadIntent.putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
		// without this extra gets a default of one day.
		loadIntent.putExtra("com.example.music.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null on cancel, loader error, stale data, a missing file or an IO failure. The
	 * status explains which case applies, except on cancel, where it is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled()
						|| loader.state == LoadState.ERROR) {
					if (loader.state == LoadState.ERROR) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} else {
					// Example: start 10,000 and saved timestamp 4,000 give an age of 6,000, which
					// is stale for a max age of 5,000; a negative age, meaning a timestamp in the
					// future, is also stale.
					long age = startTime - loader.timestamp;
					if (maxAge > 0 && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				// Status is set to FRESH before AudioService is told, so a status query made
				// during that call already sees the finished load.
				playlist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService
						.playlistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(
			ContextWrapper context) {
		PlaylistStatus rVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences("com.example.music.player.Audio510338.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum.valueOf throws if the stored string is not a constant name; setStatus only ever
			// stores name() values.
			rVal = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return rVal;
	}

	public static String getActionPrefix() {
		return "com.example.music.player.Audio510338.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, such as a SAVE sent before any load, and a null or empty filename both
		// end as ERROR_SAVING with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new PlaylistLoader(playlist);

		if (loader != null) {

			try {

				loader.state = LoadState.RUNNING;

				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.write(dos);
					loader.state = LoadState.DONE;
				} catch (IOException e) {
					loader.state = LoadState.ERROR;
					// Rethrown so the outer catch skips the SAVED status and falls through to the
					// error path below.
					throw e;
				} finally {
					if (dos != null) {
						// Flush runs first and close runs in a nested finally, so the stream is
						// closed even when the flush throws.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}

				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				// Returning here keeps a successful save from reaching the ERROR_SAVING lines.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.example.music.player.Audio510338.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call right after this returns the
				// new value.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind apart only by this status extra.
		i.putExtra("com.example.music.player.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.example.music.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Set by onStartCommand when CANCEL arrives; LOAD and EXPAND check it only at set points
	 * rather than continuously.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so a half-written file is not flagged;
		// pending or running loads and expansions are.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.state == LoadState.PENDING || loader.state == LoadState.RUNNING)) {
				loader.state = LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.state == ExpandState.PENDING || expander.state == ExpandState.RUNNING)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			Intent i;
			String action = workIntent.getAction();

			if ("com.example.music.player.Audio510338.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String filename = workIntent
						.getStringExtra("com.example.music.player.PlaylistManager.extra.FILENAME");
				// One day is used when the intent carries no max age.
				long maxAge = workIntent.getLongExtra(
						"com.example.music.player.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because cancellation arrives on the main thread while
					// loadPlaylist runs.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// A null result without cancellation means NOT_FOUND, STALE or ERROR_LOADING,
					// and the status extra says which.
					if (playlist == null) {
						i = new Intent();
						i.setAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.example.music.player.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} else {
						i = new Intent();
						i.setAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						i.putExtra("com.example.music.player.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.example.music.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}

			} else if ("com.example.music.player.Audio510338.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs an earlier LOAD or setCurrentPlaylist, or it fails at once with
				// ERROR_EXPANDING.
				Playlist inPlaylist = getCurrentPlaylist();
				Playlist outPlaylist = null;
				String inPlaylistId = null;

				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					inPlaylistId = inPlaylist.id;

					// Each resource id defaults to 0 when the extra is absent.
					int resIdFileList = workIntent
							.getIntExtra("com.example.music.player.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitleList = workIntent
							.getIntExtra("com.example.music.player.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdDescList = workIntent
							.getIntExtra("com.example.music.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resIdTypeList = workIntent
							.getIntExtra("com.example.music.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = workIntent
							.getStringExtra("com.example.music.player.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so a save may still be attempted and end
					// as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& workIntent
							.getBooleanExtra(
									"com.example.music.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					} else {
						if (inPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(
										inPlaylist.id, inPlaylist.title);
								if (expander != null) {
									String[] files = res
											.getStringArray(resIdFileList);
									String[] titles = res
											.getStringArray(resIdTitleList);
									String[] descs = res
											.getStringArray(resIdDescList);
									String[] types = res
											.getStringArray(resIdTypeList);
									// Playlist-wide metadata is copied from the input so the
									// expanded playlist keeps the same base URL, artist, genre and
									// artwork.
									expander.baseUrl = inPlaylist.baseUrl;
									expander.artist = inPlaylist.artist;
									expander.genre = inPlaylist.genre;
									expander.artworkUrl = inPlaylist.artworkUrl;
									outPlaylist = expander.expand(
											files, titles, descs, types)
											.build();

								}
							}

						}
					}

					// Checked again after expand, because a cancel may arrive while it runs.
					if ((expander != null && expander
							.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
						return;
					}

					if (outPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the input playlist, while the current playlist
						// becomes the output just after.
						AudioService.playlistExpanded(inPlaylist);
						if (outPlaylist != null) {
							i = new Intent();
							i.setAction("com.example.music.player.Audio510338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(outPlaylist);
							i.putExtra("com.example.music.player.PlaylistManager.extra.PLAYLIST_ID",
									outPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs on this same worker thread, after the EXPANDED broadcast.
						if (saveAfterExpanding) {
							savePlaylist(outPlaylist, filename);
						}
					}
				}
			} else if ("com.example.music.player.Audio510338.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is also set inside savePlaylist; this early set covers the time before
				// that call.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						workIntent
								.getStringExtra("com.example.music.player.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.music.player.Audio510338.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
	 * while an earlier job is still running; it is still passed to super, which queues it and
	 * later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.music.player.Audio510338.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any pending or running
				// work again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
