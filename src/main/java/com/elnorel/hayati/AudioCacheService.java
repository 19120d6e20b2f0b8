/*
 * Keeps the app's audio download cache: a map of items keyed by download URI and tied to a named
 * cache file. Downloads, loads and saves are handed to helper services, whose local broadcasts
 * come back to the inner receivers. Controller calls and action intents change currentCache and
 * start FileDownloader, AudioCacheLoader or AudioCacheSaver. The receivers then update item
 * status, relay results as this service's own broadcasts, and clear the pending load, save and
 * download markers. A static registry from name to map, shared by every instance, lets a map be
 * handed between components by file name. activeDownloads keeps the service in the foreground
 * while downloads run; onCreate must run first, because it creates broadcastManager and registers
 * the receivers.
 */
package com.elnorel.hayati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action intents in onStartCommand, and as a bound
 * service whose binder wraps this instance, so bound callers use the AudioCacheController methods
 * directly.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheController {
    /**
     * Capacity passed to every AudioCacheMap this service creates, whether in the field
     * initializer, in onCreate or in activateFile.
     */
    private static final int DEFAULT_ACTIVE_CACHE_SIZE = 1024;

    /**
     * Process-wide registry from cache file name to map, shared by every service instance and null
     * until the first registration. startSaver registers a map under its file name before starting
     * the saver. findCache reads what is registered under a name, for example after that name's
     * loader reports LOADED.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    static int getDefaultCacheSize () { return DEFAULT_ACTIVE_CACHE_SIZE; }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Adds one to activeDownloads and puts the service in the foreground under the notification id
     * that the progress updates reuse, so a single notification covers all running downloads.
     */
    private void showForegroundNotification (Notification notification) {
        ++activeDownloads;
        startForeground (R.id.audio_download_notification, notification);
    }
    /**
     * Number of downloads started by requestDownload that have not finished yet. The receivers
     * lower it, clamp it at zero, and when it reaches zero they save changed data and leave the
     * foreground.
     */
    private int activeDownloads;

    /**
     * A null or empty name is ignored, and a null cache removes the entry for that name. Example:
     * registerCache("x", null) removes "x" and adds nothing.
     */
    public static void registerCache (String name, AudioCacheMap cache) {
        if (name != null && name.length () > 0) {
            if (cachesByName == null) cachesByName = new ConcurrentHashMap<> ();
            if (cachesByName != null) {
                // ConcurrentHashMap rejects null values, which is why a null cache takes the
                // remove branch instead of being put.
                if (cache != null) {
                    cachesByName.put (name, cache);
                }
                else cachesByName.remove (name);
            }
        }
    } // registerCache()

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache (String name) {
        if (name != null && name.length () > 0) {
            if (cachesByName != null) {
                return cachesByName.get (name);
            }
        }
        return null;
    } // findCache()

    /**
     * Records in the service's private preferences, under "notfound_" plus the name (for "x" the
     * key is "notfound_x"), that a cache file does not exist. mergeAndDelete reads this flag to
     * avoid starting the loader for that file again; apply writes asynchronously.
     */
    private static void markFileNotFound (Context context, String filename) {
        if (filename != null && filename.length () > 0) {
            SharedPreferences sp = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit ();
                if (e != null) {
                    e.putBoolean ("notfound_" + filename, true);
                    e.apply ();
                }
            }
        }
    } // markFileNotFound()

    /**
     * Starts AudioCacheSaver for one file name. The intent carries only the name, so the map is
     * first registered under it. A save already pending for the same name is not started twice;
     * pendingSaveName is cleared by the saver receiver's SAVED, CANCELLED and ERROR, and by
     * onCreate and onDestroy.
     */
    private void startSaver (String filename, AudioCacheMap cache) {
        if (filename != null && filename.length () > 0) {
            if (cache != null) {
                if (!filename.equals (pendingSaveName)) {
                    Intent saverIntent = new Intent (this, AudioCacheSaver.class);
                    registerCache (filename, cache);
                    saverIntent.putExtra ("com.elnorel.hayati.extra.FILENAME", filename);
                    pendingSaveName = filename;
                    // ContextCompat uses startForegroundService on Android 8 and later and plain
                    // startService on earlier versions.
                    ContextCompat.startForegroundService (this, saverIntent);
                }
            }
        }
    } // startSaver()

    /**
     * Starts AudioCacheLoader for a name and records it as the pending load. The result arrives at
     * AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
     */
    final void startLoader (String filename) {
        if (filename != null && filename.length () > 0) {
            // A load already pending for this name is not started twice. pendingLoadName is
            // cleared by LOADED, CANCELLED, FILE_NOT_FOUND, ERROR, onCreate and onDestroy.
            if (!filename.equals (pendingLoadName)) {
                Intent loaderIntent = new Intent (this, AudioCacheLoader.class);
                loaderIntent.putExtra ("com.elnorel.hayati.extra.FILENAME", filename);
                pendingLoadName = filename;
                startService (loaderIntent);
                // A load that was queued behind a save for the same file is satisfied by this
                // start, so the queue entry is cleared.
                if (filename.equals (queuedFilename)) queuedFilename = "";
            }
        }
    } // startLoader()

    /**
     * Saves the current map under the given name, which need not be currentFilename;
     * onStartCommand passes the name taken from its intent.
     */
    private void saveCache (String filename) {
        startSaver (filename, currentCache);
    }

    /**
     * Makes the map for filename current and records filename as currentFilename in both branches,
     * even while a load for it is still running. When merge is true, the entries of the outgoing
     * map are carried into the incoming one.
     */
    private void activateFile (String filename, boolean merge) {
        AudioCacheMap newCache = findCache (filename);
        if (newCache == null) {
            // No cache is registered under this name yet. A placeholder, holding the current map's
            // entries when merge is on, becomes current, is registered at once, and the loader
            // starts. When LOADED arrives for this name, activateFile runs again with merge on, so
            // whatever is registered under the name by then is merged with the placeholder.
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), cacheListener);
            if (merge && previousCache != null) currentCache.merge (previousCache);
            currentCache.statusListener = cacheStatusListener;
            registerCache (filename, currentCache);
            startLoader (filename);
        }
        else {
            // Listeners are set again on every activation so that status changes and delete
            // results in the incoming map reach this service's broadcasts and dirty flag.
            newCache.deleteListener = cacheListener;
            newCache.statusListener = cacheStatusListener;
            // The identity check keeps a map from merging into itself. This happens when LOADED
            // reactivates a placeholder that is still the map registered under the name.
            if (merge && currentCache != null && newCache != currentCache) {
                newCache.merge (currentCache);
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    } // activateFile()

    /**
     * Starts a save only when a status change came after the last confirmed save. Example: with
     * lastChangeTime 1000 and lastSaveTime 900, a save starts; with lastSaveTime 1200, nothing
     * happens.
     */
    private void saveCurrentCache () {
        if (hasChangedSinceSave ()) {
            startSaver (currentFilename, currentCache);
        }
    }

    /**
     * Switches the active cache file. filename must be non-null; an empty name is ignored, and
     * choosing the file that is already current does nothing.
     */
    @Override
    public final void selectFile (String filename) {
        if (filename.length () > 0) {
            if (currentCache != null) {
                if (filename.equals (currentFilename)) return;
                // Save current file, then load new file.
                if (currentFilename != null && currentFilename.length () > 0) {
                    registerCache (currentFilename, currentCache);
                    // The save must start before activateFile replaces currentCache, because
                    // saveCache reads currentCache at call time; the outgoing map stays registered
                    // under its old name while the saver works.
                    saveCache (currentFilename);
                    activateFile (filename, false);

                }
                else { // Currently no active file.  New file gets the current cache merged in.
                    activateFile (filename, true);
                }
            }
            else { // No currentCache, so nothing to merge.
                activateFile (filename, false);
            }
        }
    } // selectFile

    /**
     * Has the loader read another cache file with MERGE_AND_DELETE set. The loader receiver then
     * merges the current map into the map registered for that file, makes the result current under
     * currentFilename and deletes the old file. Files already marked not found are skipped, and so
     * is the current file. pendingLoadName is left untouched, so this can run alongside a normal
     * load.
     */
    @Override
    public final void mergeAndDelete (String filename) {
        if (filename.length () > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean ("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals (currentFilename)) {
                Intent loaderIntent = new Intent (this, AudioCacheLoader.class);
                loaderIntent.putExtra ("com.elnorel.hayati.extra.FILENAME", filename);
                loaderIntent.putExtra ("com.elnorel.hayati.extra.MERGE_AND_DELETE", true);
                startService (loaderIntent);
            }
        }
    } // mergeAndDelete()

    /**
     * Name of the active cache file; empty means none is selected, and selectFile then merges the
     * working map into the first file chosen.
     */
    private String currentFilename = "";
    /**
     * Name of a file whose load waits for the pending save. The saver receiver starts it once that
     * save ends in any way, and startLoader or a LOADED for the current file clears it.
     */
    private String queuedFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight; empty, or null before onCreate, when there is none. Saver
     * broadcasts carrying any other name are ignored.
     */
    private String pendingSaveName;
    /**
     * Wall-clock milliseconds of the last SAVED broadcast received and of the last item status
     * change; hasChangedSinceSave compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the normal load in flight; loader broadcasts for other names only end that name's
     * pending state or are ignored.
     */
    private String pendingLoadName;
    /**
     * URIs of downloads started here or seen starting, used to tell the service's own downloads
     * from others. It is created lazily by addPendingDownload and set back to null each time it
     * empties.
     */
    private Set<String> pendingDownloads;
    private void addPendingDownload (String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<> ();
        pendingDownloads.add (key);
    } // addPendingDownload()
    private boolean hasChangedSinceSave () { return lastChangeTime > lastSaveTime; }
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
     * these messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast with a
     * localized message naming the file. Every map this service creates or activates gets this
     * listener.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener () {
        @Override
        public final void onDeleted (String cacheKey, String filename, boolean ok) {
            if (ok) {
                broadcastDeleted (cacheKey, filename);
            }
            else broadcastErrorMessage (cacheKey, getString (R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * A working map exists from construction, before any file is selected. This field must stay
     * declared after cacheListener: fields are initialized in textual order, so an earlier
     * declaration would pass a null listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), cacheListener);

    /**
     * Builds the notification once, on the "audio_cache" channel that onCreate creates, and then
     * reuses it. Text and progress set for one download therefore stay on the builder until
     * something overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder (getApplicationContext (), "audio_cache")
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);
        }
        return notificationBuilder;
    }

    /**
     * Optional outside listener that cacheStatusListener forwards to after broadcasting; null
     * means no one is told.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Attached to the current map. Each status change marks the cache as changed for
     * hasChangedSinceSave, broadcasts STATUS_CHANGE, and then calls statusListener.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener () {
        @Override
        public final void onStatusChanged (String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis ();
            broadcastStatusChange (key, status);
            // Read once into a local, so the null check and the call use the same reference.
            final AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged (key, status);
        }
    };

    /**
     * This setter and the three that follow do nothing once onDestroy has set currentCache to
     * null.
     */
    @Override
    public final void setItemStatus (String key, CacheItem.Status status) {
        if (currentCache != null) currentCache.setStatus (key, status);
    }

    @Override
    public final void setItemProgress (String key, int progress) {
        if (currentCache != null) currentCache.setProgress (key, progress);
    }

    @Override
    public final void setItemProgressWithStatus (String key, int progress, CacheItem.Status status) {
        if (currentCache != null) currentCache.setProgressAndStatus (key, progress, status);
    }

    @Override
    public final void setItemFlag (String key, boolean on) {
        // Sets or clears the item's cached flag, which requestDownload and deleteItem check before
        // touching the file.
        if (currentCache != null) currentCache.setCached (key, on);
    }

    /**
     * Shorthand for a download that is neither forced nor set to autoplay.
     */
    @Override
    public final boolean download (String key) { return requestDownload (key, false, false, null); }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isDownloadPending (String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains (key);
    } // isDownloadPending()

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when a
     * download was started. Returns false with no current map, an empty key or no connection. With
     * force off, an item flagged as cached whose file still exists is reported as ALREADY_IN_CACHE
     * and not downloaded again. A flagged item whose file is gone falls through to a fresh
     * download.
     */
    @Override
    public final boolean requestDownload (String key, boolean force, boolean play, PendingIntent playIntent) {
        if (isDownloadPending (key)) return true; // Request is already in queue.
        if (currentCache != null && key != null && key.length () > 0) {
            if (!force && currentCache.isCached (key)) {
                String destFilePath = currentCache.getPath (key);
                File f = new File (destFilePath);
                if (f.exists ()) {
                    currentCache.setStatus (key, CacheItem.Status.READY);
                    broadcastAlreadyInCache (key, destFilePath);
                    return true;
                }
            }
            // QUEUED is set only once a download will really be started, so an offline request
            // leaves the status unchanged.
            if (ConnectivityChecker.isAvailable ()) {
                currentCache.setStatus (key, CacheItem.Status.QUEUED);
                File dir = new File (currentCache.getDirectory ());
                dir.mkdirs();
                // A new file name is created and stored on the item before getPath is read, so
                // TO_PATH points at that new name.
                String fileName = currentCache.createFileName (key);
                currentCache.setFileName (key, fileName);
                Intent downloadIntent = new Intent (this, FileDownloader.class);
                downloadIntent.putExtra ("com.elnorel.hayati.extra.FROM_URI", key);
                downloadIntent.putExtra ("com.elnorel.hayati.extra.TO_PATH", currentCache.getPath (key));
                downloadIntent.putExtra ("com.elnorel.hayati.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra ("com.elnorel.hayati.extra.AUTOPLAY", play);
                // The cache file name travels with the download. The receiver uses it to tell
                // whether the result belongs to the current map or, after a file switch, to
                // another cache.
                downloadIntent.putExtra ("com.elnorel.hayati.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra ("com.elnorel.hayati.extra.TIMESTAMP", System.currentTimeMillis ());
                if (playIntent != null) downloadIntent.putExtra ("com.elnorel.hayati.extra.AUTOPLAY_INTENT", playIntent);
                downloadIntent.putExtra ("com.elnorel.hayati.extra.OVERWRITE", false);
                // Responses typed text/html are passed to the downloader as unacceptable.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<> ();
                unacceptableMimeTypes.add ("text/html");
                downloadIntent.putStringArrayListExtra ("com.elnorel.hayati.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Every download started raises activeDownloads here. The downloader and updater
                // receivers lower it and drop the foreground state at zero.
                // setContentText("") clears the file name left by the last progress update, since
                // the builder is shared.
                showForegroundNotification (getNotificationBuilder ().setContentText ("").build ());
                startService (downloadIntent);
                addPendingDownload (key);
                return true;
            }
        }
        return false;
    } // requestDownload

    /**
     * Only items that are QUEUED or DOWNLOADING get a CANCEL intent; any other state is left
     * alone. The downloader's CANCELLED broadcast then updates the status and the counters in
     * FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload (String key) {
        if (currentCache != null && key != null && key.length () > 0) {
            CacheItem.Status status = currentCache.getStatus (key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent ("com.elnorel.hayati.FileDownloader.action.CANCEL", null, getApplicationContext (), FileDownloader.class);
                cancelIntent.putExtra ("com.elnorel.hayati.extra.FROM_URI", key);
                cancelIntent.putExtra ("com.elnorel.hayati.extra.TIMESTAMP", System.currentTimeMillis ());
                cancelIntent.putExtra ("com.elnorel.hayati.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService (cancelIntent);
            }
        }
    } // cancelDownload

    /**
     * Needs a connection, the same as a download. Returns true whenever the item is flagged as
     * cached, even though the asynchronous delete may still fail; a failure then shows up as an
     * ERROR broadcast. When the file is already gone, the flag and status are reset with no
     * DELETED broadcast.
     */
    @Override
    public final boolean deleteItem (final String key) {
        if (currentCache != null && key != null && key.length () > 0 && ConnectivityChecker.isAvailable ()) {
            if (currentCache.isCached (key)) {
                final String path = currentCache.getPath (key);
                if (path != null && path.length () > 0) {
                    if (new File (path).exists ()) {
                        FileDeleter deleter = new FileDeleter (new FileDeleter.DeleteCallback () {
                            @Override
                            public final void onComplete (boolean fileDeleted) {
                                if (fileDeleted) {
                                    // Clearing the flag and setting READY leaves the item ready to
                                    // be downloaded again.
                                    currentCache.setCached (key, false);
                                    currentCache.setStatus (key, CacheItem.Status.READY);
                                    broadcastDeleted (key, path);
                                }
                                else broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
                            }
                        });
                        deleter.execute (path);
                    }
                    else {
                        currentCache.setCached (key, false);
                        currentCache.setStatus (key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    } // deleteItem

    /**
     * Each getter below falls back to an empty item, false or "" after onDestroy has set
     * currentCache to null.
     */
    @Override
    public final CacheItem getCacheItem (String key) {
        if (currentCache != null) return currentCache.getItem (key);
        return CacheItem.empty ();
    }

    @Override
    public final boolean containsItem (String key) {
        if (currentCache != null) return currentCache.contains (key);
        return false;
    }

    @Override
    public final boolean isInCache (String key) {
        if (currentCache != null) return currentCache.isCached (key);
        return false;
    }

    @Override
    public final String getItemPath (String key) {
        if (currentCache != null) return currentCache.getPath (key);
        return "";
    }

    @Override
    public final String getItemTempPath (String key) {
        if (currentCache != null) return currentCache.getTempPath (key);
        return "";
    }

    @Override
    public final String getCacheDirectory () {
        if (currentCache != null) return currentCache.getDirectory ();
        return "";
    }

    /**
     * Services need a public no-argument constructor because the platform creates them by
     * reflection.
     */
    public AudioCacheService () { }

    @Override
    public IBinder onBind (Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<AudioCacheService> (this);
    }

    /**
     * Gets the broadcast manager before the receivers are registered through it, creates the
     * notification channel on Android 8 and later, and makes sure a working map with listeners
     * exists. Each of the four receivers is guarded by its field's null check, so it is registered
     * only once.
     */
    @Override
    public void onCreate () {
        super.onCreate ();
        broadcastManager = LocalBroadcastManager.getInstance (this);
        notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW gives a silent channel; the settings below also hide it on the lock
            // screen and turn off badge, lights and vibration.
            NotificationChannel channel = new NotificationChannel ("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }
        // AudioCacheMap.EMPTY is a static instance, so it is replaced rather than given this
        // service's status listener.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), cacheListener);
        }
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.elnorel.hayati.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.elnorel.hayati.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("com.elnorel.hayati.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.elnorel.hayati.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.elnorel.hayati.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver (downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.elnorel.hayati.AudioCacheSaver.broadcast.SAVED");
            filter.addAction ("com.elnorel.hayati.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction ("com.elnorel.hayati.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver ();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver (saverReceiver, filter);
                // Starting with an empty pendingSaveName means the first save for any name is not
                // blocked.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.elnorel.hayati.AudioCacheLoader.broadcast.LOADED");
            filter.addAction ("com.elnorel.hayati.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction ("com.elnorel.hayati.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction ("com.elnorel.hayati.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver ();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver (loaderReceiver, filter);
                // Likewise, no load counts as pending at start, so the first startLoader call
                // always goes through.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.elnorel.hayati.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction ("com.elnorel.hayati.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction ("com.elnorel.hayati.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            if (updaterReceiver != null) broadcastManager.registerReceiver (updaterReceiver, filter);
        }
    } // onCreate()

    /**
     * Dispatches on the intent's action. START_NOT_STICKY tells the system not to restart the
     * service after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction ();
        if (action.equals ("com.elnorel.hayati.AudioCache.action.START")) {
        }
        else if (action.equals ("com.elnorel.hayati.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
            if (filename == null || filename.length () == 0) {
                if (currentFilename != null && currentFilename.length () > 0) {
                     filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED lets a caller skip the save when no status has changed since the
            // last SAVED broadcast.
            boolean onlyIfChanged = intent.getBooleanExtra ("com.elnorel.hayati.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave ()) {
                // When both the extra and currentFilename are empty, startSaver gets an empty or
                // null name and does nothing.
                saveCache (filename);
            }
        }
        else if (action.equals ("com.elnorel.hayati.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
            if (filename == null || filename.length () == 0) {
                if (currentFilename != null && currentFilename.length () > 0) {
                    filename = currentFilename;
                }
            }
            // The same fallback applies here; startLoader ignores an empty or null name.
            startLoader (filename);
        }
        else if (action.equals ("com.elnorel.hayati.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals ("com.elnorel.hayati.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra ("com.elnorel.hayati.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra ("com.elnorel.hayati.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra ("com.elnorel.hayati.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra ("com.elnorel.hayati.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra becomes requestDownload's force flag.
            requestDownload (key, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals ("com.elnorel.hayati.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra ("com.elnorel.hayati.extra.FROM_URI");
            deleteItem (key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) { super.onTaskRemoved (rootIntent); }

    /**
     * The receivers are unregistered first, which also empties pendingSaveName, so the final
     * saveCurrentCache is not blocked by an earlier pending save. That final saver's result no
     * longer reaches this instance. Listeners are then detached and currentCache is set to null,
     * after which the controller methods return their defaults.
     */
    @Override
    public void onDestroy () {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache ();
        if (currentCache != null) {
            // The map can stay referenced from cachesByName after this service is gone, so its
            // listeners are cleared.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy ();
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory ();
    }

    /**
     * This helper and the others below send local broadcasts with CATEGORY_DEFAULT, and receivers
     * in the app filter on the action.
     */
    final void broadcastDeleted (String key, String path) {
        Intent intent = new Intent ();
        intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.elnorel.hayati.extra.FROM_URI", key);
        intent.putExtra ("com.elnorel.hayati.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (intent);
    }

    final void broadcastDownloaded (String key, String path) {
        Intent intent = new Intent ();
        intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.elnorel.hayati.extra.FROM_URI", key);
        intent.putExtra ("com.elnorel.hayati.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastAlreadyInCache (String key, String path) {
        Intent intent = new Intent ();
        intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.elnorel.hayati.extra.FROM_URI", key);
        intent.putExtra ("com.elnorel.hayati.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * The status travels as its enum name string, and the item key goes in the FILE extra rather
     * than FROM_URI.
     */
    void broadcastStatusChange (String key, CacheItem.Status status) {
        Intent intent = new Intent ();
        intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.elnorel.hayati.extra.STATUS", status.name ());
        intent.putExtra ("com.elnorel.hayati.extra.FILE", key);
        broadcastManager.sendBroadcast (intent);
    }

    final void broadcastLoaded (String filename) {
        Intent intent = new Intent ();
        intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.LOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.elnorel.hayati.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (intent);
    }

    final void broadcastCancelled (String filename) {
        Intent intent = new Intent ();
        intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.elnorel.hayati.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, sent when no detail
     * is available.
     */
    final void broadcastError () {
        Intent intent = new Intent ();
        intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        String s = "";
        intent.putExtra ("com.elnorel.hayati.extra.FILE", s);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Same action as broadcastError, but with the key in FILE and a readable message in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage (String key, String msg) {
        Intent intent = new Intent ();
        intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.elnorel.hayati.extra.ERROR_MESSAGE", msg);
        intent.putExtra ("com.elnorel.hayati.extra.FILE", key);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast concerns the current map when its cache file
     * name equals currentFilename or when the current map already holds the key. DOWNLOADED is
     * also forwarded to AudioCacheUpdater when the download was made for another cache file.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            boolean mergingInCurrentCache = false;
            String intentCacheFileName = intent.getStringExtra ("com.elnorel.hayati.extra.AUDIO_CACHE_FILENAME");
            // Two empty names also match, so downloads started while no file was selected are
            // counted as the current map's.
            if (intentCacheFileName != null && intentCacheFileName.equals (currentFilename)) {
                mergingInCurrentCache = true;
            }
            if ("com.elnorel.hayati.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
                String key = intent.getStringExtra ("com.elnorel.hayati.extra.FROM_URI");
                if (key != null && key.length () > 0) {
                    if (mergingInCurrentCache || currentCache.contains (key)) {
                        String destPath = intent.getStringExtra ("com.elnorel.hayati.extra.TO_PATH");
                        currentCache.setStatus (key, CacheItem.Status.DOWNLOADING);
                        // Adding the key here makes the end of this download count as one of this
                        // service's downloads later, even if it was not started through
                        // requestDownload.
                        addPendingDownload (key);
                        broadcastDownloading (key, destPath);
                    }
                }
            }
            if ("com.elnorel.hayati.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
                String key = intent.getStringExtra ("com.elnorel.hayati.extra.FROM_URI");
                if (key != null && key.length () > 0) {
                    if (mergingInCurrentCache || currentCache.contains (key)) {
                        String destPath = intent.getStringExtra ("com.elnorel.hayati.extra.TO_PATH");
                        // The cached flag is set before the status change that fires
                        // cacheStatusListener.
                        currentCache.setCached (key, true);
                        currentCache.setStatus (key, CacheItem.Status.DOWNLOADED);
                        boolean play = intent.getBooleanExtra ("com.elnorel.hayati.extra.AUTOPLAY", false);
                        if (play) {
                            PendingIntent pendingIntent = intent.getParcelableExtra ("com.elnorel.hayati.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                // A PendingIntent cancelled by its creator throws
                                // CanceledException on send; autoplay is then skipped and the rest
                                // of the handling goes on.
                                try {
                                    pendingIntent.send ();
                                }
                                catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // Must be worked out before the key is removed from pendingDownloads,
                        // because isDownloadPending is false afterwards.
                        boolean weRequestedThis = mergingInCurrentCache || isDownloadPending (key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                        }
                        broadcastDownloaded (key, destPath);
                        // Example with two downloads: activeDownloads goes from 2 to 1 on the
                        // first DOWNLOADED, then to 0 on the second, which saves changed data and
                        // leaves the foreground. The clamp stops an end that was not counted here
                        // from making it negative.
                        if (weRequestedThis) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache ();
                                // Passing true also removes the foreground notification.
                                stopForeground (true);
                            }
                        }
                    }
                    // We might be downloading to other cache.
                    if (!mergingInCurrentCache) {
                        // When the current map also holds the key, the block above and this
                        // forwarding both run. The updater's SAVED, CANCELLED and ERROR broadcasts
                        // come back to AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra ("com.elnorel.hayati.extra.TO_PATH");
                        if (intentCacheFileName != null && !intentCacheFileName.isEmpty () &&
                                key != null && !key.isEmpty () &&
                                path != null && !path.isEmpty ()) {
                            Intent updateIntent = new Intent ("com.elnorel.hayati.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext (), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the downloader's extras carries AUTOPLAY and
                                // AUTOPLAY_INTENT along with the other values onto the update
                                // intent.
                                updateIntent.putExtras (intent.getExtras ());
                            }
                            updateIntent.putExtra ("com.elnorel.hayati.extra.AUDIO_CACHE_FILENAME", intentCacheFileName);
                            updateIntent.putExtra ("com.elnorel.hayati.extra.KEY", key);
                            updateIntent.putExtra ("com.elnorel.hayati.extra.PATH", path);
                            ContextCompat.startForegroundService (AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.elnorel.hayati.FileDownloader.broadcast.PROGRESS".equals (action)) {
                // Progress only changes the notification; nothing is written to the map.
                String key = intent.getStringExtra ("com.elnorel.hayati.extra.FROM_URI");
                if (key != null && key.length () > 0) {
                    if (mergingInCurrentCache || currentCache.contains (key)) {
                        long progressBytes = intent.getLongExtra ("com.elnorel.hayati.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra ("com.elnorel.hayati.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra ("com.elnorel.hayati.extra.TO_PATH");
                        if (path == null) path = "";
                        else {
                            // Keeps only the part after the last slash, or after the last
                            // backslash when there is no slash. Example: "/a/b/c.mp3" becomes
                            // "c.mp3", and a path with neither character is shown whole.
                            int i = path.lastIndexOf ('/');
                            if (i < 0) i = path.lastIndexOf ('\\');
                            if (i >= 0) {
                                path = path.substring (i + 1);
                            }
                        }
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder ();
                        // setProgress takes ints, so the long byte counts are cast, and counts
                        // above Integer.MAX_VALUE do not survive the cast. With both counts at
                        // zero the bar is empty rather than indeterminate.
                        Notification notification = notificationBuilder.setContentText (path).setProgress ((int) totalBytes, (int) progressBytes, false).build ();
                        // Notifying under the foreground id replaces the notification shown by
                        // startForeground instead of adding a second one.
                        notificationManager.notify (R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.elnorel.hayati.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String key = intent.getStringExtra ("com.elnorel.hayati.extra.FROM_URI");
                if (key != null && key.length () > 0) {
                    if (mergingInCurrentCache || currentCache.contains (key)) {
                        // CANCELLED sends no broadcast of its own; listeners learn of it through
                        // the STATUS_CHANGE raised by this status update.
                        currentCache.setStatus (key, CacheItem.Status.CANCELLED);
                        boolean weRequestedThis = mergingInCurrentCache || isDownloadPending (key);
                        if (weRequestedThis) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove (key);
                                if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache ();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }
            else if ("com.elnorel.hayati.FileDownloader.broadcast.ERROR".equals (action)) {
                String key = intent.getStringExtra ("com.elnorel.hayati.extra.FROM_URI");
                if (key != null && key.length () > 0) {
                    if (mergingInCurrentCache || currentCache.contains (key)) {
                        currentCache.setStatus (key, CacheItem.Status.ERROR);
                        // The downloader's message is passed on in the FILE extra. Without a
                        // message, broadcastError sends an empty FILE.
                        String msg = intent.getStringExtra ("com.elnorel.hayati.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length () > 0) {
                            Intent errorIntent = new Intent ();
                            errorIntent.setAction ("com.elnorel.hayati.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra ("com.elnorel.hayati.extra.FILE", msg);
                            broadcastManager.sendBroadcast (errorIntent);
                        }
                        else broadcastError ();
                        boolean weRequestedThis = mergingInCurrentCache || isDownloadPending (key);
                        if (weRequestedThis) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove (key);
                                if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache ();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Although it sits inside the receiver, it sends through the outer service's
         * broadcastManager.
         */
        void broadcastDownloading (String key, String toPath) {
            Intent intent = new Intent ();
            intent.setAction ("com.elnorel.hayati.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.elnorel.hayati.extra.FROM_URI", key);
            intent.putExtra ("com.elnorel.hayati.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast (intent);
        }
    } // class FileDownloaderReceiver

    /**
     * Acts only on results for the save now pending. Every ending clears pendingSaveName and
     * starts any queued load. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the data
     * still counts as changed and a later saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.elnorel.hayati.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
                if (filename != null && filename.equals (pendingSaveName)) {
                    // Example: with lastChangeTime 1000 and SAVED arriving at 1500,
                    // hasChangedSinceSave stays false until the next status change.
                    lastSaveTime = System.currentTimeMillis ();
                    Intent sdIntent = new Intent ();
                    // Passed on as the service's own SAVED action, keeping the file name.
                    sdIntent.setAction ("com.elnorel.hayati.AudioCache.broadcast.SAVED");
                    sdIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    sdIntent.putExtra ("com.elnorel.hayati.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast (sdIntent);
                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length () > 0) { // Loading has been requested.
                        startLoader (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.elnorel.hayati.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
                if (filename != null && filename.equals (pendingSaveName)) {
                    broadcastCancelled (filename);
                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length () > 0) { // Loading has been requested.
                        startLoader (queuedFilename);
                        queuedFilename = "";

                    }
                }
            }
            else if ("com.elnorel.hayati.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
                if (filename != null && filename.equals (pendingSaveName)) {
                    broadcastError ();
                    pendingSaveName = "";
                    if (queuedFilename != null && queuedFilename.length () > 0) { // Loading has been requested.
                        startLoader (queuedFilename);
                        queuedFilename = "";

                    }
                }
            }
        } // onReceive()
    } // class AudioCacheSaverReceiver

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra: a normal
     * load of the current file, or a merge of another cache file started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.elnorel.hayati.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
                if (filename != null && filename.length () > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra ("com.elnorel.hayati.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename != null && filename.length () > 0) {
                            // The current file is never merged into itself.
                            if (!filename.equals (currentFilename)) {
                                AudioCacheMap map = AudioCacheService.findCache (filename);
                                // Nothing happens unless a map is registered under the merged
                                // file's name, because findCache returns null otherwise.
                                if (map != null) {
                                    // Dont save cache, just merge in and delete old cache file.
                                    if (map != null) {
                                        map.deleteListener = cacheListener;
                                        map.statusListener = cacheStatusListener;
                                        // The map found under the merged name takes in the current
                                        // entries and becomes currentCache. Registering it under
                                        // currentFilename means the next save writes the merged
                                        // data to the current file.
                                        if (map != currentCache && currentCache != null) {
                                            map.merge (currentCache);
                                        }
                                        currentCache = map;
                                        registerCache (currentFilename, currentCache);
                                    }
                                    // The old cache file is looked up by name in the app's private
                                    // files directory and deleted in the background.
                                    File mergeFile = getFileStreamPath (filename);
                                    String mergeFilePath = mergeFile.getAbsolutePath ();
                                    if (mergeFile.exists ()) {
                                        FileDeleter deleter = new FileDeleter (new FileDeleter.DeleteCallback () {
                                            @Override
                                            public final void onComplete (boolean fileDeleted) {
                                                // Nothing to do once the old cache file is gone.
                                            }
                                        });
                                        deleter.execute (mergeFilePath);
                                    }
                                    // Marking the file as not found makes later mergeAndDelete
                                    // calls skip it.
                                    markFileNotFound (AudioCacheService.this, filename);
                                    merged = true;
                                    // The entry for the merged name is dropped, so the map that is
                                    // now current is found only under currentFilename.
                                    if (filename != null && filename.length () > 0) {
                                        if (cachesByName != null) {
                                            cachesByName.remove (filename);
                                        }
                                    }
                                }
                            }
                        }
                        if (merged) {
                            // A merge counts as a change, so the next saveCurrentCache writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis ();
                            broadcastLoaded (filename);
                        }
                    }
                    else {
                        // Only the current file's load is used. A late LOADED for a file already
                        // switched away from is dropped, though it still ends that file's pending load.
                        if (filename.equals (currentFilename)) {
                            // Activating again with merge on folds the placeholder made by
                            // activateFile into the loaded map, or does nothing extra when they
                            // are the same map.
                            activateFile (filename, true);
                            if (filename.equals (queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis ();
                            broadcastLoaded (filename);
                            pendingLoadName = "";
                        }
                        else if (filename.equals (pendingLoadName)) pendingLoadName = "";
                    }
                }
            }
            else if ("com.elnorel.hayati.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                // Only a cancel for the pending load is broadcast; cancels for any other name are
                // ignored.
                String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals (pendingLoadName)) {
                        broadcastCancelled (filename);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.elnorel.hayati.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                // In merge mode the missing file is only recorded, so mergeAndDelete skips it
                // later. In normal mode the pending load ends with a generic ERROR broadcast, and
                // the placeholder map made by activateFile stays current.
                String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.elnorel.hayati.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markFileNotFound (AudioCacheService.this, filename);
                }
                else {
                    if (filename != null) {
                        if (filename.equals (pendingLoadName)) {
                            broadcastError ();
                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("com.elnorel.hayati.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                // A loader ERROR in merge mode changes nothing. In normal mode it ends the pending
                // load with a generic ERROR broadcast.
                String filename = intent.getStringExtra ("com.elnorel.hayati.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.elnorel.hayati.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                }
                else if (filename != null) {
                    if (filename.equals (pendingLoadName)) {
                        broadcastError ();
                        pendingLoadName = "";
                    }
                }
            }
        }
    } // class AudioCacheLoaderReceiver

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by FileDownloaderReceiver; the key
     * arrives in KEY and the path in PATH. The counters and the foreground state change only for
     * keys still pending here.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.elnorel.hayati.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
                String key = intent.getStringExtra ("com.elnorel.hayati.extra.KEY");
                if (key != null && key.length () > 0) {
                    String path = intent.getStringExtra ("com.elnorel.hayati.extra.PATH");
                    boolean play = intent.getBooleanExtra ("com.elnorel.hayati.extra.AUTOPLAY", false);
                    if (play) {
                        PendingIntent pendingIntent = intent.getParcelableExtra ("com.elnorel.hayati.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send ();
                            }
                            catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // Must be worked out before the key is removed from pendingDownloads below.
                    boolean weRequestedThis = isDownloadPending (key);
                    if (weRequestedThis) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast in both branches; only the counting depends on
                        // whether the key was pending.
                        broadcastDownloaded (key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                    else broadcastDownloaded (key, path);
                }
            }
            else if ("com.elnorel.hayati.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
                // A cancel for another cache sends no broadcast; it only releases the pending key
                // and the counter.
                String key = intent.getStringExtra ("com.elnorel.hayati.extra.KEY");
                if (key != null && key.length () > 0) {
                    boolean weRequestedThis = isDownloadPending (key);
                    if (weRequestedThis) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                }
            }
            else if ("com.elnorel.hayati.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                // An error for another cache is handled like a cancel and sends no ERROR broadcast
                // from here.
                String key = intent.getStringExtra ("com.elnorel.hayati.extra.KEY");
                if (key != null && key.length () > 0) {
                    boolean weRequestedThis = isDownloadPending (key);
                    if (weRequestedThis) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    } // class AudioCacheUpdaterReceiver
}
