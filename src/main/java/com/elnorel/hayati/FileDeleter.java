/*
 * A one-shot AsyncTask: each instance runs once and deletes only paths[0], and its callback gets
 * false both when the file was missing and when deleting it failed.
 */
package com.elnorel.hayati;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a background thread, then tells its callback
 * on the main thread whether the file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete (boolean fileDeleted);
    }

    private final DeleteCallback callback;

    /**
     * The callback must be non-null, since onPostExecute calls it unconditionally.
     */
    public FileDeleter (DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground (String... paths) { return new File (paths[0]).delete (); }

    @Override
    protected void onPostExecute (Boolean fileDeleted) { callback.onComplete (fileDeleted); }
}
