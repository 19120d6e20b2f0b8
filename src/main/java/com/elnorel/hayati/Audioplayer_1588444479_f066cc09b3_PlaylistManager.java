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
 * IntentService that loads, expands and saves playlists in the background,
 * records its status in shared preferences and reports the results through
 * local broadcasts.
 */
public class Audioplayer_1588444479_f066cc09b3_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.elnorel.hayati.Audioplayer_1588444479_f066cc09b3.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elnorel.hayati.Audioplayer_1588444479_f066cc09b3.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elnorel.hayati.Audioplayer_1588444479_f066cc09b3.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elnorel.hayati.Audioplayer_1588444479_f066cc09b3.PlaylistManager.action.CANCEL";

	// Shared preferences filename
	private static final String PREFS_FILENAME = "com.elnorel.hayati.Audioplayer_1588444479_f066cc09b3.PlaylistManager";
	
	// Action prefix for broadcast messages
	private static String action_prefix = "com.elnorel.hayati.Audioplayer_1588444479_f066cc09b3.PlaylistManager.";


	private static final String BROADCAST_ACTION_PREFIX = action_prefix + "broadcast.";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	// Extras for intents
	private static final String EXTRA_STATUS = "com.elnorel.hayati.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.elnorel.hayati.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_STATUS = "STATUS";

	// Local broadcast manager
	private LocalBroadcastManager mBroadcaster;

	/**
	 * This is static, so it is shared by every instance of the service and by callers of
	 * get/setCurrentPlaylist. It outlives a single service instance within the process.
	 */
	private static Playlist currentPlaylist;

	// Loader, expander, and status
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1588444479_f066cc09b3_PlaylistManager() {
		super("Audioplayer_1588444479_f066cc09b3_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Builds and returns an intent to load the playlist with the given filename
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(context, Audioplayer_1588444479_f066cc09b3_PlaylistManager.class);
		load.setAction(ACTION_LOAD);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so loads started from this
		// intent never end as STALE. The one-day default applies only when this extra is missing.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Reads the playlist status from preferences
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Return the status from preferences if possible
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
				MODE_PRIVATE);
		// Only saveStatus writes this key, and it always writes an enum name. valueOf throws
		// IllegalArgumentException for any string that is not a PlaylistStatus name.
		if (prefs != null && prefs.contains(PREFS_STATUS))
			return PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

		// No status has been stored yet
		return PlaylistStatus.UNKNOWN;

	}

	// Indicates whether a playlist is being expanded
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	// Indicates whether a playlist is being loaded or expanded
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand can end in a save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	// Indicates whether a playlist is being saved or expanded
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	// Loads a playlist from a file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		// Check playlist status and load
		try {

			// The time is taken before reading, so time spent in open does not add to the
			// playlist's age.
			long now = System.currentTimeMillis();

			loader.open(this, filename);
			// On cancel or failure, the status is left as the caller set it (LOADING). onHandleIntent
			// then picks CANCELLED_LOADING or the not-loaded broadcast.
			if (loader.isCancelled() || loader.isFailed()) {

				// Stop here if loading was cancelled or failed
				return playlist;

			} else {

				// Check playlist age if necessary, and ignore playlists if too
				// old
				long age = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with the
				// one-day default of 86400000 ms, a file stamped 25 hours ago has age 90000000,
				// which is larger, so it is rejected as STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// Build the playlist from file data
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears about the playlist before currentPlaylist is replaced and
				// before any broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);

			}

		} catch (FileNotFoundException e) {
			// Could not find playlist file
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Could not load or parse playlist file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;

	}

	// Gets the action prefix
	public static String getActionPrefix() {
		return action_prefix;
	}

	// Saves a playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename, or no playlist, goes straight to ERROR_SAVING without passing
		// through SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Create a loader that will save the playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		// Save the playlist to the file
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// Could not write the playlist file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
	
	// Broadcasts that a playlist was saved
	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		mBroadcaster.sendBroadcast(intent);

	}

	// Saves the given status to the given key in shared preferences
	private void saveStatus(String key, PlaylistStatus status) {

		final SharedPreferences prefs = getSharedPreferences(
				PREFS_FILENAME, MODE_PRIVATE);
		if (prefs == null)
			return;

		final SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so getStatus sees the new value as soon as setStatus
			// returns.
			editor.commit();
		}

	}

	// Sets the playlist status to the given status
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status when it builds its
		// extra.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	// Broadcasts the current status along with a filename and playlist id
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers must call setStatus before this, because the broadcast carries whatever status
		// is current.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		mBroadcaster.sendBroadcast(intent);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		mBroadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// Cancel the playlist loader and expander if necessary
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// LOADING is recorded before the filename is checked, so a bad filename goes LOADING,
			// then ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			// Get the filename from the intent
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);

			// Get the max playlist age, or default to one day
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

			// Handle the load intent
			if (filename == null || "".equals(filename)) {

				// Bad filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else {

				// This is null for NOT_FOUND, STALE, ERROR_LOADING or a failed load. The
				// not-loaded broadcast carries the status so receivers can tell these apart.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Do not continue loading the playlist if it was cancelled
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

					// Cancelled loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else {

					// Broadcast the loaded playlist, or that none was loaded
					if (playlist != null) {

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is updated before sending, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						mBroadcaster.sendBroadcast(broadcast);

					} else {

						Intent broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						mBroadcaster.sendBroadcast(broadcast);

					}

				}

			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expand the given playlist by scanning the files specified within
			// it; the playlist should have been loaded previously

			Playlist playlist = null;

			// Get the playlist for expansion; if this method cannot proceed
			// because no playlist was loaded into currentPlaylist, then
			// broadcast that the playlist expansion failed
			final Playlist loadedPlaylist = currentPlaylist;
			// Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
			if (loadedPlaylist == null) {
				// Error expanding the playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Get the playlist id
			final String playlistId = loadedPlaylist.id;

			// Get extras from the intent
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving. A null filename can still set this true, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(filename) ? false
					: (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false) ? true : false));

			// Do not expand if the playlist was cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else {

				// Get the resources
				final Resources resources = getResources();
				if (loadedPlaylist != null && resources != null) {

					// Create an expander that will expand the playlist
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
							loadedPlaylist.title);
					if (expander != null) {

						// Get resources
						final String[] files_array = resources.getStringArray(filesResId);
						final String[] titles_array = resources.getStringArray(titlesResId);
						final String[] descriptions_array = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypes_array = resources
								.getStringArray(trackTypesResId);

						// Copy the playlist's settings to the expander and
						// expand the playlist
						expander.author = loadedPlaylist.author;
						expander.album = loadedPlaylist.album;
						expander.description = loadedPlaylist.description;
						expander.artwork = loadedPlaylist.artwork;
						playlist = expander.addTracks(files_array, titles_array,
								descriptions_array, trackTypes_array).build();

					}

				}

			}

			// Any playlist that was loaded previously will be replaced

			// Do not continue expanding the playlist if it was cancelled
			if (expander != null && expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

			} else if (playlist == null) {

				// Error expanding the playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;

			} else {

				// Let the audio service know
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				// Let the activity know about the new playlist
				if (playlist != null) {

					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					mBroadcaster.sendBroadcast(broadcast);

				}

				// Save the playlist after expanding, if indicated
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);

			}

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Get the filename from the intent
			final Playlist loadedPlaylist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Save the currently loaded playlist to the given filename
			savePlaylist(loadedPlaylist, filename);

		} else if (ACTION_CANCEL.equals(action)) {

			// Cancelling is handled in onStartCommand

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) {

			return super.onStartCommand(intent, flags, startId);

		} else {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				// This is set on the main thread before the CANCEL intent is queued, so work
				// already running on the worker thread sees it. The queued CANCEL does nothing in
				// onHandleIntent.
				cancelled = true;

				// Cancel the loader and expander if they exist
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// stopSelf without a startId stops the service even if other intents are queued.
				// onDestroy then cancels any pending or running expander.
				stopSelf();

			}

		}

		return super.onStartCommand(intent, flags, startId);

	}

}
