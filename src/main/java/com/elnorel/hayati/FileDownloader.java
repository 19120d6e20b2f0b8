/*
 * Each download request goes through onHandleIntent in order: it announces DOWNLOADING, refuses an
 * existing target or an unacceptable content type, streams the body into the temp file while
 * checking for a cancel and sending throttled PROGRESS, then renames the file or cleans up. CANCEL
 * intents write into cancelTimes from the main thread while the worker thread reads it, which is
 * why that map is concurrent. An IOException at any point deletes the temp file and ends in ERROR,
 * and the connection is disconnected on every path.
 */
package com.elnorel.hayati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread, writing
 * to TO_PATH + TEMP_SUFFIX until the file is complete. It reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry the request's extras. CANCEL is
 * taken in onStartCommand on the main thread, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
    /**
     * The partial file lies beside the target under this suffix, so this code only ever puts a
     * finished, renamed file under the target name.
     */
    static final String TEMP_SUFFIX = ".part";
    private static final String ACTION_CANCEL = "com.elnorel.hayati.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.elnorel.hayati.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.elnorel.hayati.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.elnorel.hayati.extra.TIMESTAMP";
    /**
     * The minimum gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the last CANCEL for each key. A request made at or before that time is
     * cancelled; a later request for the key is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<> ();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader () { super ("FileDownloader"); }

    @Override
    public void onCreate () {
        super.onCreate ();
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Example: a CANCEL stamped 1000 for a key stops that key's requests stamped 1000 or 900
        // but not 1001; a missing timestamp on either side reads as 0, and a later CANCEL replaces
        // the earlier time.
        if (intent != null && ACTION_CANCEL.equals (intent.getAction ())) {
            cancelTimes.put (intent.getStringExtra (EXTRA_FROM_URI), intent.getLongExtra (EXTRA_TIMESTAMP, 0));
        }
        // CANCEL is queued too (and ignored there), so the service stops only after it.
        return super.onStartCommand (intent, flags, startId);
    }

    private boolean isCancelled (String key, long requestTime) {
        Long cancelTime = cancelTimes.get (key);
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * Every broadcast copies all of the request's extras, so receivers can tell downloads apart by
     * FROM_URI or by any extra they added; because of the DEFAULT category, a receiver's filter
     * must list CATEGORY_DEFAULT to match.
     */
    private Intent result (Intent request, String what) {
        Intent intent = new Intent (BROADCAST_PREFIX + what);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtras (request);
        return intent;
    }

    private void broadcastError (Intent request, String message) {
        broadcastManager.sendBroadcast (result (request, "ERROR").putExtra ("com.elnorel.hayati.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // A null intent, or a CANCEL that reached the queue, has nothing to download.
        if (intent == null || ACTION_CANCEL.equals (intent.getAction ())) return;
        String key = intent.getStringExtra (EXTRA_FROM_URI);
        long requestTime = intent.getLongExtra (EXTRA_TIMESTAMP, 0);
        File dest = new File (intent.getStringExtra ("com.elnorel.hayati.extra.TO_PATH"));
        File temp = new File (dest.getPath () + TEMP_SUFFIX);
        // DOWNLOADING goes out before any check, so even a refused request shows DOWNLOADING and
        // then ERROR.
        broadcastManager.sendBroadcast (result (intent, "DOWNLOADING"));
        if (dest.exists () && !intent.getBooleanExtra ("com.elnorel.hayati.extra.OVERWRITE", false)) {
            broadcastError (intent, getString (R.string.file_exists, dest.getPath ()));
            return;
        }
        HttpURLConnection connection = null;
        try {
            // openConnection sends nothing yet; the request goes out at getContentType, so the
            // Accept header has to be set before that call.
            connection = (HttpURLConnection) new URL (key).openConnection ();
            String accept = intent.getStringExtra ("com.elnorel.hayati.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty ("Accept", accept);
            String type = connection.getContentType ();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra ("com.elnorel.hayati.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, without parameters and lower-cased: "text/html;
            // charset=utf-8" is looked up as "text/html", so list entries must be lower-case; a
            // refusal comes before any temp file exists.
            if (type != null && unacceptable != null &&
                    unacceptable.contains (type.split (";")[0].trim ().toLowerCase (Locale.ROOT))) {
                broadcastError (intent, getString (R.string.unacceptable_mime_type, type));
                return;
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength ();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            // Both streams are closed when this block ends, before the rename below, so the
            // renamed file holds every written byte.
            try (InputStream in = connection.getInputStream (); OutputStream out = new FileOutputStream (temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read (buffer)) >= 0) {
                    // Checked after each read, so a cancel takes effect only when the next chunk
                    // arrives, and that chunk is dropped; a stalled server delays the cancel, and
                    // if the stream ends first the download completes as DOWNLOADED.
                    cancelled = isCancelled (key, requestTime);
                    if (cancelled) break;
                    out.write (buffer, 0, n);
                    done += n;
                    // At most one PROGRESS every interval, since each one updates a notification.
                    long now = System.currentTimeMillis ();
                    // Example: with a chunk every 100 ms, PROGRESS goes out with the first chunk
                    // and then about every fifth one.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast (result (intent, "PROGRESS")
                                .putExtra ("com.elnorel.hayati.extra.PROGRESS_BYTES", done)
                                .putExtra ("com.elnorel.hayati.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A cancel throws the partial file away; a failed rename also removes it and reports
            // the temp path.
            if (cancelled) {
                temp.delete ();
                broadcastManager.sendBroadcast (result (intent, "CANCELLED"));
            }
            else if (temp.renameTo (dest)) {
                broadcastManager.sendBroadcast (result (intent, "DOWNLOADED"));
            }
            else {
                temp.delete ();
                broadcastError (intent, getString (R.string.unable_to_rename_file, temp.getPath ()));
            }
        }
        catch (IOException e) {
            temp.delete ();
            broadcastError (intent, e.toString ());
        }
        finally {
            // Runs on every path, including the early returns above.
            if (connection != null) connection.disconnect ();
        }
    }
}
