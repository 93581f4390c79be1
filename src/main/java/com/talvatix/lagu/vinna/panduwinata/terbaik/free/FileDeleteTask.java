package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread; the callback hears on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // delete() comes first so every path is tried even after a failure; an empty list
            // reports true.
            deleted = new File(path).delete() && deleted;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
