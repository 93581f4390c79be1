package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

/**
 * Receives the result of an InfoLoader on the main thread.
 */
public interface InfoCallback {
    /**
     * metadata can be null when load returns null without throwing.
     */
    void onTrackInfoReady(StreamMetadata metadata);

    void onTrackInfoError(Throwable t);
}
