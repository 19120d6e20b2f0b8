/*
 * Applies one finished download to a cache file on the worker thread. It takes the registered map,
 * or reads the file into an unregistered map, then records KEY's file, flag and status. It writes
 * the whole map back through AudioCacheSaver.write and so shares that method's lock.
 */
package com.elnorel.hayati;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its map
 * in memory when one is registered under that name, else the file's content) and saves the file.
 * It broadcasts SAVED, CANCELLED or ERROR with the request's extras: KEY, PATH and the autoplay
 * ones. It is started with startForegroundService, so it goes to the foreground as it starts.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set when the service is stopped, so work still running is reported CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater () { super ("AudioCacheUpdater"); }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        startForeground (R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification (this));
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.elnorel.hayati.AudioCacheUpdater.action.SET_DOWNLOADED".equals (intent.getAction ())) return;
        String filename = intent.getStringExtra ("com.elnorel.hayati.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra ("com.elnorel.hayati.extra.KEY");
        String path = intent.getStringExtra ("com.elnorel.hayati.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache (filename);
            // A missing file throws FileNotFoundException, which is an IOException, so the result
            // is ERROR.
            if (map == null) map = AudioCacheLoader.read (this, filename);
            if (cancelled) result = "CANCELLED";
            else {
                // Only the last path segment is kept, because AudioCacheMap.getPath joins the name
                // with the cache directory: a PATH ending in audio/abc stores abc.
                map.setFileName (key, new File (path).getName ());
                map.setCached (key, true);
                // Set last, so a status listener told of DOWNLOADED already finds the file name
                // and flag in place.
                map.setStatus (key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write (this, filename, map);
                result = "SAVED";
            }
        }
        catch (IOException | JSONException e) {
            e.printStackTrace ();
        }
        AudioCacheSaver.broadcastResult (this, "com.elnorel.hayati.AudioCacheUpdater.broadcast." + result, intent);
    }
}
