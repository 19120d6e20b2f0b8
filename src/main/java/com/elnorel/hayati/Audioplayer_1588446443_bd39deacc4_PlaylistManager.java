/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file with a
 * freshness check, expanding the current playlist with tracks taken from string-array resources,
 * and saving a playlist to a file. Each step records its progress through setStatus, which keeps
 * the status field and also writes it to private shared preferences, so the static readStatus
 * helpers can report it from any ContextWrapper. Results go out as local broadcasts (loaded, not
 * loaded, expanded, saved or error). A loaded or expanded playlist becomes the static
 * currentPlaylist shared by all instances. A cancel intent is handled on the main thread by
 * setting volatile flags that the worker checks after its step.
 */
package com.elnorel.hayati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588446443_bd39deacc4_PlaylistManager extends IntentService {
	
	//  load a new playlist
	public static final String ACTION_LOAD                  = "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.action.LOAD";
	/**
	 * Carries the file name in requests (load, save, and the save target of expand) and in the
	 * loaded, not-loaded, saved and error broadcasts.
	 */
	public static final String EXTRA_FILENAME		        = "com.elnorel.hayati.PlaylistManager.extra.FILENAME";
	/**
	 * A long that defaults to one day when absent; zero or less turns off the age check in
	 * loadPlaylist, which is how createLoadIntent uses it.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	//  expand the current playlist
	public static final String ACTION_EXPAND                = "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.action.EXPAND";
	
	//  save the current playlist to a file
	public static final String ACTION_SAVE                  = "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.action.SAVE";
	
	//  to cancel loading or expanding
	public static final String ACTION_CANCEL                = "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.action.CANCEL";
	
	//  broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED	= "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED	    = "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when loading ends without a playlist and without a cancel, such as for a stale or
	 * missing file; its EXTRA_STATUS tells which case it was.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR              = "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.broadcast.ERROR";
	
	//	broadcast message extras
	public static final String EXTRA_STATUS                 = "com.elnorel.hayati.PlaylistManager.extra.STATUS";
	/**
	 * Set in the loaded and expanded broadcasts, and in error broadcasts from expanding.
	 */
	public static final String EXTRA_PLAYLIST_ID		    = "com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID";
	
	//	Intent params for expanding a playlist
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Ids of the string arrays passed to addTracks in this order: files, titles, descriptions,
	 * track types; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID               = "com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID              = "com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; the worker replaces it only on a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist = null;								//	the current playlist
	
	
	//  current status of the loader
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast goes through it, so results are delivered only inside the
	 * app's own process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled = false;                                 //  true if current action has been cancelled
	/**
	 * savePlaylist also replaces this, so after a save it holds the saving loader; cancel and
	 * onDestroy act on whichever loader is stored.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;                    //  to load or save a playlist
	private volatile Playlist.PlaylistExpander playlistExpander;                //  to expand a playlist
	
	/**
	 * The shared prefix of the action and broadcast strings above; the EXTRA keys use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager.";
	}
	
	/**
	 * The name given to the IntentService worker thread.
	 */
	public Audioplayer_1588446443_bd39deacc4_PlaylistManager() {
		super("Audioplayer_1588446443_bd39deacc4_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The loader is cancelled by writing its state directly and the expander through
				// cancel(); the worker reads both back through isCancelled.
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// Asks for the service to be destroyed; onDestroy then cancels any pending or
				// running loader and expander.
				stopSelf();
			}
		}
		// Passing the intent to super queues it as usual; ACTION_CANCEL matches no branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding
				// reports true from this point on.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// A null result leaves status STALE, NOT_FOUND or ERROR_LOADING, or leaves
					// LOADING when the loader was cancelled or failed.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel wins over the result: even a playlist that loaded is dropped and
					// reported as an error with CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						//	broadcast a message that the playlist was not loaded
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left, for example STALE when the file is
						// older than the max age or NOT_FOUND when it is missing.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// A null or empty file name is rejected without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist call made meanwhile doesn't
				// change which playlist gets expanded.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					//	no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					String playlistIdString = playlistToExpand.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a non-empty name; a null name passes this test and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before any work returns early with the playlist id and
					// no expander built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before the resources are read, so onStartCommand
							// and onDestroy can cancel it while it runs.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expanded playlist takes its description, album, author and
								// art from the current one.
								expander.description = playlistToExpand.description;
								expander.album = playlistToExpand.album;
								expander.author = playlistToExpand.author;
								expander.artwork = playlistToExpand.artwork;
								// The result is null-checked below, and a null leads to
								// ERROR_EXPANDING.
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion is reported even if
					// build() returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						//	cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdString);
					} else if (expandedPlaylist == null) {
						//	error - expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Also reached when getResources returned null, because expandedPlaylist
						// then stays null.
						broadcastError(null, playlistIdString);
					} else {
						// EXPANDED is stored before AudioService is told and the broadcast is
						// sent.
						setStatus(PlaylistStatus.EXPANDED);

						//  update the service's playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);

						//  set the manager's current playlist from the expanded playlist
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast; the save then replaces EXPANDED
							// with SAVING and SAVED, or with ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing file name ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * A max age of 0 accepts any age, so the file is loaded however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588446443_bd39deacc4_PlaylistManager.class);
		intent.putExtra(Audioplayer_1588446443_bd39deacc4_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1588446443_bd39deacc4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * now is taken before open, so time spent reading does not count toward the age. Example: max
	 * age 86,400,000 (one day) and a timestamp 90,000,000 ms before now gives STALE and null; a
	 * future timestamp gives a negative age, which is also STALE unless max age is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// When the loader is cancelled or failed, status stays LOADING and null is
				// returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					//	not cancelled
					final long playlistAge = now - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						//	only load if max age has not been exceeded
						playlist = playlistLoader.getPlaylist(this);
						// FRESH is stored before AudioService is told about the new playlist.
						setStatus(PlaylistStatus.FRESH);
						//  update the service's playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass; otherwise a missing file
				// would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Read the playlist manager's status from the shared preferences.
	 * 
	 * @return	the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// File name and key must match saveStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(playlistManagerStatusKey)) {
			// valueOf throws IllegalArgumentException for a string that is no PlaylistStatus name;
			// saveStatus writes only enum names.
			status = PlaylistStatus.valueOf(prefs.getString(playlistManagerStatusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These helpers read the stored copy, not the status field, so callers need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives playlistLoader a new loader built around the playlist; SAVED and the saved broadcast
	 * follow only if save returns without an IOException.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				//	error creating the loader
			} else {
				try {
					playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Update the playlist manager's status.
	 * 
	 * @param status new status for the manager
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts; the stored copy serves readStatus.
		this.status = status;
		saveStatus(playlistManagerStatusKey, status);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Broadcast a message indicating that the playlist has been saved.
	 * 
	 * @param filename name of the file to where the playlist was saved
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast an error message including the filename being saved or loaded
	 * and the current status of the loader.
	 * 
	 * @param filename name of the file being saved or loaded
	 * @param playlistId current playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at the time of the error, such as CANCELLED_LOADING or ERROR_SAVING, tells
		// receivers what failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Save a value in SharedPreferences with an associated key.
	 * 
	 * @param key preference key
	 * @param value status to store
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		// The file name must match the one in readStatus.
		SharedPreferences prefs = getSharedPreferences("com.elnorel.hayati.Audioplayer_1588446443_bd39deacc4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on.
				editor.commit();
			}
		}
	}
	
	/**
	 * The one key that setStatus writes and readStatus reads.
	 */
	final static String playlistManagerStatusKey = "STATUS";
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write is not cut short when the service
		// is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
    			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					//	if pending or running, then flag for cancellation
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
    		}
		}
		
		//	cancel expanding
		if (playlistExpander != null) {
			// Only a pending or running expander is cancelled; a finished one is left as is.
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	

}
