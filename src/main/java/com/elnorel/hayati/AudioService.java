package com.elnorel.hayati;

import android.app.Service;

/**
 * Plays the tracks of the playlist that the PlaylistManagers hand over.
 * (Outline: filled in with the playback issue.)
 */
public abstract class AudioService extends Service {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
