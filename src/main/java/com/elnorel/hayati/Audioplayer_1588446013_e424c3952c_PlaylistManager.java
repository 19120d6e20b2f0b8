/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, choosing
 * the work by the intent action. Each step records progress in the status field, which is mirrored
 * to a private SharedPreferences file so the static helpers such as isLoading can read it from any
 * component. The loaded or expanded playlist is held in the static currentPlaylist, which expand
 * reads and which ACTION_SAVE writes out, so a load or expand must have filled it first. Cancel
 * requests are handled in onStartCommand on the main thread while the worker may be busy, which is
 * why the shared flags and helpers are volatile. Every outcome is reported through a local
 * broadcast carrying the status name and the filename or playlist id.
 */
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1588446013_e424c3952c_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every result broadcast goes through it, so results reach only
     * receivers in this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Namespace for the action and broadcast names; getActionPrefix exposes it so receivers can
     * match these actions. Extras use the separate EXTRA_PREFIX namespace.
     */
    private static final String PREFIX = "com.elnorel.hayati.Audioplayer_1588446013_e424c3952c.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the status string under PREF_STATUS.
     */
    private static final String LOADER_PREFS = "com.elnorel.hayati.Audioplayer_1588446013_e424c3952c.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    static final String EXTRA_PREFIX = "com.elnorel.hayati.PlaylistManager.extra.";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; a save replaces it with a loader that wraps the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status; broadcast extras read this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Builds an intent that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A zero max age makes loadPlaylist skip its staleness check, whereas an intent lacking
        // the extra gets the one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588446013_e424c3952c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so EXPANDING counts as loading too, and a LOADING value left by
     * an instance that stopped early keeps this true until another action writes a new status.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check if PlaylistManager is in the
     * process of saving a playlist.
     */

    static boolean isSaving(ContextWrapper context) {
        // Because EXPANDING is included here as well, isLoading and isSaving both return true
        // during an expand.
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current PlaylistManager status from
     * SharedPreferences.
     *
     * @return the current PlaylistManager status.
     */

    static PlaylistStatus getStatus(ContextWrapper context) {
        // A missing key yields UNKNOWN; otherwise the stored string must be a PlaylistStatus
        // constant name, as setStatus writes, since valueOf throws on anything else.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        LOADER_PREFS, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return status;
        }
        String strStatus = prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(strStatus);
    }

    public Audioplayer_1588446013_e424c3952c_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audioplayer_1588446013_e424c3952c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving so that a save in progress completes; an expander
        // that is pending or running is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistLoader != null
                && (this.playlistLoader.isRunning()
                || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.isPending()
                || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the work item currently in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Asks the service to stop; the running onHandleIntent still returns normally and
                // then sees the cancelled state.
                stopSelf();
            }
        }
        // Queues every intent, the cancel intent included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Resources res;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so observers see loading
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename produces an error broadcast without a filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is judged after loadPlaylist returns: a cancel during open
                    // reports CANCELLED_LOADING even if a playlist was read, and currentPlaylist
                    // is not replaced.
                    if (cancelled
                            || (this.playlistLoader != null
                            && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null
                            && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        // The status extra gives the reason loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure from
                        // open.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // First, expand the playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot so a later setCurrentPlaylist cannot change the
                // playlist partway through the expansion.
                Playlist curr = currentPlaylist;
                if (curr != null) {
                    String id = curr.id;
                    Playlist expandedPlaylist = null;
                    // Each id defaults to 0 when its extra is missing; the caller must supply all
                    // four ids, because each is passed to getStringArray.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so doSave can be true and savePlaylist
                    // then reports ERROR_SAVING instead of saving.
                    boolean doSave = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));
                    // A cancel received before the work starts ends the request here without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curr.id);
                        expandedPlaylist = null;
                        return;
                    } else if (curr != null
                            && (res = getResources()) != null) {
                        // The expander starts from the current playlist's id and title, takes its
                        // author, description, artwork and album, and gets the four resource
                        // arrays as tracks.
                        this.playlistExpander = new Playlist.PlaylistExpander(curr.id, curr.title);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descResId);
                            String[] types = res.getStringArray(typesResId);
                            this.playlistExpander.author = curr.author;
                            this.playlistExpander.description = curr.description;
                            this.playlistExpander.artwork = curr.artwork;
                            this.playlistExpander.album = curr.album;
                            expandedPlaylist = this.playlistExpander.addTracks(
                                    files, titles, descs, types).build();
                        }
                    }
                    // Cancellation is checked after build returns, so a cancel during expansion
                    // discards the result.
                    if (this.playlistExpander != null
                            && this.playlistExpander.isCancelled()) {
                        // The error broadcast carries the id of the playlist that was being
                        // expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the expanded broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expanded);
                        }
                        // The save runs on the same worker thread right after the broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and switches to ERROR_SAVING if currentPlaylist
                // or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns on this thread
     * sees the new value; a missing preferences object or editor skips the write.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(LOADER_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Keeps the field and the persisted value in step; the field supplies broadcast extras and the
     * preference serves the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    /**
     * The status extra is read from the field, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent err = new Intent();
        err.setAction(BROADCAST_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            err.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            err.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(err);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(saved);
    }

    /**
     * The time is taken before open so that time spent reading does not count toward the age; for
     * example, with a one-day max age of 86,400,000 ms and a timestamp two days old, the age of
     * 172,800,000 ms exceeds it and the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return playlist;
        }
        try {
            long now = System.currentTimeMillis();
            this.playlistLoader.open(this, filename);
            // Returns null without changing the status, so a failed open leaves LOADING in place.
            if (this.playlistLoader.isCancelled()
                    || this.playlistLoader.isFailed()) {
                return playlist;
            }
            long age = now - this.playlistLoader.timestamp;
            if (maxAge > 0L) {
                // A negative age, meaning a timestamp later than now, counts as stale too.
                if (age < 0 || age > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            // FRESH is set and AudioService notified before onHandleIntent checks for
            // cancellation, so the service may hear of a playlist that is then reported as
            // cancelled.
            playlist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as ERROR_SAVING without touching the current loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field with one that wraps the playlist, together with the SAVING
        // status, keeps onDestroy from cancelling this save.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
