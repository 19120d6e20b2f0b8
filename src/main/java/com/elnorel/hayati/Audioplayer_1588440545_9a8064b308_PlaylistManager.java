package com.elnorel.hayati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, expands and saves playlists in the background.
 * 
 * In addition to the usual service lifecycle and methods to start and stop, the
 * service features the following:
 * 
 * a Playlist can be loaded or saved, using ACTION_LOAD or ACTION_SAVE.
 * Broadcasts are sent when the playlists have been loaded or saved.
 * 
 * Expansion of a playlist can be started by ACTION_EXPAND.
 * 
 * Expansion of a playlist as well as loading it from storage can also be
 * cancelled by ACTION_CANCEL. The state of the playlist manager is also
 * written to shared preferences, so that other classes can read it.
 * 
 */
public class Audioplayer_1588440545_9a8064b308_PlaylistManager extends
		IntentService {
	/**
	 * Written by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent
	 * on the worker thread, hence volatile. Nothing here resets it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	// a cached, shared object for the current play list
	private static Playlist sharedPlaylist;
	// local broadcast manager to allow for process-local comms between the
	// service and other parts of the app
	private LocalBroadcastManager broadcastManager;
	// expander, used during/after the process of expansion
	private volatile Playlist.PlaylistExpander expander;
	// loader, used during/after the process of loading or saving
	private volatile Playlist.PlaylistLoader loader;
	// status of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService needs a name for its worker thread. Intents are handled there one at a time,
	 * in arrival order.
	 */
	public Audioplayer_1588440545_9a8064b308_PlaylistManager() {
		super("Audioplayer_1588440545_9a8064b308_PlaylistManager");
	}

	/**
	 * Max age 0 makes the load accept the file however old it is. An intent without this extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent i = new Intent(
				"com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1588440545_9a8064b308_PlaylistManager.class);
		i.putExtra(
				"com.elnorel.hayati.PlaylistManager.extra.FILENAME",
				playlistFile);
		i.putExtra(
				"com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
		return i;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old, and status
	 * tells which. On cancel or loader failure no status is set here, so it stays LOADING for the
	 * caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		// read the playlist file from disk
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not count against the
				// file's age.
				long current_time = System.currentTimeMillis();
				loader.open(this, filename);
				// continue unless cancelled or failed
				if (!loader.isCancelled() && !loader.isFailed()) {
					// accept the playlist unless it is too old
					if ((max_age_millisecs <= 0)
							|| (((current_time - loader.timestamp) <= max_age_millisecs) && ((current_time - loader.timestamp) >= 0))) {
						// build the playlist
						playlist = loader.getPlaylist(this);
						// update status
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A file is accepted only if its timestamp is at most max_age_millisecs in
						// the past and not in the future. With a max age of 86400000, a file
						// 90000000 ms old is STALE, and so is one stamped ahead of the clock.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND apart from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the preferences file name and the start of the action names used here.
	 */
	public static String getPrefix() {
		return "com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audioplayer_1588440545_9a8064b308_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING. The
	 * error broadcast then carries the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps a successful save from falling through to the error
					// report.
					return; // playlist has been saved
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// report an error if playlist could not be saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every change is written through with commit(), which blocks until stored, so readStatus in
	 * other components sees it at once.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		// keep the status in memory and in shared preferences
		status = newstatus;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String file) {
		// prepare a broadcast intent as a response to having saved the modified
		// playlist
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.elnorel.hayati.PlaylistManager.extra.FILENAME", file);
		// broadcast the playlist has been saved
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Must use the same preferences file and key as readStatus.
	 */
	private void putStatus(String id, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(id, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus has to be called before this.
	 */
	private void broadcastError(String file, String playlist_id) {
		// prepare a broadcast intent as a response to an error
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.elnorel.hayati.PlaylistManager.extra.STATUS",
				status.name());
		if (file != null) {
			broadcastIntent
					.putExtra(
							"com.elnorel.hayati.PlaylistManager.extra.FILENAME",
							file);
		}

		if (playlist_id != null) {
			broadcastIntent
					.putExtra(
							"com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID",
							playlist_id);
		}
		// broadcast the error
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both isLoading and isSaving count EXPANDING as busy.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// retrieve local broadcast manager
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone, so a running write is not cancelled by shutdown.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is set before the filename is checked, so even a request that fails at
				// once moves the status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long max_age_milliseconds = intent.getLongExtra(
						"com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename,
							max_age_milliseconds);
					// A CANCEL that arrives during the read ends as CANCELLED_LOADING, replacing
					// STALE, NOT_FOUND or a loaded result.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// sharedPlaylist is set before the broadcast, so receivers calling
					// getSharedPlaylist see the new playlist.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// prepare a broadcast intent as a response to
							// having
							// loaded a playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// store playlist in static object
							sharedPlaylist = loadedPlaylist;
							// store playlist filename
							broadcastIntent
									.putExtra(
											"com.elnorel.hayati.PlaylistManager.extra.FILENAME",
											filename);
							// store playlist id
							broadcastIntent
									.putExtra(
											"com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID",
											loadedPlaylist.id);
							// broadcast the scheduled loading has been
							// successful
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// prepare a broadcast intent as a response to having
						// failed to load a scheduled playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// store load status
						broadcastIntent
								.putExtra(
										"com.elnorel.hayati.PlaylistManager.extra.STATUS",
										status.name());
						// store failed filename
						broadcastIntent
								.putExtra(
										"com.elnorel.hayati.PlaylistManager.extra.FILENAME",
										filename);
						// broadcast the scheduled loading has failed
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Expands the playlist left by an earlier LOAD. Without one it ends as
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				// expand the shared playlist
				Playlist shared_playlist = sharedPlaylist;
				// shared_playlist == null means there is no playlist to expand
				if (shared_playlist != null) {
					final String playlist_id = shared_playlist.id;
					// A missing resource id extra defaults to 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int files_resid = intent
							.getIntExtra(
									"com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titles_resid = intent
							.getIntExtra(
									"com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int desc_resid = intent
							.getIntExtra(
									"com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int types_resid = intent
							.getIntExtra(
									"com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					Playlist expanded_playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shared_playlist.id);
						return;
					} else if (shared_playlist != null) {
						// load wanted resources
						Resources res = getResources();
						if (res != null) {
							// initialize playlist expander
							expander = new Playlist.PlaylistExpander(
									shared_playlist.id,
									shared_playlist.title);
							if (expander != null) {
								String[] tracks = res
										.getStringArray(files_resid);
								String[] titles = res
										.getStringArray(titles_resid);
								String[] descriptions = res
										.getStringArray(desc_resid);
								String[] types = res
										.getStringArray(types_resid);

								// Metadata is copied before build, so the expanded playlist keeps
								// description, album, author and artwork.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = shared_playlist.description;
								playlistExpander.album = shared_playlist.album;
								playlistExpander.author = shared_playlist.author;
								playlistExpander.artwork = shared_playlist.artwork;
								expanded_playlist = playlistExpander
										.addTracks(tracks, titles,
												descriptions, types).build();
							}
						}
					}
					// check if expansion has been cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					// if successfully expanded,
					if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded_playlist);
						// prepare a broadcast intent as a response to having
						// expanded a playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// assign shared playlist static object
						sharedPlaylist = expanded_playlist;
						// id of expanded playlist
						broadcastIntent
								.putExtra(
										"com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID",
										expanded_playlist.id);
						// broadcast the scheduled expansion has been successful
						broadcastManager.sendBroadcast(broadcastIntent);

						// save expanded_playlist to disk?
						if (save_after_expanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expanded_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever sharedPlaylist holds now. If it is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String filename = intent
						.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * CANCEL is caught here on the main thread, because queued intents wait while the worker is
	 * busy. It still goes to super and is queued, reaching the empty branch in onHandleIntent.
	 * stopSelf() ends the service even with intents still queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.elnorel.hayati.Audioplayer_1588440545_9a8064b308.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
