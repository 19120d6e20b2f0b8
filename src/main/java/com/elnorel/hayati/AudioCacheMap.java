/*
 * Keeps the entries in a LinkedHashMap in access order, so every get or put made through item,
 * getItem or a setter marks an entry as used. The put that pushes the size past maxSize evicts the
 * eldest entry and starts an asynchronous delete of its file. Writers create an entry on first
 * touch, while readers get an empty item instead. toJson and fromJson turn the map into the saved
 * JSON array and back, keeping the order from least to most recently used.
 */
package com.elnorel.hayati;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache entries, keyed by URL: each with its status, progress, cached flag and the
 * name of its file in the cache directory. It holds at most the number of entries it was made
 * with; past that the least recently used entry is dropped, and its file deleted and reported
 * to deleteListener. Status changes are reported to statusListener. Savers and updaters use it
 * from worker threads, so its methods are synchronized.
 */
public class AudioCacheMap {
    /**
     * Told, on the main thread, whether the file of a dropped entry was deleted.
     */
    public interface DeleteListener {
        void onDeleted (String cacheKey, String filename, boolean ok);
    }

    /**
     * With maxSize 0, every put drops the entry it has just added, so EMPTY never holds anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap (0, null);

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap (final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem> (16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry (Map.Entry<String, CacheItem> eldest) {
                // Runs after each put: with maxSize 2, putting a third key drops whichever of the
                // other two was used least recently.
                if (size () <= maxSize) return false;
                deleteFile (eldest.getKey (), getPath (eldest.getValue ()));
                return true;
            }
        };
    }

    private void deleteFile (final String key, final String path) {
        // An empty path means the entry has no file, and a file that is already gone needs no
        // delete, so neither case is reported to the listener.
        if (path.length () > 0 && new File (path).exists ()) {
            new FileDeleter (new FileDeleter.DeleteCallback () {
                @Override
                public final void onComplete (boolean fileDeleted) {
                    // Read when the delete completes, so a listener set after the eviction is
                    // still told; read once, so the null check and the call see the same value.
                    final DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDeleted (key, path, fileDeleted);
                }
            }).execute (path);
        }
    }

    /**
     * "audio" in the temporary-file directory, which Android sets to the app's cache directory.
     */
    public String getDirectory () {
        return new File (System.getProperty ("java.io.tmpdir"), "audio").getPath ();
    }

    private String getPath (CacheItem item) {
        if (item.fileName.length () == 0) return "";
        return new File (getDirectory (), item.fileName).getPath ();
    }

    /**
     * The entry for key, made when there is none.
     */
    private CacheItem item (String key) {
        // The get marks an existing entry as most recently used; the put of a new entry may evict
        // the least recently used one.
        CacheItem item = items.get (key);
        if (item == null) {
            item = new CacheItem ();
            items.put (key, item);
        }
        return item;
    }

    public synchronized void setStatus (String key, CacheItem.Status status) {
        CacheItem item = item (key);
        // Only a real change is reported, so setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            final AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged (key, status);
        }
    }

    public synchronized void setProgress (String key, int progress) { item (key).progress = progress; }

    public synchronized void setProgressAndStatus (String key, int progress, CacheItem.Status status) {
        item (key).progress = progress;
        setStatus (key, status);
    }

    public synchronized void setCached (String key, boolean cached) { item (key).cached = cached; }

    public synchronized void setFileName (String key, String fileName) { item (key).fileName = fileName; }

    /**
     * A new name, so a download never writes over the file of an earlier one.
     */
    public String createFileName (String key) { return UUID.randomUUID ().toString (); }

    /**
     * containsKey does not count as a use, so it leaves the eviction order as it is.
     */
    public synchronized boolean contains (String key) { return items.containsKey (key); }

    /**
     * An empty item for keys that have no entry.
     */
    public synchronized CacheItem getItem (String key) {
        // Counts as a use, so reading an item also moves it away from eviction.
        CacheItem item = items.get (key);
        return item != null ? item : CacheItem.empty ();
    }

    public CacheItem.Status getStatus (String key) { return getItem (key).status; }

    public boolean isCached (String key) { return getItem (key).cached; }

    /**
     * "" when key has no file name.
     */
    public String getPath (String key) { return getPath (getItem (key)); }

    /**
     * Where FileDownloader writes the file of key until it is complete.
     */
    public String getTempPath (String key) {
        String path = getPath (key);
        // Example: file name abc gives the cache directory's abc plus FileDownloader.TEMP_SUFFIX;
        // with no file name the result is "" rather than a bare suffix.
        return path.length () > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    /**
     * Takes in the entries of other; those replace entries here under the same keys.
     */
    public synchronized void merge (AudioCacheMap other) {
        // Each put is an access and can evict, so a merge past maxSize drops the least recently
        // used entries, including entries just taken in; the CacheItem objects are shared with
        // other, not copied.
        items.putAll (other.items);
    }

    synchronized JSONArray toJson () throws JSONException {
        JSONArray array = new JSONArray ();
        // Iterating the entry set does not reorder it, so the array runs from least to most
        // recently used.
        for (Map.Entry<String, CacheItem> entry : items.entrySet ()) {
            CacheItem item = entry.getValue ();
            array.put (new JSONObject ()
                    .put ("key", entry.getKey ())
                    .put ("status", item.status.name ())
                    .put ("progress", item.progress)
                    .put ("cached", item.cached)
                    .put ("fileName", item.fileName));
        }
        return array;
    }

    static AudioCacheMap fromJson (JSONArray array) throws JSONException {
        // Sized by the default cache size: a file with more entries loses its oldest entries while
        // loading, and their files are deleted without any listener being told, since
        // deleteListener is still null.
        AudioCacheMap map = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), null);
        for (int i = 0; i < array.length (); i++) {
            JSONObject entry = array.getJSONObject (i);
            // Entries are created in array order, which restores the saved recency order; a key
            // listed twice keeps its last values.
            CacheItem item = map.item (entry.getString ("key"));
            item.status = CacheItem.Status.valueOf (entry.getString ("status"));
            item.progress = entry.getInt ("progress");
            item.cached = entry.getBoolean ("cached");
            item.fileName = entry.getString ("fileName");
        }
        return map;
    }
}
