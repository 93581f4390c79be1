package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

/**
 * What a track info lookup found: the server's listener figures and bitrate (kbps) for a live
 * stream. online is 1 when the stream is up, 0 otherwise.
 */
public class StreamMetadata {
    /**
     * Its name is "" and every figure is 0.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String stationName;

    public StreamMetadata(String stationName) {
        // A null name becomes "", so getStationName never returns null.
        this.stationName = stationName != null ? stationName : "";
    }

    public String getStationName() {
        return stationName;
    }

    /**
     * The one shared "nothing known" instance; callers compare against it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
