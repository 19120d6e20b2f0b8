/*
 * A single-method callback, so a lambda can serve as one.
 */
package com.elnorel.hayati;

/**
 * Takes a track's metadata, or null when it has none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
