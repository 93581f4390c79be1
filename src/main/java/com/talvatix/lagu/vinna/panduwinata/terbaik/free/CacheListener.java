/*
 * Receives AudioCacheMap's status changes, only when a status actually changes.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
