/*
 * The constructor copies the files dir and the item's path, so run needs no Context. run sorts the
 * path into a URL, a file or a failure, then checks the cancel flag once at the end. Every
 * callback runs on this thread, not on the main thread.
 */
package com.elnorel.hayati;

import android.content.Context;

import java.io.File;

/**
 * Looks an item's path up off the main thread: a URL is taken as it is, a file name is looked
 * for in the app's files dir. A failure is told through onError first, then onLoaded gets a
 * result without a path; a cancelled lookup answers nothing more.
 */
public class TrackLookup extends Thread {
    /** The item has no path. */
    static final int ERROR_NO_PATH = -3;
    /**
     * Sent instead of onLoaded when cancel was called before run finished its lookup.
     */
    static final int ERROR_CANCELLED = -2;
    /** No file stands at the item's path. */
    static final int ERROR_NOT_FOUND = -1;

    public interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    private final File filesDir;
    private final String path;
    private final LoadCallback callback;
    /**
     * Volatile because cancel is called from a thread other than the one running run.
     */
    private volatile boolean cancelled;

    public TrackLookup(Context context, AudioItem item, LoadCallback callback) {
        this.filesDir = context.getFilesDir();
        this.path = item.path;
        this.callback = callback;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        String found = null;
        if (path == null || path.isEmpty()) {
            callback.onError("no path", ERROR_NO_PATH);
        } else if (path.contains("://")) {
            found = path;
        } else {
            // A relative name resolves against the files dir and an absolute path is used as it
            // is; a directory fails isFile and counts as not found.
            File file = new File(path).isAbsolute() ? new File(path) : new File(filesDir, path);
            if (file.isFile()) {
                found = file.getPath();
            } else {
                callback.onError(file.getPath(), ERROR_NOT_FOUND);
            }
        }
        // Checked only after the lookup, so a failed lookup that was also cancelled gives two
        // onError calls. Example: an empty path with no cancel gives onError("no path", -3) and
        // then onLoaded with a null path.
        if (cancelled) {
            callback.onError("cancelled", ERROR_CANCELLED);
        } else {
            callback.onLoaded(new LoadResult(found));
        }
    }
}
