/*
 * Stands in for the device around the app in Robolectric tests. holdTrack writes a small file into
 * the files dir and registers a duration and optional metadata for its path with the media
 * shadows, so that playback and metadata lookups find it. runStartedServices drains the queue of
 * started-service intents. It sends SoundboardService intents to one shared instance and every
 * other intent to a new PlaylistManager, idling the main looper around each so that broadcasts and
 * posted work arrive in order.
 */
package com.elnorel.hayati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Does the host's part for the app under Robolectric: holds the tracks' media as a device would
 * and runs the services that the app starts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first SoundboardService intent and reused afterwards, so playback state
     * persists across runStartedServices calls and tests can read it; null until then.
     */
    SoundboardService player;

    /** Puts a track file in the app's files dir, playable for a minute, with the given metadata. */
    File holdTrack(String name, String artist, String album, String year) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Registers a 60_000 ms duration with no preparation delay, keyed by the file's path; the
        // three bytes written above carry no media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // A null artist registers no metadata at all, so any album and year passed with it are
        // dropped.
        if (artist != null) {
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
        return file;
    }

    /** Runs every service the app has started, in order, then delivers what they posted. */
    void runStartedServices() {
        // Runs work already posted to the main looper first, so that services it starts are in the
        // queue when the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call pops one intent, so services started while an earlier one is handled are
        // picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SoundboardService.class.getName())) {
                if (player == null) {
                    player = Robolectric.buildService(SoundboardService.class).create().get();
                }
                player.onStartCommand(intent, 0, 1);
            } else {
                // Any other component is taken to be the PlaylistManager; a new instance runs
                // onHandleIntent directly on the test thread rather than on a worker.
                Robolectric.buildService(Audioplayer_1588447289_554db2c1ae_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            // Idling after each intent lets the broadcasts it sent reach their receivers before
            // the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
