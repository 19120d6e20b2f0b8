/*
 * Background service that loads, expands and saves a playlist on a worker thread, one queued
 * intent at a time, and reports each outcome through in-process local broadcasts. onHandleIntent
 * dispatches by action to loadPlaylist, to an expansion of the current playlist with tracks from
 * resource string arrays, or to savePlaylist. onStartCommand handles cancel on the main thread by
 * flagging the service and the active loader or expander. Progress is written both to the status
 * field and to SharedPreferences, so the static readStatus helpers can query it from other
 * components. The resulting playlist is kept in a static field that outlives the service instance.
 */
package com.elnorel.hayati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588444178_45d72dc627_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared in this class, so once set,
     * every later load or expansion handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader from a load or save, so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Most recent expander, kept for the same cross-thread cancellation as loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the loaded or expanded playlist stays reachable through getCurrentPlaylist while
     * the process lives; expansion and ACTION_SAVE both read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers use it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1588444178_45d72dc627_PlaylistManager() {
        super("Audioplayer_1588444178_45d72dc627_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so any file age is accepted; without that extra,
     * onHandleIntent would fall back to LOAD_STALE_MILLISECS.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1588444178_45d72dc627_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the playlist file and builds a playlist from it.
     *
     * @param filename The name of the file to load
     * @param maxAgeMillisecs The maximum age of the file; 0 or less accepts any age
     * @return playlist The result, or null if the file is stale, missing,
     *                  unreadable or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return result;

        try {
            // Taken before open, so time spent opening the file does not count toward its age.
            long start = System.currentTimeMillis();
            loader.open(this, filename);
            // Returns without changing the status, so onHandleIntent reports CANCELLED_LOADING for
            // a cancelled loader and otherwise a not-loaded broadcast still carrying LOADING.
            if(loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            long age = start - loader.timestamp;
            // Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms before
            // start gives an age above the limit and is STALE; a timestamp after start gives a
            // negative age and is also STALE.
            if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                // file is out of date
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = loader.getPlaylist(this);
            // set the status before we continue
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation and before currentPlaylist is replaced.
            AudioService.onPlaylistLoaded(result);
        } catch(FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * On success the status becomes SAVED and a saved broadcast names the file; on any failure the
     * status becomes ERROR_SAVING and an error broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist, which ACTION_SAVE passes when there is no current playlist, or
        // a null or empty filename, before any loader is created.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets a cancel intent reach the save too, while onDestroy leaves it
        // alone because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();

            // be sure to set the status in case the save failed
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Every status change goes through here so the field and the persisted preference stay in
     * step; callers set the status before broadcasting because the error and not-loaded broadcasts
     * read the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS,newStatus);
    }

    /**
     * Receivers tell failure kinds apart by the status name; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());

        if(filename != null)
            intent.putExtra(EXTRA_FILENAME,filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(FULL_PACKAGE,MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * commit writes synchronously, so a readStatus in this process after setStatus returns sees
     * the new value.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(FULL_PACKAGE,MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key,value.name());
                editor.commit();
            }
        }
    }

    /**
     * Prefix shared by the action and broadcast names; for example ACTION_LOAD is this prefix
     * followed by action.LOAD, while the extra keys use a different prefix.
     */
    static public String getActionPrefix() {
        return FULL_PACKAGE + ".";
    }

    /**
     * These checks read the persisted value, not the field, so any component with a context can
     * use them even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        return readStatus(ctxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus temp = readStatus(ctxt);
        return temp == PlaylistStatus.LOADING || temp == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus temp = readStatus(ctxt);
        return temp == PlaylistStatus.SAVING || temp == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while a save is in progress so the write is not abandoned; a
        // pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Any pending or running expander is cancelled regardless of status.
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;

        final String action = intent.getAction();

        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,LOAD_STALE_MILLISECS);

            // A missing or empty filename fails before any loader is created, with status
            // ERROR_LOADING.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            Playlist temp = loadPlaylist(filename,maxAgeMillisecs);

            // Cancellation takes priority over a result: a loaded playlist is discarded and
            // currentPlaylist is kept. An expander cancelled during an earlier expansion on this
            // instance also makes this load report as cancelled.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
            }
            else if(temp != null && temp != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist
                // see the new playlist.
                currentPlaylist = temp;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, temp.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist temp = null;
            // Captured so that the error broadcasts keep using the old playlist after
            // currentPlaylist is replaced.
            final Playlist previous = currentPlaylist;
            String filename = null;
            boolean saveAfterExpanding = false;

            // Expansion needs an existing playlist to extend; without one, the error carries
            // neither filename nor id.
            if(previous == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }
            else {
                // Each extra is a string-array resource ID, defaulting to 0 when absent; the four
                // arrays are passed together to addTracks.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, so saveAfterExpanding can be true with no
                // name, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = (!("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previous.id);
                    temp = null;
                    return;
                }
                else if(previous != null) {
                    final Resources resources = getResources();
                    if(resources != null) {
                        // Starting from the previous id and title and copying description,
                        // artwork, author and album makes the built playlist keep the previous
                        // playlist's identity and metadata.
                        expander = new Playlist.PlaylistExpander(previous.id, previous.title);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            expander.description = previous.description;
                            expander.artwork = previous.artwork;
                            expander.author = previous.author;
                            expander.album = previous.album;
                            temp = expander.addTracks(files,titles,descriptions,trackTypes).build();
                        }
                        else {
                            temp = null;
                        }
                    }
                    else {
                        temp = null;
                    }
                }
            }

            // A cancel that reached the expander during addTracks or build discards the result and
            // keeps the previous playlist current.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previous.id);
            }
            else if(temp != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService hears about the expansion before currentPlaylist is replaced and
                // before the optional save.
                AudioService.onPlaylistExpanded(temp);

                if(temp != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = temp;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, temp.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save moves the status on from EXPANDED to SAVED or ERROR_SAVING, so a later
                // readStatus no longer reports EXPANDED.
                if(saveAfterExpanding)
                    savePlaylist(temp, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, previous.id);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // do nothing here--we handle the cancel action in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super and queued; onHandleIntent has
                // nothing to do for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent lacks the max-age extra.
     */
    private static final long LOAD_STALE_MILLISECS = 24L*60L*60L*1000L;//one day

    /**
     * Also names the SharedPreferences file, so readStatus and writeStatus share one store.
     */
    private static final String FULL_PACKAGE = "com.elnorel.hayati.Audioplayer_1588444178_45d72dc627.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = FULL_PACKAGE + ".action.LOAD";
    private static final String ACTION_CANCEL = FULL_PACKAGE + ".action.CANCEL";
    private static final String ACTION_EXPAND = FULL_PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = FULL_PACKAGE + ".action.SAVE";

    private static final String EXTRA_FILENAME = "com.elnorel.hayati.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.elnorel.hayati.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = FULL_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = FULL_PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = FULL_PACKAGE + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = FULL_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = FULL_PACKAGE + ".broadcast.PLAYLIST_SAVED";
}
