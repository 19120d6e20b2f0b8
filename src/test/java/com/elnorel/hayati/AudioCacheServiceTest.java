/*
 * Drives AudioCacheService directly through onStartCommand and its public methods, while the
 * intents it starts for FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * are taken off Robolectric's list of started services and run by hand with run. A local HTTP
 * server serves a fixed 20000-byte body, optionally holding back all but the first 1000 bytes
 * behind gate, and a receiver records the action of every AudioCache broadcast. Downloads run on
 * worker threads and broadcasts are delivered on the main looper, so each step waits with await,
 * which alternates idling the looper and sleeping.
 */
package com.elnorel.hayati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with the services it starts, against an HTTP server on 127.0.0.1. Started
 * services are run by the tests, one intent at a time.
 */
@RunWith (RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    // Prefixes for the service's command actions, its broadcasts and the extras; PLAY is the
    // action of the autoplay PendingIntent.
    private static final String ACTION = "com.elnorel.hayati.AudioCache.action.";
    private static final String BROADCAST = "com.elnorel.hayati.AudioCache.broadcast.";
    private static final String EXTRA = "com.elnorel.hayati.extra.";
    private static final String PLAY = "com.elnorel.hayati.test.PLAY";
    // Each byte is its index cast to byte, so index 300 holds 44, and a shifted or truncated copy
    // fails the byte-by-byte comparison.
    private static final byte[] AUDIO = new byte[20000];
    static {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    }

    // Filled on the main looper as broadcasts arrive, in arrival order; the tests search or count
    // its action strings.
    private final List<String> received = new ArrayList<> ();
    private final BroadcastReceiver recorder = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent) { received.add (intent.getAction ()); }
    };
    /** Holds back the second half of /slow.mp3 until it opens. */
    private final CountDownLatch gate = new CountDownLatch (1);
    private HttpServer server;
    private String base;
    private String tmpdir;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp () throws IOException {
        app = RuntimeEnvironment.getApplication ();
        // Android sets java.io.tmpdir to the app's cache directory, which holds the audio cache.
        tmpdir = System.getProperty ("java.io.tmpdir");
        System.setProperty ("java.io.tmpdir", app.getCacheDir ().getPath ());
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
        // One thread per request, so a gated /slow.mp3 does not hold up any other request.
        server.setExecutor (Executors.newCachedThreadPool ());
        server.createContext ("/song.mp3", exchange -> answer (exchange, "audio/mpeg", false));
        server.createContext ("/slow.mp3", exchange -> answer (exchange, "audio/mpeg", true));
        server.createContext ("/page.mp3", exchange -> answer (exchange, "text/html; charset=utf-8", false));
        server.start ();
        base = "http://127.0.0.1:" + server.getAddress ().getPort ();
        IntentFilter filter = new IntentFilter ();
        // PROGRESS and CANCELLED are not listed, so they never reach received; the tests see a
        // cancel through the item's status instead.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction (BROADCAST + action);
        }
        // A filter that lacks a category an intent carries does not match that intent, so
        // CATEGORY_DEFAULT is added for broadcasts that carry it.
        filter.addCategory (Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance (app).registerReceiver (recorder, filter);
        // Only created: commands go straight to onStartCommand through command, so no start intent
        // is queued for the service itself.
        controller = Robolectric.buildService (AudioCacheService.class).create ();
        service = controller.get ();
    }

    @After
    public void tearDown () {
        // Releases any handler still waiting at the gate so it can finish, since stop(0) does not
        // wait for open exchanges.
        gate.countDown ();
        server.stop (0);
        // The receivers and the registry of cache files outlive a test; the service's go in onDestroy.
        controller.destroy ();
        LocalBroadcastManager.getInstance (app).unregisterReceiver (recorder);
        // Clears the registrations for every file name the tests use, so the next test starts with
        // none.
        for (String name : new String[] {"a", "b", "new"}) AudioCacheService.registerCache (name, null);
        System.setProperty ("java.io.tmpdir", tmpdir);
    }

    // Declares the full 20000 bytes and flushes the first 1000, so the client gets a first chunk
    // at once; when gated, it waits up to five seconds before sending the rest.
    private void answer (HttpExchange exchange, String type, boolean gated) {
        // Errors are ignored, since a client that disconnects, for example after a cancel, makes
        // the remaining write fail.
        try (OutputStream out = exchange.getResponseBody ()) {
            exchange.getResponseHeaders ().set ("Content-Type", type);
            exchange.sendResponseHeaders (200, AUDIO.length);
            out.write (AUDIO, 0, 1000);
            out.flush ();
            if (gated) gate.await (5, TimeUnit.SECONDS);
            out.write (AUDIO, 1000, AUDIO.length - 1000);
        }
        catch (IOException | InterruptedException ignored) { }
    }

    private void command (String action, String key) {
        // Puts key in FROM_URI and calls onStartCommand directly on the test thread, always with
        // startId 1.
        service.onStartCommand (new Intent (ACTION + action).putExtra (EXTRA + "FROM_URI", key), 0, 1);
    }

    /**
     * Runs the next started service of class c, skipping others started before it.
     */
    private <T extends Service> ServiceController<T> run (Class<T> c) {
        Intent intent;
        // Each call removes one intent from the started list; if no matching intent is left, it
        // gets null and the test fails with a NullPointerException.
        do intent = shadowOf (app).getNextStartedService ();
        while (!c.getName ().equals (intent.getComponent ().getClassName ()));
        // A new instance on every call; startCommand hands the intent to onStartCommand, and for
        // an IntentService the work then runs on its worker thread, hence the waits after run.
        return Robolectric.buildService (c, intent).create ().startCommand (0, 1);
    }

    /**
     * Lets the worker threads and the main looper run until done, for at most five seconds.
     */
    private static void await (BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms make the five-second limit; idling runs everything queued on the
        // main looper, including the delivery of local broadcasts.
        for (int i = 0; i < 500 && !done.getAsBoolean (); i++) {
            shadowOf (Looper.getMainLooper ()).idle ();
            Thread.sleep (10);
        }
        // Fails the test when the condition is still false after the last round.
        assertTrue (done.getAsBoolean ());
    }

    private void awaitBroadcast (String action) throws InterruptedException {
        await (() -> received.contains (BROADCAST + action));
    }

    /**
     * Downloads key through a FileDownloader run here, and waits for DOWNLOADED.
     */
    private void download (String key) throws InterruptedException {
        command ("DOWNLOAD", key);
        run (FileDownloader.class);
        awaitBroadcast ("DOWNLOADED");
    }

    /**
     * Selects a file that does not exist yet: its load ends in FILE_NOT_FOUND, relayed as ERROR.
     */
    private void selectNewFile (String filename) throws InterruptedException {
        service.selectFile (filename);
        run (AudioCacheLoader.class);
        awaitBroadcast ("ERROR");
    }

    @Test
    public void downloadCachesTheFileAndPlaysThenAnswersAlreadyInCache () throws Exception {
        String key = base + "/song.mp3";
        // Autoplay sends this PendingIntent once the file is cached.
        PendingIntent play = PendingIntent.getBroadcast (app, 0, new Intent (PLAY), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand (new Intent (ACTION + "DOWNLOAD").putExtra (EXTRA + "FROM_URI", key)
                .putExtra (EXTRA + "AUTOPLAY", true).putExtra (EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        run (FileDownloader.class);
        awaitBroadcast ("DOWNLOADED");
        File file = new File (service.getItemPath (key));
        assertEquals (service.getCacheDirectory (), file.getParent ());
        assertArrayEquals (AUDIO, Files.readAllBytes (file.toPath ()));
        // Local broadcasts do not pass through the application, so the first broadcast recorded on
        // the app is the autoplay PLAY.
        assertEquals (PLAY, shadowOf (app).getBroadcastIntents ().get (0).getAction ());

        // A second DOWNLOAD of the cached key answers at once and starts no FileDownloader.
        command ("DOWNLOAD", key);
        awaitBroadcast ("ALREADY_IN_CACHE");
        assertNull (shadowOf (app).getNextStartedService ());
    }

    @Test
    public void alreadyInCacheLeavesNoNotificationAndALaterDownloadIsStillSaved () throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE);
        selectNewFile ("a");
        download (base + "/song.mp3");
        // Downloading into the selected file starts an AudioCacheSaver, which is run here until it
        // reports SAVED.
        run (AudioCacheSaver.class);
        awaitBroadcast ("SAVED");
        command ("DOWNLOAD", base + "/song.mp3");
        awaitBroadcast ("ALREADY_IN_CACHE");
        assertNull (shadowOf (notifications).getNotification (R.id.audio_download_notification));

        // Robolectric's clock stands still: a change counts for a save only once it has moved on.
        ShadowSystemClock.advanceBy (Duration.ofSeconds (1));
        // Opened early, so /slow.mp3 is sent in full without waiting.
        gate.countDown ();
        command ("DOWNLOAD", base + "/slow.mp3");
        run (FileDownloader.class);
        // Counts both DOWNLOADED broadcasts, including the earlier one for song.mp3.
        await (() -> received.stream ().filter ((BROADCAST + "DOWNLOADED")::equals).count () == 2);
        // The later download queues another save even though the earlier save has already run.
        assertEquals (AudioCacheSaver.class.getName (), shadowOf (app).getNextStartedService ().getComponent ().getClassName ());
        assertNull (shadowOf (notifications).getNotification (R.id.audio_download_notification));
    }

    @Test
    public void itemDownloadedBeforeAnyFileIsSelectedIsCarriedIntoTheFirstFile () throws Exception {
        String key = base + "/song.mp3";
        // Downloaded while no cache file is selected; selecting a new file must keep the entry.
        download (key);
        selectNewFile ("a");
        assertTrue (service.isInCache (key));
    }

    @Test
    public void offlineDownloadStartsNothing () {
        // A null active network makes ConnectivityChecker report offline, so download refuses and
        // queues no service.
        shadowOf ((ConnectivityManager) app.getSystemService (Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo (null);
        assertFalse (service.download (base + "/song.mp3"));
        assertNull (shadowOf (app).getNextStartedService ());
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFile () throws Exception {
        String key = base + "/page.mp3";
        // The server answers text/html with a charset; the downloader compares only the media type
        // and refuses it before reading the body.
        command ("DOWNLOAD", key);
        run (FileDownloader.class);
        awaitBroadcast ("ERROR");
        assertEquals (CacheItem.Status.ERROR, service.getCacheItem (key).status);
        assertFalse (new File (service.getItemPath (key)).exists ());
        assertFalse (new File (service.getItemTempPath (key)).exists ());
    }

    @Test
    public void cancelStopsTheRunningDownloadButNotALaterRequest () throws Exception {
        String key = base + "/slow.mp3";
        command ("DOWNLOAD", key);
        // The controller is kept so that the CANCEL and the later request reach this same
        // instance: cancel times live in the instance, and a new FileDownloader would not see
        // them.
        ServiceController<FileDownloader> downloader = run (FileDownloader.class);
        awaitBroadcast ("DOWNLOADING");
        // The first PROGRESS shows the file's name and size in the download notification.
        NotificationManager notifications = (NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE);
        String name = new File (service.getItemPath (key)).getName ();
        await (() -> name.equals (String.valueOf (shadowOf (notifications)
                .getNotification (R.id.audio_download_notification).extras.getCharSequence (Notification.EXTRA_TEXT))));
        assertEquals (AUDIO.length, shadowOf (notifications)
                .getNotification (R.id.audio_download_notification).extras.getInt (Notification.EXTRA_PROGRESS_MAX));
        // cancelDownload queues a CANCEL intent for FileDownloader, which the next line delivers
        // as startId 2.
        service.cancelDownload (key);
        downloader.withIntent (shadowOf (app).getNextStartedService ()).startCommand (0, 2);
        // The downloader notices the cancel only when its blocked read returns, so the rest of the
        // body is released now.
        gate.countDown ();
        await (() -> service.getCacheItem (key).status == CacheItem.Status.CANCELLED);
        assertFalse (new File (service.getItemPath (key)).exists ());
        assertFalse (new File (service.getItemTempPath (key)).exists ());

        // Moves the clock on so that the new request is stamped after the cancel; at an equal time
        // FileDownloader would cancel it too, since it stops requests stamped at or before the
        // cancel.
        ShadowSystemClock.advanceBy (Duration.ofSeconds (1));
        command ("DOWNLOAD", key);
        // startId 3 follows the download's 1 and the cancel's 2 on this instance.
        downloader.withIntent (shadowOf (app).getNextStartedService ()).startCommand (0, 3);
        awaitBroadcast ("DOWNLOADED");
        assertTrue (new File (service.getItemPath (key)).exists ());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted () throws Exception {
        String key = base + "/song.mp3";
        download (key);
        File file = new File (service.getItemPath (key));
        // Nothing is run by hand here, so the delete completes without a started service that the
        // test has to run.
        command ("DELETE", key);
        awaitBroadcast ("DELETED");
        assertFalse (file.exists ());
        assertFalse (service.isInCache (key));
    }

    @Test
    public void savedFileRestoresItsEntriesWhenSelectedAgain () throws Exception {
        String key = base + "/song.mp3";
        selectNewFile ("a");
        // Sets progress 40, DOWNLOADED and the cached flag by hand, so values restored later can
        // only come from the saved file.
        service.setItemProgressWithStatus (key, 40, CacheItem.Status.DOWNLOADED);
        service.setItemFlag (key, true);
        // SAVE_CACHE names the file explicitly; the saver then runs in the foreground under its
        // own notification id.
        service.onStartCommand (new Intent (ACTION + "SAVE_CACHE").putExtra (EXTRA + "FILENAME", "a"), 0, 1);
        AudioCacheSaver saver = run (AudioCacheSaver.class).get ();
        awaitBroadcast ("SAVED");
        assertEquals (R.id.audio_cache_saver_notification, shadowOf (saver).getLastForegroundNotificationId ());

        service.selectFile ("b");
        // Drops the intents from the switch to b, so the next run picks up the loader for a.
        shadowOf (app).clearStartedServices ();
        // With a's registration removed, its entries have to be read back from the file.
        AudioCacheService.registerCache ("a", null);
        service.selectFile ("a");
        // Until the loader has run, the selected map has no entry for key.
        assertFalse (service.containsItem (key));
        run (AudioCacheLoader.class);
        awaitBroadcast ("LOADED");
        CacheItem item = service.getCacheItem (key);
        assertEquals (CacheItem.Status.DOWNLOADED, item.status);
        assertEquals (40, item.progress);
        assertTrue (item.cached);
    }

    @Test
    public void mergeAndDeleteTakesInAnOlderFileAndDeletesIt () throws Exception {
        String oldKey = base + "/old.mp3";
        String newKey = base + "/new.mp3";
        // A map with room for 8 entries and no deletion callback, written straight to the file old
        // as an earlier save.
        AudioCacheMap old = new AudioCacheMap (8, null);
        old.setCached (oldKey, true);
        AudioCacheSaver.write (app, "old", old);
        selectNewFile ("new");
        service.setItemStatus (newKey, CacheItem.Status.DOWNLOADED);

        // Starts a loader for old; after merging it deletes the file itself, which the await
        // watches for.
        service.mergeAndDelete ("old");
        run (AudioCacheLoader.class);
        File file = app.getFileStreamPath ("old");
        await (() -> !file.exists ());
        // Both the old file's entry and the current entry are kept.
        assertTrue (service.isInCache (oldKey));
        assertEquals (CacheItem.Status.DOWNLOADED, service.getCacheItem (newKey).status);
        // With the file gone, a second merge starts nothing.
        service.mergeAndDelete ("old");
        assertNull (shadowOf (app).getNextStartedService ());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile () throws Exception {
        String key = base + "/song.mp3";
        selectNewFile ("a");
        command ("DOWNLOAD", key);
        // Taken before the switch to b, so the download can be run afterwards.
        Intent download = shadowOf (app).getNextStartedService ();
        service.selectFile ("b");
        shadowOf (app).clearStartedServices ();

        // Run only after b is selected, so the download ends while a is no longer the current
        // file.
        Robolectric.buildService (FileDownloader.class, download).create ().startCommand (0, 1);
        // Waits for the end of the download to queue the service that records it, the
        // AudioCacheUpdater run next.
        await (() -> shadowOf (app).peekNextStartedService () != null);
        AudioCacheUpdater updater = run (AudioCacheUpdater.class).get ();
        awaitBroadcast ("DOWNLOADED");
        assertEquals (R.id.audio_cache_updater_notification, shadowOf (updater).getLastForegroundNotificationId ());
        // b's map stays untouched, and the entry and its path are recorded in a's saved file.
        assertFalse (service.containsItem (key));
        AudioCacheMap saved = AudioCacheLoader.read (app, "a");
        assertTrue (saved.isCached (key));
        assertArrayEquals (AUDIO, Files.readAllBytes (new File (saved.getPath (key)).toPath ()));
    }

    @Test
    public void mapPastItsSizeDeletesTheDroppedEntrysFile () throws Exception {
        List<String> deleted = new ArrayList<> ();
        // Room for two entries; the callback records each dropped key together with whether its
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap (2, (key, path, ok) -> deleted.add (key + " " + ok));
        List<File> files = new ArrayList<> ();
        for (String key : new String[] {"k1", "k2", "k3"}) {
            // Each file is created after its entry is set; adding k3 drops k1, the first one
            // added, and its file is then deleted.
            map.setFileName (key, map.createFileName (key));
            File file = new File (map.getPath (key));
            file.getParentFile ().mkdirs ();
            assertTrue (file.createNewFile ());
            files.add (file);
        }
        // The callback may come after setFileName has returned, so the test waits for it.
        await (() -> !deleted.isEmpty ());
        assertEquals ("[k1 true]", deleted.toString ());
        assertFalse (files.get (0).exists () || map.contains ("k1"));
        assertTrue (files.get (1).exists () && files.get (2).exists ());
    }
}
