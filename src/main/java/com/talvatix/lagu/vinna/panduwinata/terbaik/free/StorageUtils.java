package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /** External storage is mounted and writable. */
    public static boolean isAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // No setting turns automatic downloads on, so queued tracks download only when the user asks.
    public static boolean isAutoDownloadAllowed() {
        return false;
    }
}
