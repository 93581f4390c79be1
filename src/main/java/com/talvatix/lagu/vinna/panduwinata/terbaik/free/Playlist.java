/*
 * Keeps a list of tracks, a play order over them and the current track, and moves through that
 * order for next and previous. trackOrder holds indices into tracks, and current is an index into
 * tracks, not into trackOrder; advance and previous find current's place in the order and step
 * from there. PlaylistExpander builds a playlist from parallel arrays of track data, and
 * PlaylistFile saves one as JSON with a timestamp and reads it back. A playlist made from a
 * PlaylistFile needs that file to hold a playlist first, either from read or from its constructor.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The tracks of a screen, their play order and the current track. Local tracks live in the assets
 * under folder.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum SourceType { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public long createdAt;
    public String folder;
    /**
     * Entries of trackOrder are indices into this list; build and shuffle make the order a
     * permutation of 0 to size-1, while a read file keeps whatever order it saved.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public List<Integer> trackOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistFile and not part of equals, so a playlist made from a file starts as
     * Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Index into tracks, -1 when no track is current.
    private int current = -1;

    /**
     * Left empty for build and fromJson, which fill the fields themselves.
     */
    Playlist() {
    }

    /** The playlist that file read. */
    public Playlist(PlaylistFile file, Context context) {
        // The fields are copied by reference, so this playlist shares its tracks and trackOrder
        // lists with the file's playlist, and a change through one shows in the other. If the file
        // holds no playlist yet, read is null and the next line throws NullPointerException.
        Playlist read = file.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        author = read.author;
        artwork = read.artwork;
        createdAt = read.createdAt;
        folder = read.folder;
        tracks = read.tracks;
        trackOrder = read.trackOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        current = read.current;
    }

    static boolean hasSavedPlaylist(Context ctx) {
        // Only checks that the file exists, named by the context's simple class name plus
        // _playlist.json; for a context class PlayerActivity that is PlayerActivity_playlist.json
        // in the app's files directory.
        return new File(ctx.getFilesDir(), ctx.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /** Playlists compare by value with nothing cached, so there is nothing to set up. */
    static void prepareComparison() {
    }

    int size() {
        return tracks.size();
    }

    /**
     * Bounds check shared by itemAt, uriAt, currentIndex and selectTrack, so out-of-range indices
     * give null or -1 instead of throwing.
     */
    boolean hasTrack(int i) {
        return i >= 0 && i < tracks.size();
    }

    AudioItem itemAt(int i) {
        return hasTrack(i) ? tracks.get(i) : null;
    }

    String uriAt(int i) {
        AudioItem item = itemAt(i);
        return item != null ? item.uri : null;
    }

    int currentIndex() {
        // current may be out of range, for example after setCurrentIndex or after reading a file,
        // so anything outside tracks reads as -1.
        return hasTrack(current) ? current : -1;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex());
    }

    /**
     * Stores the index unchecked; selectTrack is the checked form and leaves current alone when i
     * is out of range.
     */
    void setCurrentIndex(int i) {
        current = i;
    }

    boolean selectTrack(int i) {
        if (hasTrack(i)) {
            current = i;
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track in trackOrder. A track that ended is repeated with ONE_TRACK; at the
     * end of the order a MANUAL advance or ALL_TRACKS wraps, a track ending with OFF stops there.
     */
    boolean advance(AdvanceReason reason) {
        // Returns false and leaves current as it is when there is nothing to play.
        if (tracks.isEmpty() || trackOrder.isEmpty()) {
            return false;
        }
        // Returning true without moving keeps the same track current, so the caller plays it
        // again; this happens only when a track ended and current is valid.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex() != -1) {
            return true;
        }
        // indexOf finds current by value in the order. With order [2, 0, 1] and current 0, its
        // place is 1, so next is 2 and current becomes 1. If current is not in the order, indexOf
        // gives -1 and next starts at the order's first entry.
        int next = trackOrder.indexOf(current) + 1;
        // At current 1 in that order, next is 3: a track that ended with OFF returns false and
        // keeps current, every other case wraps to the first entry, 2.
        if (next >= trackOrder.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        current = trackOrder.get(next);
        return true;
    }

    /** Moves to the track before in trackOrder, wrapping to the last. */
    boolean previous() {
        if (tracks.isEmpty() || trackOrder.isEmpty()) {
            return false;
        }
        // Ignores repeatMode. With order [2, 0, 1] and current 2, prev is -1 and wraps to the last
        // entry, 1; a current missing from the order gives -2 and also lands on the last entry.
        int prev = trackOrder.indexOf(current) - 1;
        if (prev < 0) {
            prev = trackOrder.size() - 1;
        }
        current = trackOrder.get(prev);
        return true;
    }

    /**
     * Rebuilds the order from scratch over all tracks, so any earlier order is lost. current and
     * shuffleMode are left as they are: the current track stays the same but its place in the
     * order moves.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        trackOrder = order;
    }

    /** The same playlist: same id and the same track uris in the same order. */
    boolean matches(Playlist other) {
        // Looser than equals: only id, size and each uri by position count, so titles, order and
        // current track may differ.
        if (other == null || !Objects.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!Objects.equals(uriAt(i), other.uriAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Equal when everything a saved file keeps is equal. */
    @Override
    public boolean equals(Object o) {
        // currentIndex() is compared rather than the raw field, so two playlists whose current
        // values are both out of range compare equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return Objects.equals(id, other.id)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(author, other.author)
                && Objects.equals(artwork, other.artwork)
                && createdAt == other.createdAt
                && Objects.equals(folder, other.folder)
                && Objects.equals(tracks, other.tracks)
                && Objects.equals(trackOrder, other.trackOrder)
                && shuffleMode == other.shuffleMode
                && repeatMode == other.repeatMode
                && currentIndex() == other.currentIndex();
    }

    @Override
    public int hashCode() {
        // id and tracks are both compared in equals, so equal playlists always hash alike.
        return Objects.hash(id, tracks);
    }

    /**
     * Builds a playlist from the parallel track arrays. The playlist key becomes the id, and its
     * first path segment the asset folder of the local tracks.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, CANCELLED }

        /**
         * volatile so a cancel from another thread is seen by the loop in addItems between items.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String playlistKey;
        public String title;
        public SourceType sourceType;
        public ShuffleMode initialShuffle = ShuffleMode.SEQUENTIAL;
        public RepeatMode initialRepeat = RepeatMode.OFF;
        public String ownerClass;
        public String description;
        public String author;
        public String artwork;
        /**
         * Defaults to the time the expander is made, not the time build runs.
         */
        public long createdAt = System.currentTimeMillis();

        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Records only the context's class name; playlistKey and title stay null, so build gives a
         * playlist with no id and no folder unless they are set first.
         */
        public PlaylistExpander(Context context) {
            ownerClass = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.playlistKey = id;
            this.title = title;
        }

        /**
         * Replaces the tracks added so far, where addItems appends to them.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addItems(files, titles, descriptions, types);
        }

        public PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are parallel: titles, descriptions and types need at least
            // files.length entries or the loop throws ArrayIndexOutOfBoundsException. A cancel
            // stops the loop early and keeps the items added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /** The playlist of the tracks added so far, in order or shuffled, the first one current. */
        public Playlist build() {
            // Only a PENDING expander moves to RUNNING; a cancelled one stays CANCELLED and build
            // still returns what it holds.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            Playlist pl = new Playlist();
            pl.id = playlistKey;
            pl.title = title;
            pl.description = description;
            pl.author = author;
            pl.artwork = artwork;
            pl.createdAt = createdAt;
            if (playlistKey != null) {
                // A key of rock/80s gives folder rock; a key with no slash is the folder itself.
                int slash = playlistKey.indexOf('/');
                pl.folder = slash < 0 ? playlistKey : playlistKey.substring(0, slash);
            }
            // A copy, so tracks added later go to the next build and not to this playlist; the
            // AudioItem objects themselves are shared.
            pl.tracks = new ArrayList<>(items);
            for (int i = 0; i < items.size(); i++) {
                pl.trackOrder.add(i);
            }
            pl.shuffleMode = initialShuffle;
            pl.repeatMode = initialRepeat;
            // Shuffling replaces the sequential order just built, so positions in the order stop
            // matching track indices.
            if (initialShuffle == ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
            // current is index 0 of tracks, which under shuffle need not be first in the order; an
            // expander with no items leaves current at -1.
            if (!items.isEmpty()) {
                pl.current = 0;
            }
            return pl;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /** A playlist saved as JSON in an app file, with the time it was saved. */
    public static class PlaylistFile {

        /**
         * read sets RUNNING and then FINISHED or FAILED; CANCELLED comes from outside through the
         * public state field, and read never overwrites it.
         */
        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so a cancel set from another thread is seen by read between its steps.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestamp;

        /**
         * Read by the outer Playlist(PlaylistFile, Context) constructor; null until read fills it,
         * unless given to the constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the app file; FileNotFoundException when it is missing, IOException when unreadable. */
        public void read(Context context, String filename) throws IOException {
            // A file cancelled before reading is left untouched, playlist included.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException when the file is missing; being an
                // IOException, it reaches the second catch below.
                InputStream in = context.openFileInput(filename);
                // The whole file is held in memory and decoded as UTF-8, the charset write uses.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            // A cancel during the read keeps CANCELLED, though playlist and timestamp are already
            // set.
            if (!isCancelled()) {
                state = FileState.FINISHED;
            }
        }

        /** Writes the playlist as JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is taken before writing, so it changes even when the write fails. The
            // stream is not closed here; the caller owns it.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private void fail() {
            if (!isCancelled()) {
                state = FileState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist pl) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", pl.id);
            json.put("title", pl.title);
            json.put("description", pl.description);
            json.put("author", pl.author);
            json.put("artwork", pl.artwork);
            json.put("createdAt", pl.createdAt);
            json.put("folder", pl.folder);
            json.put("trackOrder", new JSONArray(pl.trackOrder));
            // The checked index is saved, so an out-of-range current is written as -1.
            json.put("currentIndex", pl.currentIndex());
            json.put("shuffleMode", pl.shuffleMode.name());
            json.put("repeatMode", pl.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : pl.tracks) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("uri", item.uri);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("description", item.description);
                track.put("source", item.source == null ? null : item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        // A null value is left out when written, so a missing key reads back as null.
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist pl = new Playlist();
            pl.id = string(json, "id");
            pl.title = string(json, "title");
            pl.description = string(json, "description");
            pl.author = string(json, "author");
            pl.artwork = string(json, "artwork");
            // createdAt, trackOrder, currentIndex, shuffleMode, repeatMode and tracks are
            // required: getLong, getJSONArray, getInt and getString throw JSONException when the
            // key is missing, while the string fields read through string() may be absent.
            pl.createdAt = json.getLong("createdAt");
            pl.folder = string(json, "folder");
            JSONArray order = json.getJSONArray("trackOrder");
            for (int i = 0; i < order.length(); i++) {
                pl.trackOrder.add(order.getInt(i));
            }
            // Stored raw; currentIndex() checks it against tracks whenever it is used.
            pl.current = json.getInt("currentIndex");
            pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // A missing source reads as null; an unknown name makes valueOf throw
                // IllegalArgumentException, which read turns into an IOException.
                String source = string(track, "source");
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), source == null ? null : AudioItem.Source.valueOf(source));
                item.album = string(track, "album");
                item.artist = string(track, "artist");
                item.year = string(track, "year");
                pl.tracks.add(item);
            }
            return pl;
        }
    }
}
