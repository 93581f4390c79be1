package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app file named by FILENAME (written by AudioCacheSaver) and
 * broadcasts LOADED with the map in AUDIO_CACHE, or ERROR. A missing file loads as an empty
 * cache. Nothing cancels a load, so CANCELLED is never sent.
 */
public class AudioCacheLoader extends IntentService {
    static final String ACTION_LOADED =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_ERROR =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap map = null;
        // A missing or empty file name loads nothing and is reported as ERROR.
        if (filename != null && filename.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a first run with no saved file
                // loads an empty cache instead of failing.
                map = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(map != null ? ACTION_LOADED : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricts delivery to this app's own receivers.
        result.setPackage(getPackageName());
        // The file name is echoed, null included, so the receiver can tell which load answered.
        result.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        if (map != null) {
            result.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(result);
    }
}
