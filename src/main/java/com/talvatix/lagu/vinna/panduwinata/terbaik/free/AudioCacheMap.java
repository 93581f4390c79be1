/*
 * Keeps per-uri cache entries in insertion order and gives them two serialized forms: write() and
 * read() handle the stream form used for the saved file, and writeToParcel() and CREATOR handle
 * the Parcel form used to pass the map in intents. Setters create an entry on demand through
 * itemFor(). Getters never add one and answer with defaults for an unknown uri. Status changes
 * reach the one listener set last, while the map's lock is held.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map uri -> CacheItem. Methods are synchronized because the playback sync
 * pass changes entries off the main thread while the service may parcel the map to save it.
 * Setters add an entry for an unknown uri; the listener hears every status change.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * One shared instance; its setters add entries to it like any other map's, and every user of
     * EMPTY sees them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write() and writeToParcel() emit entries in the
     * order their uris were first set, and read() and CREATOR rebuild that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself. Its callers are the synchronized setters, or read() and CREATOR
     * working on a map that no other thread can see yet.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.create();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        // An unknown uri gets a fresh default item (status NONE, not retained, progress 0, empty
        // path) that is not stored, so changes made to it are lost; only the setters record
        // anything.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.create();
    }

    @Override
    public String getCacheDirectory() {
        // Built from external storage on each call; getTempPath() appends the file name to it.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.talvatix.lagu.vinna.panduwinata.terbaik.free/cache";
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public synchronized void setStatusAndProgress(String uri, int progress, CacheItem.Status status) {
        // Progress is stored before setStatus() runs, so a listener called from there already sees
        // the new progress. The nested call takes the same lock again, which Java's reentrant
        // monitors allow.
        itemFor(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = itemFor(uri);
        // The listener fires only on a real change, so setting the same status twice notifies
        // once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                // Called with the map's lock held.
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String filename) {
        itemFor(uri).filePath = filename;
    }

    @Override
    public synchronized void setFlag(String uri, boolean flag) {
        itemFor(uri).retained = flag;
    }

    @Override
    public synchronized boolean contains(String uri) {
        // True only for uris that a setter or a load has added, since getItem() adds nothing.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // An unknown uri answers false, because the default item is not retained.
        return getItem(uri).retained;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getName(String uri) {
        return AudioItem.fileNameOf(uri);
    }

    @Override
    public String getTempPath(String uri) {
        // Example: uri a/b/song.mp3 gives <cache directory>/song.mp3, so two uris ending in the
        // same file name share one temp path.
        return getCacheDirectory() + "/" + getName(uri);
    }

    /** Writes the entries for AudioCacheSaver; read() reads them back. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The field order here must match read(): uri, status name, retained, progress, file path.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.retained);
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // itemFor() merges a uri listed twice into one entry that holds the later values. No
            // listener is set on a new map, so loading notifies no one.
            CacheItem item = map.itemFor(in.readUTF());
            // valueOf() throws IllegalArgumentException for a name that matches no Status
            // constant.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.retained = in.readBoolean();
            item.progress = in.readInt();
            item.filePath = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as createFromParcel() below; retained travels as 1 or 0 and is read
        // back as non-zero.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.retained ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.itemFor(source.readString());
                item.status = CacheItem.Status.valueOf(source.readString());
                item.retained = source.readInt() != 0;
                item.progress = source.readInt();
                item.filePath = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
