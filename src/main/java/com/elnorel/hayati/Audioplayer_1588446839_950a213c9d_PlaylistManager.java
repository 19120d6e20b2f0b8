/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that the rest of the app shares.
 * onHandleIntent picks a path from the intent action: load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources with Playlist.PlaylistExpander, and save writes the current playlist back out. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static status
 * queries work without a service instance. Results go out as local broadcasts, and onStartCommand
 * catches a cancel intent on the main thread before it reaches the queue.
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

public class Audioplayer_1588446839_950a213c9d_PlaylistManager extends IntentService {
   /**
    * Prefix for the private action and broadcast names below; getActionPrefix exposes it so
    * receivers can match the broadcast actions.
    */
   static private final String PREFIX = "com.elnorel.hayati.Audioplayer_1588446839_950a213c9d.PlaylistManager.";
   static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static public final String EXTRA_FILENAME = "com.elnorel.hayati.PlaylistManager.extra.FILENAME";
   static public final String EXTRA_PLAYLIST_ID = "com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID";
   static public final String EXTRA_MAX_AGE_MILLISECS = "com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
   static public final String EXTRA_STATUS = "com.elnorel.hayati.PlaylistManager.extra.STATUS";
   static public final String EXTRA_FILES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID";
   static public final String EXTRA_TITLES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID";
   static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static public final String EXTRA_TRACK_TYPES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   static private final String ACTION_LOAD = PREFIX + "action.LOAD";
   static private final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   static private final String ACTION_SAVE = PREFIX + "action.SAVE";
   static private final String ACTION_CANCEL = PREFIX + "action.CANCEL";
   static private final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
   static private final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   static private final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
   static private final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   static private final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
   /**
    * Shared-preferences key that holds the name of the last PlaylistStatus written by setStatus.
    */
   static private final String STORED_STATUS = "STATUS";
   static private final String PREFS_NAME = "com.elnorel.hayati.Audioplayer_1588446839_950a213c9d.PlaylistManager";
   /**
    * Static, so a playlist loaded or expanded by one service instance is still there for the next
    * request and for callers of getCurrentPlaylist; only a successful load or expand, or
    * setCurrentPlaylist, replaces it.
    */
   private static Playlist currentPlaylist;
   /**
    * Set in onCreate, which runs before any intent is handled, so every broadcast path can use it;
    * it delivers only to receivers in this process.
    */
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * These volatile fields are shared between the worker thread and the main-thread callbacks
    * onStartCommand and onDestroy, so a cancel sees the loader or expander in use and the worker
    * sees the cancel flag.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile PlaylistStatus status;
   /**
    * Only a cancel intent sets this, and nothing in this class clears it, so once set it cancels
    * every later request that this service instance handles.
    */
   private volatile boolean cancelled;

   public Audioplayer_1588446839_950a213c9d_PlaylistManager() {
      super("Audioplayer_1588446839_950a213c9d_PlaylistManager");
      // The in-memory status starts as UNKNOWN, and the stored status keeps its old value until
      // the first setStatus.
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The maximum age of 0 turns off the staleness check; a load intent without that extra gets a
    * one-day default in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588446839_950a213c9d_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Opens the file through a new loader and returns the playlist only when it opened, was not
    * cancelled and is not too old; any other outcome returns null and leaves the reason in status
    * for the caller's broadcast. Example: with a maximum age of 86,400,000 ms and a timestamp
    * 172,800,000 ms before now, staleness is over the limit, so status becomes STALE and null is
    * returned. A timestamp in the future gives negative staleness and is also STALE.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist playlist = null;
      this.playlistStore = new Playlist.PlaylistLoader();
      if (this.playlistStore != null) {
         try {
            // The time is read before opening, so slow file reading does not count toward
            // staleness.
            long now = System.currentTimeMillis();
            this.playlistStore.open(this, filename);
            // A cancelled or failed open sets no status here, so status stays at LOADING from
            // onHandleIntent and null is returned.
            if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
               long staleness = now - this.playlistStore.timestamp;
               // a non-positive maximum age accepts a playlist of any age
               if (maxAgeMilliSecs > 0 && (staleness < 0L || staleness > maxAgeMilliSecs)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.playlistStore.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears about the playlist here, before onHandleIntent makes it
                  // current and broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status last saved by setStatus, for any component that has a context, and returns
    * UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus constant name,
    * because Enum.valueOf throws on any other value.
    */
   static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs= contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(STORED_STATUS)) {
         status = PlaylistStatus.valueOf(prefs.getString(STORED_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix() {
      return PREFIX;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * An expansion also counts as loading.
    */
   static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStoredStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStoredStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Writes the playlist to the file through a loader that wraps it, broadcasts the file name on
    * success and returns early. A null playlist, a null or empty file name, or an IOException all
    * fall through to ERROR_SAVING and an error broadcast that carries the file name.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistStore = new Playlist.PlaylistLoader(playlist);
         if (this.playlistStore != null) {
            try {
               this.playlistStore.save(this, filename);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(filename);
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit writes to disk before it returns, unlike apply.
    */
   private void putStoredStatus(String key, PlaylistStatus s) {
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor e = prefs.edit();
         if (e != null) {
            e.putString(key, s.name());
            e.commit();
         }
      }

   }

   /**
    * Keeps the in-memory status used in broadcasts in step with the stored one used by the static
    * queries; call it before broadcastError, which reads the field.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.putStoredStatus(STORED_STATUS, status);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // When the service is destroyed, an unfinished loader is marked cancelled unless a save is
      // under way, so a save in progress is not abandoned; an unfinished expander is cancelled
      // outright.
      if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
         this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         String filename;
         long maxAgeMilliSecs;
         int filesResId;
         int titlesResId;
         int descriptionsResId;
         int trackTypesResId;
         if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age is one day; createLoadIntent always passes 0,
            // which accepts any age.
            maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
               // A cancel that arrived during loading, through the flag, the loader or an expander
               // left from an earlier request, turns any result into CANCELLED_LOADING.
               if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if (playlist != null) {
                     currentPlaylist = playlist;
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  } else {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            Intent broadcastIntent;
            if (ACTION_EXPAND.equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               String playlistId = null;
               filename = null;
               boolean saveAfterExpanding = false;
               // Expansion starts from the current playlist and fails at once if none has been
               // loaded or set.
               Playlist playlistToExpand = currentPlaylist;
               if (playlistToExpand == null) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
                  return;
               }

               playlistId = playlistToExpand.id;

               Playlist playlist = null;
               String[] files = null;
               String[] titles = null;
               String[] descriptions = null;
               String[] trackTypes = null;
               // Each resource ID defaults to 0 when its extra is missing.
               filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes this check, so a save can still be requested;
               // savePlaylist then rejects it with ERROR_SAVING.
               if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistToExpand.id);
                  return;
               } else if (playlistToExpand != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // The expander keeps the current playlist's id and title and, just below, its
                     // description, album, author and artwork, so only the tracks change.
                     this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                     if (this.playlistExpander != null) {
                        // The four arrays go to addTracks in this order: files, titles,
                        // descriptions, track types.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.description = playlistToExpand.description;
                        this.playlistExpander.album = playlistToExpand.album;
                        this.playlistExpander.author = playlistToExpand.author;
                        this.playlistExpander.artwork = playlistToExpand.artwork;
                        playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel during the build wins over any result, and a null result becomes
               // ERROR_EXPANDING.
               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if (playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // The expanded playlist replaces the current one and is announced before any
                  // save, so receivers see EXPANDED even if the later save fails.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     currentPlaylist = playlist;
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // Saving runs on the same thread right after expansion, so the status then moves
                  // to SAVING and on to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     this.savePlaylist(playlist, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else if (ACTION_SAVE.equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // Saves whatever playlist is current; a null playlist or a missing file name ends
               // in ERROR_SAVING.
               this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
               // cancel requests are handled in onStartCommand
            }
         }
      }

   }

   /**
    * Tells receivers which file was written.
    */
   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reports a failure with the status name read from the field at send time; the file name and
    * playlist id extras are added only when non-null, so receivers must allow for either being
    * absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.playlistStore != null) {
               this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
