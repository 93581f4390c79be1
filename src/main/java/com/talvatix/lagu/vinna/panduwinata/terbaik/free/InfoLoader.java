package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.os.AsyncTask;

/**
 * Base of the track info tasks: load() runs in the background, and the callback hears the result
 * or the failure on the main thread. A cancelled task calls back nothing.
 */
public abstract class InfoLoader<P> extends AsyncTask<P, Void, StreamMetadata> {
    private final InfoCallback callback;
    private Throwable error;

    protected InfoLoader(InfoCallback callback) {
        this.callback = callback;
    }

    protected abstract StreamMetadata load(P source) throws Exception;

    @Override
    protected StreamMetadata doInBackground(P... params) {
        try {
            // Only the first parameter is loaded; any others are ignored.
            return load(params[0]);
        } catch (Exception e) {
            // Kept for onPostExecute, which runs on the main thread after this returns.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // The error alone decides the outcome, so a null result with no error still counts as
        // ready.
        if (error != null) {
            callback.onTrackInfoError(error);
        } else {
            callback.onTrackInfoReady(metadata);
        }
    }
}
