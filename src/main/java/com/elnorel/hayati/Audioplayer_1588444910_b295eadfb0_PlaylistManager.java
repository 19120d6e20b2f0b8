/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast whose action is getActionPrefix() plus
 * "broadcast." plus a suffix. onHandleIntent dispatches LOAD, EXPAND and SAVE, while a CANCEL
 * intent is acted on in onStartCommand on the main thread, so it takes effect while another intent
 * is still being handled. Every step records a PlaylistStatus through setStatus, which also writes
 * it to shared preferences so the static status helpers can read it from any ContextWrapper. The
 * static currentPlaylist links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it out, so EXPAND or SAVE with no playlist set ends in an error status.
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

public class Audioplayer_1588444910_b295eadfb0_PlaylistManager extends IntentService 
{
	/**
	 * Suffixes for broadcast actions, e.g. LOADED becomes
	 * "...PlaylistManager.broadcast.PLAYLIST_LOADED"; receivers must register that full string.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	
	/**
	 * Intent actions matched in onStartCommand and onHandleIntent; only LOAD has a factory method
	 * here.
	 */
	private static final String ACTION_EXPAND = "com.elnorel.hayati.Audioplayer_1588444910_b295eadfb0.PlaylistManager.action.EXPAND";	
	private static final String ACTION_CANCEL = "com.elnorel.hayati.Audioplayer_1588444910_b295eadfb0.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.elnorel.hayati.Audioplayer_1588444910_b295eadfb0.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.elnorel.hayati.Audioplayer_1588444910_b295eadfb0.PlaylistManager.action.SAVE";
	
	private static final String BROADCAST_ERROR = "ERROR";
	
	/**
	 * The four resource ids name string-array resources that EXPAND reads with getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnorel.hayati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.elnorel.hayati.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.elnorel.hayati.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnorel.hayati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnorel.hayati.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elnorel.hayati.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared-preferences file and key holding the name of the latest PlaylistStatus.
	 */
	private static final String SHAREDPREF_STATUS = "STATUS";
	private static final String SHAREDPREFS_NAME = "com.elnorel.hayati.Audioplayer_1588444910_b295eadfb0.PlaylistManager";
	
	/**
	 * Static, so the playlist outlives each service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;	
	
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy touch them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset within an instance, so once set every later LOAD or EXPAND handled by this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Kept in fields so the cancel paths can reach them; loader is also the object that writes
	 * files in savePlaylist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	public Audioplayer_1588444910_b295eadfb0_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1588444910_b295eadfb0_PlaylistManager");
	}

	static Intent createLoadIntent(Context c, String filename)
	{		
		Intent loadIntent=new Intent(ACTION_LOAD, null, c, Audioplayer_1588444910_b295eadfb0_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, whereas an intent without
		// this extra gets the 24-hour default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when open neither cancels nor fails and the file is fresh enough,
	 * and then also passes it to AudioService.onPlaylistLoaded; otherwise it returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret=null;			
			
		loader=new Playlist.PlaylistLoader();
		
		if (loader!=null)
		{
			try 
			{
				
				// Calculate current time in milliseconds
				long milliseconds=System.currentTimeMillis();
				
				// A missing file ends in NOT_FOUND, any other IOException in ERROR_LOADING; a
				// cancelled or failed loader returns null and leaves the status unchanged.
				loader.open(this, filename);
				if ((!loader.isCancelled()) && (!loader.isFailed()))
				{
					long fileMilliseconds=loader.timestamp;
					long elapsed=milliseconds-fileMilliseconds;
					
					// Example: with maxAge 86,400,000 and a file timestamp two hours old, elapsed
					// is 7,200,000, so the playlist is FRESH; a timestamp in the future gives a
					// negative elapsed and STALE unless maxAge is 0 or less.
					if ((maxAge<=0) || ((elapsed>=0) && (elapsed<=maxAge)))
					{
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else
						setStatus(PlaylistStatus.STALE);						
				}
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
			
		}
		
		return ret;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(getActionPrefix()+"broadcast."+BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * commit writes synchronously, which is tolerable because setStatus is only reached from
	 * onHandleIntent on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = this.getSharedPreferences(SHAREDPREFS_NAME, MODE_PRIVATE);

		if (sharedPrefs!=null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor!=null)
			{
				editor.putString(key, status.name());
				// Commit changes
				editor.commit();			
			}
		}		
		
	}
	
	/**
	 * The preferences copy is what getStatus and the static is* helpers read, since they have no
	 * service instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Store in memory
		this.status=status;
		// and in shared preferences
		this.saveStatus(SHAREDPREF_STATUS, status);
	}
	
	/**
	 * Sends the current status field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast the error
		Intent intent = new Intent();

		intent.setAction(getActionPrefix()+"broadcast."+BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without touching the file.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if ((p==null) || (filename==null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);				
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
						
			// Storing the saving loader in the field while status is SAVING keeps onDestroy from
			// marking it cancelled.
			loader=new Playlist.PlaylistLoader(p);
			
			if (loader==null)
				return;
			
			// Write the file
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);				
			}
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches a
	 * loader or expander that is busy in onHandleIntent; the CANCEL intent is still passed on and
	 * later handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent!=null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled=true;
			// If a loader or expander was running, cancel it
			if (loader!=null)
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander!=null)
				expander.cancel();
			// Stop this IntentService
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The loader is left alone while SAVING so a save in progress is not marked cancelled; the
	 * expander is cancelled whenever it is running or pending.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any running asynchronous tasks
		if (status!=PlaylistStatus.SAVING)
		{
			if ((loader!=null) && ((loader.isRunning()) || (loader.isPending())))
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander!=null) && ((expander.isRunning()) || (expander.isPending())))
				expander.cancel();
		
		super.onDestroy();		
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    
	    // onCreate runs before any intent is handled, so broadcaster is set for every send below.
	    broadcaster = LocalBroadcastManager.getInstance(this);	    	    
	}	

	@Override
	protected void onHandleIntent(Intent intent) 
	{				
		if (intent!=null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000L); // default is 24 hours
				
				if ((filename!=null) && (!"".equals(filename)))		
				{				
					Playlist p=loadPlaylist(filename, maxAge);

					// The instance flag is checked first, then the loader's and expander's own
					// cancelled state set by onStartCommand or onDestroy.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (((loader!=null) && (loader.isCancelled())) 
							|| ((expander!=null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; // was cleared
					}
					
					if (p!=null)
					{
						// Notify the loaded playlist
						Intent bintent = new Intent();

						bintent.setAction(getActionPrefix()+"broadcast."+BROADCAST_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist=p;
						
						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						
						broadcaster.sendBroadcast(bintent);
					}
					else
					{
						// Notify that the playlist wasn't loaded								
						Intent bintent = new Intent();

						bintent.setAction(getActionPrefix()+"broadcast."+BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);						

						broadcaster.sendBroadcast(bintent);						
					}						
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
								
				Playlist newPlaylist=null;				
				// Takes the static playlist once so the rest of this branch uses one value.
				Playlist origPlaylist=currentPlaylist;
				
				if (origPlaylist!=null)
				{
					String origPlaylistId = origPlaylist.id;
					
					int files=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
									
					// A null filename is not equal to "", so with SAVE_AFTER_EXPANDING true save
					// stays true and savePlaylist then reports ERROR_SAVING.
					boolean save=((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
													
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
					else
					{
						Resources resources=getResources();
						
						if (resources!=null)
						{
							expander=new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);

							if (expander!=null)
							{
								// Each of the four ids must name an existing string-array resource
								// for getStringArray to return.
								String[] items=resources.getStringArray(files);
								String[] songTitles=resources.getStringArray(titles);
								String[] descriptionList=resources.getStringArray(descriptions);
								String[] trackTypeList=resources.getStringArray(trackTypes);
								
								// Copies metadata from the original so the expanded playlist keeps
								// it; id and title went into the constructor.
								expander.description=origPlaylist.description;
								expander.author=origPlaylist.author;
								expander.album=origPlaylist.album;
								expander.artwork=origPlaylist.artwork;

								newPlaylist=expander.addTracks(items, songTitles, descriptionList, trackTypeList).build();																			
							}						
						}
					}
					
					if ((expander!=null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return; // was cleared
					}
					else if (newPlaylist!=null)
					{				
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist!=null)
						{
							Intent bintent = new Intent();

							bintent.setAction(getActionPrefix()+"broadcast."+BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting, so receivers and a later SAVE see the
							// expanded playlist.
							currentPlaylist=newPlaylist;
							bintent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcaster.sendBroadcast(bintent);
						}							
						
						// Saving runs after the EXPANDED broadcast, on this same worker thread.
						if (save)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);					
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}		
			else if (ACTION_SAVE.equals(action))
			{				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static playlist holds; if none has been set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			}			
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}	
	
    /**
     * These helpers read the persisted status, so they answer even when no service instance is
     * running.
     */
    static boolean isExpanding(ContextWrapper c)
    {
    	return getStatus(c)==PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
    	PlaylistStatus status=getStatus(c);
    	return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
    	PlaylistStatus status=getStatus(c);
    	return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix()
    {
    	return "com.elnorel.hayati.Audioplayer_1588444910_b295eadfb0.PlaylistManager.";
    }
    
    /**
     * Returns UNKNOWN when the key was never written; otherwise valueOf maps back the enum name
     * stored by saveStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
    	PlaylistStatus ret=PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPrefs = c.getSharedPreferences(SHAREDPREFS_NAME, MODE_PRIVATE);
    	
		if ((sharedPrefs!=null) && (sharedPrefs.contains(SHAREDPREF_STATUS)))
			ret = PlaylistStatus.valueOf(sharedPrefs.getString(SHAREDPREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	
    	return ret;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist p)
    {
    	currentPlaylist=p;
    }
}
