/*
 * An immutable holder: its one path is fixed at construction and may be null.
 */
package com.elnorel.hayati;

/**
 * What a TrackLookup found: the track's readable path, or null when it found none.
 */
public class LoadResult {
    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }
}
