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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand. Results go out as local broadcasts, and each status change is also
 * stored in shared preferences.
 */
public class Audioplayer_1588445380_9f4019a76d_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance. A successful load or expand sets it; EXPAND
   * and SAVE read it.
   */
  private static Playlist lastPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * onStartCommand writes this on the main thread while onHandleIntent reads it on the worker
   * thread. It is only ever set to true for this instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1588445380_9f4019a76d_PlaylistManager()
  {
    super("Audioplayer_1588445380_9f4019a76d_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in load. An intent without the extra gets the
   * 24-hour default instead.
   */
  static Intent loadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1588445380_9f4019a76d_PlaylistManager.class);
    localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader
   * reports cancelled or failed, it returns null and leaves the status unchanged.
   */
  private Playlist load(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localStatus;
      try
      {
        // Taken before reading, so the age also covers the time the load itself takes.
        long l = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // For example, now 10,000 and modified at 4,000 give an age of 6,000. With a max age of
          // 5,000 that counts as STALE.
          long age = l - this.loader.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the status stored by setStatus, so other components can ask without a service instance.
   * Gives UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // A stored string that is not a PlaylistStatus constant name makes valueOf throw
      // IllegalArgumentException.
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getPrefix()
  {
    return "com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.";
  }
  
  static void setLastPlaylist(Playlist paramPlaylist)
  {
    lastPlaylist = paramPlaylist;
  }
  
  private void save(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty file name ends in ERROR_SAVING. A null name also leaves
    // FILENAME out of the error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the field and the stored value in step. broadcastError reads the field, so this must run
   * before it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Carries whatever status was set last, so callers set the error status first.
    localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here, and as saving in isSaving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader in the middle of a save keeps running; only pending or running loads are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if ("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME");
      // 86,400,000 ms is 24 hours. loadIntent overrides it with 0.
      long maxAge = paramIntent.getLongExtra("com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // A missing or empty file name skips loading and reports ERROR_LOADING.
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist localPlaylist = load(fileName, maxAge);
        // A cancel request, a loader that reports cancelled, or a cancelled expander turns the
        // result into CANCELLED_LOADING, even if a playlist was read.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast so receivers calling getLastPlaylist see the new
              // playlist.
              lastPlaylist = localPlaylist;
              localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", fileName);
              localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            return;
          }
          Intent localIntent = new Intent();
          localIntent.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when
          // load returned null without setting a status.
          localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(localIntent);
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
      Playlist currentPlaylist = lastPlaylist;
      if (currentPlaylist != null)
      {
        // Kept so the cancel and error broadcasts can still name the playlist.
        String playlistId = currentPlaylist.id;
        boolean saveAfterExpanding = false;
        // A missing extra gives 0, which is not a valid resource id, so getStringArray throws
        // Resources.NotFoundException.
        int filesResId = paramIntent.getIntExtra("com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = paramIntent.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME");
        // A null file name passes this test, and save then reports ERROR_SAVING.
        if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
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
            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.author = currentPlaylist.author;
              localExpander.album = currentPlaylist.album;
              localExpander.description = currentPlaylist.description;
              localExpander.artwork = currentPlaylist.artwork;
              expandedPlaylist = localExpander.addTracks(files, titles, descriptions, trackTypes).build();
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
        // onStartCommand may cancel the expander while build runs, so this is checked after
        // building.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced before the broadcast so receivers read the expanded playlist through
            // getLastPlaylist.
            lastPlaylist = expandedPlaylist;
            localIntent.putExtra("com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent);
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
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // If no playlist has been loaded or expanded yet, save reports ERROR_SAVING.
      save(lastPlaylist, paramIntent.getStringExtra("com.elnorel.hayati.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // onHandleIntent takes intents one by one, so a queued CANCEL would wait behind the running
    // job. It is acted on here instead, as soon as it arrives. The intent is still queued
    // afterwards, and onHandleIntent ignores it.
    if ((paramIntent != null) && ("com.elnorel.hayati.Audioplayer_1588445380_9f4019a76d.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
