package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

/**
 * One entry of the audio cache: its status, whether the downloaded file is kept, the playback
 * position and where the file lives.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public boolean retained;
    public int progress;
    /**
     * Starts as "" rather than null, since AudioCacheMap.write() cannot write null.
     */
    public String filePath = "";

    public static CacheItem create() {
        return new CacheItem();
    }
}
