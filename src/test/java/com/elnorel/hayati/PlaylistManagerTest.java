/*
 * Exercises the PlaylistManager service one intent at a time, without its worker thread. setUp
 * clears the static current playlist, registers a recorder for the service's local broadcasts and
 * builds one service instance. handle runs an intent through onHandleIntent, idles the main looper
 * so LocalBroadcastManager delivers, and returns the last broadcast. Actions are named as the
 * prefix plus "action." or "broadcast.", and extras use EXTRA keys. The tests check the outcomes
 * of LOAD, EXPAND, SAVE and CANCEL, the STATUS extra on each broadcast, and the status kept in
 * shared preferences.
 */
package com.elnorel.hayati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name; action()
     * strips the prefix back off.
     */
    private static final String PREFIX = Audioplayer_1588447289_554db2c1ae_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this fixed string plus a name and do not follow the prefix, so every service
     * copy in the cancel-per-copy test reads and writes the same keys.
     */
    private static final String EXTRA = "com.elnorel.hayati.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Appends every broadcast that matches a registered filter; handle clears the list before each
     * intent.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Audioplayer_1588447289_554db2c1ae_PlaylistManager service;

    @Before
    public void setUp() {
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Registers all five broadcast names the tests expect, so handle can return whichever one
        // came last.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers sendBroadcast calls through the main looper, which is why
        // handle idles before reading the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // One instance serves the whole test, so a CANCEL given to it through onStartCommand still
        // applies when later intents are handled.
        service = Robolectric.buildService(Audioplayer_1588447289_554db2c1ae_PlaylistManager.class).create().get();
    }

    /** Runs one intent as the service's worker would and gives the broadcast it sent last. */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // An intent that sends no broadcast makes get throw IndexOutOfBoundsException, so each
        // handled intent is expected to broadcast at least once.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent intent) {
        // Assumes the action begins with PREFIX, which holds for every broadcast the setUp filter
        // admits.
        return intent.getAction().substring(PREFIX.length());
    }

    private Intent load(String filename, long maxAge) {
        // maxAge is put as a long extra; the stale case uses 60_000 and the other cases use 0.
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String filename) {
        // Names the four resource arrays the tracks are built from and the file to save to, and
        // asks for a save once expanding is done.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String filename, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), filename))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandBuildsTheResourceTracksAndSavesThemForTheNextLoad() throws IOException {
        // A playlist set before EXPAND keeps its id, title and author; the expansion adds the
        // resource tracks to it.
        Playlist first = new Playlist("p1", "First");
        first.author = "Elnorel";
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(first);

        // With SAVE_AFTER_EXPANDING, the service broadcasts PLAYLIST_EXPANDED first and
        // PLAYLIST_SAVED last.
        Intent saved = handle(expand("list.json"));
        assertEquals("broadcast.PLAYLIST_SAVED", action(saved));
        assertEquals("broadcast.PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        Playlist expanded = Audioplayer_1588447289_554db2c1ae_PlaylistManager.getCurrentPlaylist();
        assertEquals("Elnorel", expanded.author);
        assertEquals(3, expanded.tracks.size());
        assertEquals("River", expanded.tracks.get(1).title);
        assertEquals("river.mp3", expanded.tracks.get(1).path);
        assertEquals("Water over stones", expanded.tracks.get(1).description);

        // Clearing the static playlist makes the LOAD read list.json back, so the checks below see
        // what was saved.
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audioplayer_1588447289_554db2c1ae_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals("broadcast.PLAYLIST_LOADED", action(loaded));
        // The PLAYLIST_LOADED broadcast carries the loaded playlist's id, p1 as set above.
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588447289_554db2c1ae_PlaylistManager.readStatus(app));
        Playlist playlist = Audioplayer_1588447289_554db2c1ae_PlaylistManager.getCurrentPlaylist();
        assertEquals("First", playlist.title);
        assertEquals("Night", playlist.tracks.get(2).title);
        // Track types come from playlist_track_types; the third track's type is sound.
        assertEquals("sound", playlist.tracks.get(2).type);

        // the loaded playlist went to AudioService: a PLAY that names no track plays its first
        Host host = new Host();
        host.holdTrack("morning.mp3", null, null, null);
        // Host picks this started intent up and routes it to a new SoundboardService by its class
        // name.
        app.startService(new Intent("com.elnorel.hayati.soundboard.action.PLAY", null, app, SoundboardService.class));
        host.runStartedServices();
        assertEquals("Morning", host.player.getCurrentTitle());
    }

    @Test
    public void aLoadThatFindsNoUsablePlaylistSaysWhy() throws IOException {
        // The stored timestamp of 1000 ms after the epoch is far older than the 60_000 ms max age,
        // so the file is STALE and nothing becomes current.
        write("old.json", "{\"id\":\"p\",\"title\":\"t\",\"timestamp\":1000,\"tracks\":[]}");
        Intent stale = handle(load("old.json", 60_000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1588447289_554db2c1ae_PlaylistManager.getCurrentPlaylist());

        // NOT_FOUND echoes the requested file name in the FILENAME extra.
        Intent missing = handle(load("missing.json", 0L));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.json", missing.getStringExtra(EXTRA + "FILENAME"));

        // Text that is not JSON ends as ERROR_LOADING.
        write("broken.json", "{not json");
        assertEquals("ERROR_LOADING", handle(load("broken.json", 0L)).getStringExtra(EXTRA + "STATUS"));

        // A null file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and the
        // stored status is not left in a loading state.
        Intent unnamed = handle(load(null, 0L));
        assertEquals("broadcast.ERROR", action(unnamed));
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audioplayer_1588447289_554db2c1ae_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistAreErrors() {
        // setUp cleared the current playlist, so there is nothing to expand or save.
        Intent expandError = handle(expand("list.json"));
        assertEquals("broadcast.ERROR", action(expandError));
        assertEquals("ERROR_EXPANDING", expandError.getStringExtra(EXTRA + "STATUS"));

        Intent saveError = handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals("ERROR_SAVING", saveError.getStringExtra(EXTRA + "STATUS"));
        // A failed SAVE writes no file.
        assertFalse(new File(app.getFilesDir(), "list.json").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // A playlist with no tracks still saves, and the stored status becomes SAVED.
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(new Playlist("p2", "Second"));
        Intent saved = handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "second.json"));
        assertEquals("broadcast.PLAYLIST_SAVED", action(saved));
        assertTrue(new File(app.getFilesDir(), "second.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588447289_554db2c1ae_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheLoadsThatFollow() throws IOException {
        write("list.json", "{\"id\":\"p\",\"title\":\"t\",\"timestamp\":1000,\"tracks\":[]}");
        // CANCEL goes through onStartCommand, so it takes hold on this instance at start time,
        // before the LOAD is handled.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Intent cancelled = handle(load("list.json", 0L));
        assertEquals("broadcast.ERROR", action(cancelled));
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        // The cancelled LOAD leaves no current playlist, even though list.json is valid.
        assertNull(Audioplayer_1588447289_554db2c1ae_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anExpandHandledAfterACancelEndsCancelledInEveryCopy() throws Exception {
        write("list.json", "{\"id\":\"p\",\"title\":\"t\",\"timestamp\":1000,\"tracks\":[]}");
        // Each tag names one Audioplayer_<tag>_PlaylistManager class, and the same cancel scenario
        // is run against every one.
        String[] tags = {"1588440545_9a8064b308", "1588444178_45d72dc627", "1588444479_f066cc09b3", "1588444910_b295eadfb0",
                "1588445237_40c952d3a8", "1588445380_9f4019a76d", "1588445702_3c4c137298", "1588446013_e424c3952c",
                "1588446443_bd39deacc4", "1588446839_950a213c9d", "1588447289_554db2c1ae", "1588453786_0365723e13"};
        IntentFilter errors = new IntentFilter();
        for (String tag : tags) {
            // The recorder also listens for each copy's ERROR broadcast, whose prefix follows the
            // same form as PREFIX.
            errors.addAction("com.elnorel.hayati.Audioplayer_" + tag + ".PlaylistManager.broadcast.ERROR");
        }
        errors.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, errors);
        for (String tag : tags) {
            String prefix = "com.elnorel.hayati.Audioplayer_" + tag + ".PlaylistManager.";
            // The copies are reached by name, and their onHandleIntent by reflection with
            // setAccessible; getDeclaredMethod needs each class to declare that method itself.
            IntentService copy = Robolectric.buildService(Class.forName("com.elnorel.hayati.Audioplayer_" + tag + "_PlaylistManager")
                    .asSubclass(IntentService.class)).create().get();
            Method onHandleIntent = copy.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // the copy holds a loaded playlist, then a CANCEL comes before its EXPAND is handled
            onHandleIntent.invoke(copy, new Intent(load("list.json", 0L)).setAction(prefix + "action.LOAD"));
            copy.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            // Clearing after the CANCEL leaves only the EXPAND's broadcasts to check.
            broadcasts.clear();
            onHandleIntent.invoke(copy, new Intent(expand("")).setAction(prefix + "action.EXPAND"));
            shadowOf(Looper.getMainLooper()).idle();
            // Passing the tag as the assertion message names the copy that fails.
            assertEquals(tag, "CANCELLED_EXPANDING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void theStatusHelpersReadTheStoredStatus() {
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(new Playlist("p3", "Third"));
        // Built here but handled only at the end, after the status has been forced to EXPANDING.
        Intent intent = expand("");
        // A SAVE with no FILENAME extra fails and leaves ERROR_SAVING as the stored status.
        service.onHandleIntent(new Intent(PREFIX + "action.SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1588447289_554db2c1ae_PlaylistManager.readStatus(app));
        // An error status counts as neither saving nor expanding.
        assertFalse(Audioplayer_1588447289_554db2c1ae_PlaylistManager.isSavingOrExpanding(app));
        // Writes the status straight into the preferences the helpers read, under the key STATUS,
        // to set EXPANDING without running an expand.
        app.getSharedPreferences("com.elnorel.hayati.Audioplayer_1588447289_554db2c1ae.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING satisfies all three helpers.
        assertTrue(Audioplayer_1588447289_554db2c1ae_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1588447289_554db2c1ae_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1588447289_554db2c1ae_PlaylistManager.isSavingOrExpanding(app));
        // an empty file name expands without saving
        assertEquals("broadcast.PLAYLIST_EXPANDED", action(handle(intent)));
        // Finishing the expand replaces the forced EXPANDING status with EXPANDED.
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1588447289_554db2c1ae_PlaylistManager.readStatus(app));
    }
}
