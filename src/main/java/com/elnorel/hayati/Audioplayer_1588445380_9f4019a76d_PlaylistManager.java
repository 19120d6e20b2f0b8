/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND adds
 * tracks from string-array resources to the current playlist, and SAVE writes it out. Each outcome
 * is reported through local broadcasts. Every status change goes through setStatus, which keeps
 * the value in a volatile field and also commits it to private SharedPreferences, so the static
 * helpers such as isLoading can read it from any context. A loaded or expanded playlist is kept in
 * the static lastPlaylist, which EXPAND and SAVE then work on, so it must be set first by LOAD or
 * setLastPlaylist. CANCEL is intercepted in onStartCommand on the main thread, which flags the
 * service and cancels the current loader and expander while the worker may still be busy.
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

public class Audioplayer_1588445380_9f4019a76d_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and caller. It is replaced by a successful load or expand and by
   * setLastPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist lastPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written from onStartCommand on the main thread and read on the worker thread, hence volatile.
   * Once set, every later LOAD or EXPAND handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Held in fields so that CANCEL and onDestroy can reach the expander and loader that are
   * currently working.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status set, used for the STATUS extra of broadcasts and by
   * onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1588445380_9f4019a76d_PlaylistManager()
  {
    super("Audioplayer_1588445380_9f4019a76d_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in load. An intent built without that extra would
   * default to one day instead.
   */
  static Intent loadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.LOAD", null, context, Audioplayer_1588445380_9f4019a76d_PlaylistManager.class);
    intent.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader
   * reports cancelled or failed, it returns null and leaves the status unchanged.
   */
  private Playlist load(String filename, long maxAge)
  {
    // A fresh loader for each call, published in the field before open so that a CANCEL arriving
    // during the read can mark it.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.loader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before open, so time spent reading does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Example: with maxAge 86,400,000 (one day), a timestamp 90,000,000 ms before now gives
          // STALE. A timestamp 1,000 ms after now gives age -1,000, which is also STALE.
          long age = now - this.loader.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // Only this path sets FRESH and notifies AudioService. The broadcast is left to
          // onHandleIntent.
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from one of the two catch blocks.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a PlaylistStatus
   * constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Matches the start of the action names, broadcast names and preferences file name, but not the
   * extra keys, which use a shorter prefix.
   */
  public static String getPrefix()
  {
    return "com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.";
  }
  
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED. Because the status is
   * SAVING while the loader runs, onDestroy leaves this save running.
   */
  private void save(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit is synchronous, so a getStatus call made right after this returns already sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Runs on the worker thread, so the blocking commit does not hold up the main thread.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is read from this.status, so callers set the error status before calling
   * this. The filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.elnorel.hayati.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts here and also in isSaving, so during an expand both of them report true.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, so it relies on onCreate having run first.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader in the middle of a save keeps running; only pending or running loads are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Unlike the loader, the expander is cancelled whatever the current status is.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set before the filename check, so a missing name moves from LOADING to
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME");
      // The one-day default applies only to intents that lack the extra; loadIntent always
      // supplies 0.
      long maxAge = intent.getLongExtra("com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist loadedPlaylist = load(fileName, maxAge);
        // A cancel request, a loader that reports cancelled, or a cancelled expander turns the
        // result into CANCELLED_LOADING, even if a playlist was read.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          // A playlist that was read becomes lastPlaylist and is announced with its filename and
          // id.
          if (loadedPlaylist != null)
          {
            if (loadedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              lastPlaylist = loadedPlaylist;
              broadcast.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", fileName);
              broadcast.putExtra("com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            return;
          }
          // A null result without cancellation carries the status left by load, such as STALE or
          // NOT_FOUND. If the loader reported failure, that status is still LOADING.
          Intent broadcast = new Intent();
          broadcast.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.elnorel.hayati.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is read once here, so a later change to it does not affect this
      // expansion.
      Playlist currentPlaylist = lastPlaylist;
      if (currentPlaylist != null)
      {
        String playlistId = currentPlaylist.id;
        boolean saveAfterExpanding = false;
        // Each id must name a string-array resource. getStringArray throws
        // Resources.NotFoundException for an id that names none, including the default 0.
        int filesResId = intent.getIntExtra("com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME");
        // Saving needs both the boolean extra and a filename other than "". A null filename still
        // passes this check and later makes save report ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A CANCEL that arrived earlier stops the expansion before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (currentPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before tracks are added, so a concurrent CANCEL can cancel it
            // mid-build. The metadata is copied from the current playlist.
            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.author = currentPlaylist.author;
              this.expander.album = currentPlaylist.album;
              this.expander.description = currentPlaylist.description;
              this.expander.artwork = currentPlaylist.artwork;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancellation seen after the build wins over any result it produced.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // On success the status is EXPANDED, AudioService is notified, and lastPlaylist is
        // replaced and announced. An optional save then overwrites the status with SAVED or
        // ERROR_SAVING.
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            lastPlaylist = expandedPlaylist;
            broadcast.putExtra("com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding)
          {
            save(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // Reached when no playlist was loaded or set before EXPAND.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever lastPlaylist currently holds; save sets SAVING again itself.
      setStatus(PlaylistStatus.SAVING);
      save(lastPlaylist, intent.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here rather than in the queue, so cancelling takes effect while the worker is still
    // busy. The CANCEL intent is still passed to super and queued, where onHandleIntent matches no
    // branch for it.
    if ((intent != null) && ("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
