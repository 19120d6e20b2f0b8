/*
 * Handles each save request on the IntentService worker thread after putting the service in the
 * foreground. It finds the map that AudioCacheService has registered under the file name and
 * writes that map's JSON with write. Its static helpers are shared: AudioCacheLoader and
 * AudioCacheUpdater use broadcastResult, and the updater also uses write and buildNotification.
 */
package com.elnorel.hayati;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's file of that name, as a JSON
 * array of its entries, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started
 * with startForegroundService, so it goes to the foreground as it starts.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set when the service is stopped, so work still running is reported CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver () { super ("AudioCacheSaver"); }

    /**
     * The notification of the cache services that run in the foreground, on the channel that
     * AudioCacheService creates.
     */
    static Notification buildNotification (Context context) {
        // The same notification serves both the saver and the updater, each under its own id.
        return new NotificationCompat.Builder (context, "audio_cache")
                .setContentTitle (context.getString (R.string.status_saving_audio_cache))
                .setSmallIcon (android.R.drawable.stat_notify_sync)
                .build ();
    }

    /**
     * Synchronized, so the saver and the updater never write a file at the same time.
     */
    static synchronized void write (Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // A static synchronized method locks on the AudioCacheSaver class, the lock every caller
        // shares; MODE_PRIVATE replaces the file's earlier content.
        try (OutputStream out = context.openFileOutput (filename, MODE_PRIVATE)) {
            out.write (map.toJson ().toString ().getBytes ("UTF-8"));
        }
    }

    /**
     * Broadcasts a cache service's result, with the request's extras.
     */
    static void broadcastResult (Context context, String action, Intent request) {
        Intent broadcast = new Intent (action);
        // A receiver's filter must include CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can tell which file or key the result
        // is for.
        broadcast.putExtras (request);
        LocalBroadcastManager.getInstance (context).sendBroadcast (broadcast);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Called before the intent is queued, so the service enters the foreground within the time
        // allowed after startForegroundService.
        startForeground (R.id.audio_cache_saver_notification, buildNotification (this));
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
        // ERROR stays the result when no map is registered under the name or when the write fails.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.findCache (filename);
        // Checked before writing, so a stopped service writes nothing.
        if (cancelled) result = "CANCELLED";
        else if (map != null) {
            try {
                write (this, filename, map);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                e.printStackTrace ();
            }
        }
        AudioCacheSaver.broadcastResult (this, "com.elnorel.hayati.AudioCacheSaver.broadcast." + result, intent);
    }
}
