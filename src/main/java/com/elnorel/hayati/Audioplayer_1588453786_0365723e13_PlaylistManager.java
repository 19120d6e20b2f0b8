/*
 * Runs playlist jobs one at a time on the IntentService worker thread. The jobs are loading a
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving a playlist to a file. Each job moves a PlaylistStatus through updateStatus, which keeps
 * it both in a volatile field and in private SharedPreferences, so the static readStatus helpers
 * can answer for other components without the service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which later expand and save requests read. Cancel requests are
 * caught in onStartCommand on the main thread so they can reach a job that is already running.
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

public class Audioplayer_1588453786_0365723e13_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Read from the main thread in onDestroy and written by jobs on the worker thread, hence
     * volatile; it mirrors the value last written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Base for every action and broadcast name, and also the name of the preferences file that
     * holds the status.
     */
    private static String prefix = "com.elnorel.hayati.Audioplayer_1588453786_0365723e13.PlaylistManager";
    private static final String ACTION_LOAD = prefix + ".action.LOAD";
    private static final String ACTION_EXPAND = prefix + ".action.EXPAND";
    private static final String ACTION_SAVE = prefix + ".action.SAVE";
    private static final String ACTION_CANCEL = prefix + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =  prefix +".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =  prefix +".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =  prefix +".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = prefix + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.elnorel.hayati.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.elnorel.hayati.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Reused for both jobs: loadPlaylist and savePlaylist each replace it, so after a save it
     * holds the saving loader, which onDestroy then leaves alone while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand; onHandleIntent checks it between steps of a load
     * or expand.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance; other classes read and replace it through the
     * package-level accessors.
     */
    private static Playlist currentPlaylist;


    public Audioplayer_1588453786_0365723e13_PlaylistManager() {
        super("Audioplayer_1588453786_0365723e13_PlaylistManager");
    }

    public static String getPrefix() {
        return prefix + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus== PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588453786_0365723e13_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running loader unless a save is in progress, so a save is allowed to
     * finish, then cancels an unfinished expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // loading wins even if a playlist was read. A null result without a cancel
                    // sends the not-loaded broadcast, whose status is whatever loadPlaylist last
                    // set, such as STALE or NOT_FOUND, or still LOADING when the loader reported
                    // cancelled or failed.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendLoadedBroadcast(playlist, filename);
                    } else {
                        sendNotLoadedBroadcast(filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works from the static currentPlaylist, so a load or an earlier expand must have
                // set it; without one the job ends in ERROR_EXPANDING with no id.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    // Missing resource-id extras read as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a non-empty filename; a null
                    // filename passes this test but is then refused by savePlaylist with
                    // ERROR_SAVING.
                    boolean save = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the expander was built ends the job here, with
                    // the playlist id in the error broadcast.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before use so that a cancel from onStartCommand
                            // or onDestroy can reach it while addTracks runs; the current
                            // playlist's metadata is copied onto it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.album = playlist.album;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces currentPlaylist
                        // with the expanded one, and the optional save writes that expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {

                            sendExpandedBroadcast(expandedPlaylist);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
                // ERROR_SAVING when the playlist or filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which works through
     * queued intents one by one. That is why cancel is handled here: it reaches a running job
     * through the volatile fields. The cancel intent is still passed to super and queued, but
     * onHandleIntent matches none of its branches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null ) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the file
     * passes the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long time = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (! playlistFile.isCancelled() && ! playlistFile.isFailed()) {
                    // A file dated in the future or older than the allowed age counts as stale
                    long fileAge = time - playlistFile.timestamp;
                    // With maxAge one day (86,400,000 ms) and a file stamped two days ago, fileAge
                    // is 172,800,000, which exceeds it, so status becomes STALE and null is
                    // returned; a maxAge of 0 skips the check.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path ends with a status and a broadcast. A null playlist, a null or empty
        // filename, or an IOException gives ERROR_SAVING with an error broadcast; otherwise the
        // result is SAVED with the saved broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing and replaces the field; onDestroy
            // leaves it alone while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field before the preference, so broadcasts built afterwards carry this status name.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The status name is always included; filename and id are added only when present, so
        // receivers can test for them.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after updateStatus returns already
     * sees the new value.
     */
    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(prefix, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

}
