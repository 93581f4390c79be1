/*
 * Runs on the IntentService worker thread, so saves are handled one at a time and the main thread
 * never waits on the file. The map arrives through its Parcel form and is written with
 * AudioCacheMap.write(), the format AudioCacheLoader reads back with read().
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file named by FILENAME and broadcasts SAVED or ERROR
 * with that file name. Nothing cancels a save, so CANCELLED is never sent.
 */
public class AudioCacheSaver extends IntentService {
    static final String ACTION_SAVED =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheSaver.broadcast.SAVED";
    static final String ACTION_ERROR =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE = "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Error is the default. A missing or empty file name, a missing map or an IOException all
        // leave it in place.
        String action = ACTION_ERROR;
        if (filename != null && filename.length() > 0 && map != null) {
            try {
                DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                // Set only after close() returns. Buffered bytes are flushed there, so a failing
                // close also counts as an error.
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast is limited to this app's package. The file name is echoed even when null,
        // so a receiver can tell which save a reply belongs to.
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
