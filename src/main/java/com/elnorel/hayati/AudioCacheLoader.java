/*
 * Handles one load request at a time on the IntentService worker thread. read pulls the whole
 * named file into memory, parses it as a JSON array and rebuilds an AudioCacheMap. The map is
 * registered with AudioCacheService only when the service was not stopped during the read. Every
 * outcome ends in one local broadcast whose action ends in the result name.
 */
package com.elnorel.hayati;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file named FILENAME, as AudioCacheSaver writes it, into an AudioCacheMap that
 * it registers under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is stopped, so work still running is reported CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader () { super ("AudioCacheLoader"); }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read (Context context, String filename) throws IOException, JSONException {
        // The whole file is buffered first because JSONArray parses a complete String, and it is
        // decoded as UTF-8 to match how AudioCacheSaver.write encodes it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        try (InputStream in = context.openFileInput (filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read (buffer)) >= 0) bytes.write (buffer, 0, n);
        }
        return AudioCacheMap.fromJson (new JSONArray (bytes.toString ("UTF-8")));
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read (this, filename);
            // Checked after the read, so a map read by a stopped service is never registered.
            if (cancelled) result = "CANCELLED";
            else {
                AudioCacheService.registerCache (filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException e) {
            e.printStackTrace ();
            result = "ERROR";
        }
        // Example action: the prefix plus LOADED; the request is passed along so its extras go
        // back with the result.
        AudioCacheSaver.broadcastResult (this, "com.elnorel.hayati.AudioCacheLoader.broadcast." + result, intent);
    }
}
