/*
 * Plain mutable state of one cache entry, written directly through its public fields; a fresh item
 * is READY, at progress 0, not cached, and has an empty file name rather than null.
 */
package com.elnorel.hayati;

/**
 * One entry of an AudioCacheMap: its status, download progress, whether its file is cached,
 * and that file's name in the cache directory.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean cached;
    public String fileName = "";

    /**
     * A new item with nothing set, for keys that have no entry.
     */
    public static CacheItem empty () { return new CacheItem (); }
}
