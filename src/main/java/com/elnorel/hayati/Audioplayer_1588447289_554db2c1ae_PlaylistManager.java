/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND builds a larger playlist from
 * four parallel string-array resources plus the current playlist's metadata, and SAVE writes the
 * current playlist through a loader. Every step records a PlaylistStatus both in an instance field
 * and in private shared preferences, which the static helpers such as isExpanding read back from
 * other components. The static currentPlaylist is the shared state: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it, so both need an earlier successful LOAD or setCurrentPlaylist.
 * CANCEL is handled in onStartCommand, before queuing, so it can reach the loader and expander
 * that are in flight.
 */
package com.elnorel.hayati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlists.
 */
public class Audioplayer_1588447289_554db2c1ae_PlaylistManager extends IntentService {

    
    /**
     * Must stay declared above the constants built from getActionPrefix, because static fields
     * initialize in textual order; below them, those names would start with "null".
     */
    private static String PACKAGE_SCOPE = "com.elnorel.hayati.";

    
    /**
     * Prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() { return PACKAGE_SCOPE + "Audioplayer_1588447289_554db2c1ae." + "PlaylistManager."; }

    /**
     * broadcast action "Playlist loaded successfully"
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * broadcast action "Playlist saved successfully"
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * broadcast action "Playlist expanded successfully"
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * broadcast action "Playlist NOT loaded"
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * broadcast action "Error"
     * (Loading, expanding, saving Playlist)
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Action to load the playlist named by FILENAME and broadcast the load result **/
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Action to expand the currently-loaded playlist and, if asked for,
     *  save it under FILENAME **/
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Action to save the currently-loaded playlist under FILENAME **/
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Processed immediately in onStartCommand; onHandleIntent receives it later from the queue and
     * does nothing with it.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** filename to load or save, or optionally save after expanding **/
    static final String EXTRA_FILENAME = PACKAGE_SCOPE + "PlaylistManager.extra.FILENAME";
    /** maximum allowable age in milliseconds. If the playlist is older than this,
     *  it is not loaded **/
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_SCOPE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** filenames, seq corresponds to titles, descs, track types**/
    static final String EXTRA_FILES_RES_ID = PACKAGE_SCOPE + "PlaylistManager.extra.FILES_RES_ID";
    /** titles, seq corresponds to filenames, descs, track types**/
    static final String EXTRA_TITLES_RES_ID = PACKAGE_SCOPE + "PlaylistManager.extra.TITLES_RES_ID";
    /** descriptions, seq corresponds to filenames, titles, track types**/
    static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_SCOPE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** trackTypes, seq corresponds to filenames, titles, descriptions**/
    static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_SCOPE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** switch to tell the expander to save the playlist. Works together with FILENAME**/
    static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_SCOPE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // IntentService Broadcast params
    private static final String EXTRA_STATUS = PACKAGE_SCOPE + "PlaylistManager.extra.STATUS";
    /**
     * Carries playlist.id in the LOADED and EXPANDED broadcasts and in the error broadcasts for
     * expanding.
     */
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_SCOPE + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The worker thread writes this and onDestroy reads it on the main thread, hence volatile. A
     * new instance starts at UNKNOWN, while the preferences keep the last value written.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * readStatus and saveStatus must use this same file name for the persisted status to be seen
     * across components.
     */
    static private final String PREFS_PLAYLIST_MANAGER = "com.elnorel.hayati.Audioplayer_1588447289_554db2c1ae.PlaylistManager";
    static private final String PREFS_STATUS = "STATUS";
    /** The playlist currently held by this service. */
    static private Playlist currentPlaylist;
    /**
     * Replaced by every load and save; onDestroy and CANCEL mark whichever loader is stored here
     * as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate and used by every broadcast helper, so broadcasts rely on onCreate having
     * run first.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by CANCEL and read on the worker thread. Nothing in this class resets
     * it, so for the rest of this instance a LOAD reports CANCELLED_LOADING and an EXPAND stops
     * early.
     */
    private volatile boolean cancelled;

    /**
     * package-local
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service with no data URI; onHandleIntent matches it by the
        // LOAD action.
        Intent intent = new Intent(Audioplayer_1588447289_554db2c1ae_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1588447289_554db2c1ae_PlaylistManager.class);
        intent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME, filename);
        // a maximum age of 0 loads the playlist regardless of its age
        intent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * package-local
     */
    static Playlist getCurrentPlaylist() {
        // Read without locking from any thread; null until a LOAD, an EXPAND or setCurrentPlaylist
        // stores a playlist.
        return Audioplayer_1588447289_554db2c1ae_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Loads the playlist from the given file. If {@code maxAgeMilliseconds} is
     * greater than 0, a playlist older than that is not loaded and its status
     * is set to STALE.
     *
     * Returns null if no playlist was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Stored in the field before open starts, so CANCEL or onDestroy can mark this loader
        // cancelled while the file is being read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before open, so age is measured from request time. Example: with maxAge
                // 86,400,000 and a timestamp 90,000,000 ms older, age exceeds maxAge, status
                // becomes STALE and null is returned; a timestamp in the future gives a negative
                // age and is also STALE.
                long apptime = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here,
                // so it stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // compare the playlist's age with the threshold
                    long age = apptime - loader.timestamp;
                    // a threshold of zero is ignored
                    if (maxAgeMilliseconds > 0L &&
                             (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before the caller checks for
                        // cancellation and sets it as current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must precede the IOException one because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * package-local
     *
     * Reads the last status from the shared preferences.
     * The default is UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when the preferences lack the key, for example before any operation has ever
        // run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                Audioplayer_1588447289_554db2c1ae_PlaylistManager.PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains(Audioplayer_1588447289_554db2c1ae_PlaylistManager.PREFS_STATUS)) {
            String name = prefs.getString(Audioplayer_1588447289_554db2c1ae_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a constant of
            // PlaylistStatus.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }


    /**
     * Keeps the status and writes it to the shared preferences, so that
     * other components can read it.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcastError, which reads the field, always sees this
        // value.
        this.status = status;
        saveStatus(Audioplayer_1588447289_554db2c1ae_PlaylistManager.PREFS_STATUS, status);
    }

    /**
     * The saved broadcast carries only the filename, not a status or playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * This may be called on the background thread, so use the synchronous version
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value; blocking here is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before this. Load and save errors
     * pass a filename; expand errors pass the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the playlist under the given filename and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves it running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioe) {
                // After an IOException, control falls through to ERROR_SAVING.
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * package-local
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not an instance field, so it needs no service instance; a
        // process that dies mid-expansion leaves EXPANDING stored.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * package-local
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True for both the LOADING and EXPANDING states written by onHandleIntent.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * package-local
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True while savePlaylist or ACTION_SAVE has written SAVING, or during an EXPAND.
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1588447289_554db2c1ae_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588447289_554db2c1ae_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, unless a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state field directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // The expander, unlike the loader, is stopped through its cancel method.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread and
     * broadcasts their results.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, in the order they
        // were started.
        if (intent != null) {
            final String action = intent.getAction();

            if (Audioplayer_1588447289_554db2c1ae_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole request. createLoadIntent always passes 0, so the one-day default
                // below applies only to intents without that extra.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                final long maxAge =
                        intent.getLongExtra(
                                Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                24L * 60L*60L*1000L);
                // A null or empty filename creates no loader and ends with ERROR_LOADING and an
                // error broadcast.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins even when a playlist was loaded: AudioService already got
                    // it inside loadPlaylist, but it is not made current. An expander cancelled
                    // during an earlier EXPAND in this instance also makes this branch fire.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else {

                        if (playlist != null) {

                            if (playlist != null) {
                                // set as current
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(
                                        playlist);
                                broadcastIntent.putExtra(
                                        Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(
                                        Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(
                                        broadcastIntent);
                            }

                        }
                        else {

                            // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                            // when the loader failed or was cancelled without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                    }
                }
            } else if (Audioplayer_1588447289_554db2c1ae_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the expansion works on one playlist even if
                // another thread changes currentPlaylist meanwhile.
                final Playlist currentPlaylist = Audioplayer_1588447289_554db2c1ae_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // The four ids must name string arrays whose entries line up index by index;
                    // an id missing from the intent defaults to 0.
                    final int filesResId =
                            intent.getIntExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename disables saving, but a null filename with the flag set
                    // gives true, and savePlaylist then ends in ERROR_SAVING after EXPANDED.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancelled service returns
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        // fetch the items by their resource ids
                        Resources resources = this.getResources();
                        if (resources != null) {

                            // Kept in the field so CANCEL and onDestroy can reach it; the new
                            // playlist keeps the current id and title.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] audioFiles =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copies the metadata of the current playlist into the expanded one.
                                expander.author = currentPlaylist.author;
                                expander.album = currentPlaylist.album;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                // Entry i of each of the four arrays describes one track; build
                                // returns the expanded playlist.
                                playlist = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces the current playlist.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        // Order: status, then AudioService, then the current playlist is replaced,
                        // then the broadcast, which carries the id but no filename.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // set as current
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(
                                    broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no playlist loaded, nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1588447289_554db2c1ae_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, but only if it passes its own checks.
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist; if it is null, savePlaylist ends in
                // ERROR_SAVING.
                Playlist playlist = Audioplayer_1588447289_554db2c1ae_PlaylistManager.currentPlaylist;
                final String filename =
                        intent.getStringExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Audioplayer_1588447289_554db2c1ae_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }



    /**
     * Handles CANCEL right away instead of queuing it: stops the running
     * loader and expander and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before super queues the intent for the
        // worker.
        if (intent != null) {
            final String action = intent.getAction();

            if (Audioplayer_1588447289_554db2c1ae_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Seen by the worker thread at its next check, because the field is volatile.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {

                    expander.cancel();

                }

                // The CANCEL intent is still handed to super below and queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
