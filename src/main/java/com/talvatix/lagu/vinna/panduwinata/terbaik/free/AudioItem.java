/*
 * Holds a track's text fields and its source, and travels between components as a Parcelable.
 * There are two kinds of sameness: equals() compares every field, while isSameTrack() compares
 * only uris, which is how playback decides whether the track changed. The source decides how the
 * service opens a track, and isCacheable() marks remote tracks as the only cacheable kind.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. A local track's uri is a file name in the playlist's asset folder; a
 * remote track's uri is a downloadable http file; a stream's uri is a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        LOCAL, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        // Maps the strings of the track types array; anything unknown is a local track.
        static Source fromType(String type) {
            // Case does not matter. Null or any other string, including "local", falls to LOCAL.
            if ("remote".equalsIgnoreCase(type)) {
                return REMOTE;
            }
            if ("stream".equalsIgnoreCase(type)) {
                return STREAM;
            }
            return LOCAL;
        }
    }

    /**
     * One shared instance with public mutable fields; empty() returns this same object each time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.LOCAL);

    public String title;
    public String uri;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static String fileNameOf(String uri) {
        if (uri == null) {
            return "";
        }
        // Keeps the text after the last slash. For example, a/b/song.mp3 gives song.mp3; a uri
        // with no slash comes back whole (index -1 + 1 = 0); one ending in a slash gives an empty
        // string.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null on either side is never the same track, even when both are null. Two items whose
        // uris are both null do match.
        return a != null && b != null && Objects.equals(a.uri, b.uri);
    }

    boolean showsUri() {
        return source == Source.STREAM;
    }

    boolean isLocal() {
        return source == Source.LOCAL;
    }

    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title)
                && Objects.equals(uri, other.uri)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year)
                && Objects.equals(description, other.description)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, uri, album, artist, year, description, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        // A null source is written as null, and createFromParcel() restores it as null. The field
        // order here must match the reads below.
        out.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String uri = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            String description = in.readString();
            String source = in.readString();
            // Source.valueOf() needs the exact constant name that name() wrote.
            AudioItem item = new AudioItem(uri, title, description, source == null ? null : Source.valueOf(source));
            // Set after construction because the constructor does not take them. A null written
            // for these comes back as null, not as the empty default.
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
