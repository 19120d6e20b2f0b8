/*
 * Declares the calls a client makes on the audio cache, every item call keyed by the same string
 * key: choosing and merging cache files, setting an item's status, progress and flag, starting,
 * cancelling and deleting downloads, and looking up items and their paths. A StatusListener
 * receives each status change of an item in the current cache.
 */
package com.elnorel.hayati;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: the state of its items, downloads, deletes
 * and the cache file in use.
 */
public interface AudioCacheController {
    /**
     * Told of every status change of an item in the current cache.
     */
    interface StatusListener {
        void onStatusChanged (String key, CacheItem.Status status);
    }

    void selectFile (String filename);
    void mergeAndDelete (String filename);

    void setItemStatus (String key, CacheItem.Status status);
    void setItemProgress (String key, int progress);
    void setItemProgressWithStatus (String key, int progress, CacheItem.Status status);
    void setItemFlag (String key, boolean on);

    boolean download (String key);
    boolean requestDownload (String key, boolean force, boolean play, PendingIntent playIntent);
    void cancelDownload (String key);
    boolean deleteItem (String key);

    CacheItem getCacheItem (String key);
    boolean containsItem (String key);
    boolean isInCache (String key);
    String getItemPath (String key);
    String getItemTempPath (String key);
    String getCacheDirectory ();
}
