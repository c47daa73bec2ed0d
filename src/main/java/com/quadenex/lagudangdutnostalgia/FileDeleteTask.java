/*
 * Runs File.delete on each given path on an AsyncTask background thread, then passes the combined
 * result to an optional callback on the main thread.
 */
package com.quadenex.lagudangdutnostalgia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The flag starts true and is ANDed with each result, so one failed delete makes the
        // result false while later paths are still tried; no paths at all gives true.
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
