/*
 * The contract AudioCacheMap fulfils: per-uri status, progress, retention flag and file path, a
 * listener for status changes, and the paths where cached files go.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

/** The audio cache: uri -> CacheItem, plus where the cached files go. */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setStatusAndProgress(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setFilePath(String uri, String filename);

    void setFlag(String uri, boolean flag);

    boolean contains(String uri);

    /**
     * Reports the retention flag set through setFlag(), not whether a file exists.
     */
    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    String getName(String uri);

    String getTempPath(String uri);
}
