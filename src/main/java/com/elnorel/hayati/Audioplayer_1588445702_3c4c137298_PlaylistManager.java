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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results as local broadcasts. The status is also stored in shared preferences, so the static
 * isLoading, isExpanding and isBusy helpers can read it from other components.
 */
public class Audioplayer_1588445702_3c4c137298_PlaylistManager extends IntentService {
    /**
     * Action used to start expanding a playlist.
     */
    public static final String ACTION_EXPAND =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.action.EXPAND";
    /**
     * Action used to start loading a playlist.
     */
    public static final String ACTION_LOAD =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.action.LOAD";
    /**
     * Action used to start saving a playlist.
     */
    public static final String ACTION_SAVE =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.action.SAVE";
    /**
     * Action used to cancel the current load or expansion and stop the service.
     */
    public static final String ACTION_CANCEL =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action sent when the playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action sent when the playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action sent if no playlist could be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action sent when the playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action sent in the event of an error.
     * EXTRA_STATUS is always defined for this intent. EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * are added when they are known.
     */
    public static final String BROADCAST_ERROR =
        "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the playlist file to load or save.
     */
    public static final String EXTRA_FILENAME =
        "com.elnorel.hayati.PlaylistManager.extra.FILENAME";
    /**
     * The maximum age in millisecs of an acceptable playlist file. A file older than this is
     * reported as stale. A value of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The resource ID of the string array of media files used when expanding the playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The resource ID of the string array of titles used when expanding the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
        "com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The resource ID of the string array of descriptions used when expanding the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The resource ID of the string array of track types used when expanding the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Set whether to save the expanded playlist to EXTRA_FILENAME. This will be an extra added
     * to the Intent that launches the expand action.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The name of the current PlaylistStatus value. This will be an extra included in several
     * playlist manager broadcasts.
     */
    public static final String EXTRA_STATUS =
        "com.elnorel.hayati.PlaylistManager.extra.STATUS";
    /**
     * The ID of the playlist.  This will be an extra included in broadcasts when a playlist
     * has been loaded or expanded, and in some error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
        "com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID";

    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    // Do not update this variable except through the setStatus method since it is also
    // stored in shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by the cancel action on the main thread and read by the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist is shared with the static getters and setters and outlives a single
     * service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread marks the loader cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1588445702_3c4c137298_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588445702_3c4c137298_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // This literal must stay equal to ACTION_LOAD, or onHandleIntent will not recognise the
        // intent.
        Intent intent = new Intent("com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.action.LOAD", null, context,
            Audioplayer_1588445702_3c4c137298_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns the age check off.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0 * 24 * 60 * 60 * 1000L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed to open. If
     * the loader reports cancelled or failed without throwing, no status is set here and the
     * caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field before opening so that cancel and onDestroy can mark
        // it cancelled mid-read.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                boolean closeEnough = true;
                // The time is taken before opening, so the age is measured from when loading
                // began.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Succeeded in opening the file for read.
                    // Check that the playlist file hasn't expired; a file that is too old is reported as stale.
                    long playlistAge = currentTimeMillisecs - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 (one day), a file written 90,000,000
                    // ms ago is stale. A timestamp in the future gives a negative age, which is
                    // also stale. A max age of zero or less skips the check entirely.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        closeEnough = false;
                    }
                    if (closeEnough) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // A stale file is not read. The null result makes the caller broadcast
                        // NOT_LOADED with the STALE status.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN if no status has been stored. A stored name must match a PlaylistStatus
     * constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        // Initialize with the default status, but then check the stored value and if it exists, use it for the status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one in storeStatus.
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            String stringStatus = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stringStatus);
        }
        return status;
    }

    /**
     * This is the common start of every ACTION_ and BROADCAST_ string above. The EXTRA_ keys do
     * not start with it.
     */
    static public String getActionPrefix() {
        return "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager.";
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast. The
     * loader field is replaced by a writer, which is why onDestroy skips cancelling while SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached on bad arguments or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus (PlaylistStatus newstatus) {
        status = newstatus;
        storeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = this.getSharedPreferences(
                "com.elnorel.hayati.Audioplayer_1588445702_3c4c137298.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. The callers run on the worker thread.
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always added. The filename and playlist ID are added only when non-null.
     */
    private void broadcastError (String filename, String currentPlaylistID) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1588445702_3c4c137298_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1588445702_3c4c137298_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1588445702_3c4c137298_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (currentPlaylistID != null) {
            intent.putExtra(Audioplayer_1588445702_3c4c137298_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding (ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus currstatus = readStatus(context);
        // EXPANDING also counts as loading here.
        return (PlaylistStatus.LOADING == currstatus || PlaylistStatus.EXPANDING == currstatus);
    }

    static boolean isBusy (ContextWrapper context) {
        PlaylistStatus currstatus = readStatus(context);
        return (PlaylistStatus.SAVING == currstatus || PlaylistStatus.EXPANDING == currstatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try to cancel the loading or expanding, but allow a save to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is left alone while SAVING so that a write in progress can finish.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                // LOADING is stored before the filename check, so isLoading is true from the
                // moment the request is handled.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a playlist that did
                    // finish loading is dropped if a cancel arrived meanwhile.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Load succeeded!
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before broadcasting, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        return;
                    }
                    else {
                        // EXTRA_STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals (action)) {
                // EXPANDING is stored first, so isExpanding, isLoading and isBusy report it for
                // the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    Playlist newplaylist = null;
                    String playlistID = oldPlaylist.id;
                    boolean saveToFile = false;
                    String filename = "";
                    // All four resource IDs are required. A missing extra gives 0, which is not a
                    // valid resource ID, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. If saving was requested,
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancellation is checked once before expanding, and again afterwards through
                    // the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] mediafiles;
                            String[] titles;
                            String[] types;
                            String[] descriptions;
                            // The expander is stored in the field before expanding so that cancel
                            // and onDestroy can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                mediafiles = resources.getStringArray(filesresid);
                                titles = resources.getStringArray(titlesresid);
                                descriptions = resources.getStringArray(descsresid);
                                types = resources.getStringArray(trackTypeResId);
                                // Copy the data of the existing playlist into the expander.
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.album = oldPlaylist.album;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                // Expand the playlist.
                                newplaylist = playlistExpander
                                        .addTracks(mediafiles, titles, descriptions, types).build();
                            }
                        } else {
                            newplaylist = null;
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newplaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is called before setCurrentPlaylist, so during this call
                        // getCurrentPlaylist still returns the old playlist.
                        AudioService.onPlaylistExpanded(newplaylist);
                        if (newplaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newplaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast. Status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveToFile) {
                            savePlaylist (newplaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or set yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals (action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist (getCurrentPlaylist(), intent.getStringExtra (EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals (action)) {
                // Nothing to do here; cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, before it is queued. That
     * lets a cancel take effect while the worker is still busy with an earlier load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel action is handled here because onHandleIntent runs the queued intents
        // one at a time on a background thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Once the service is stopped, queued intents that have not started yet are not
                // handled.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
