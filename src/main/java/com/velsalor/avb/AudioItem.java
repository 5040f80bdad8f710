/*
 * Describes one playlist track and carries it between components as a Parcelable. Identity goes by
 * type, uri and title through isSameAs, not by object; artist, album and year stay mutable.
 * TrackType decides how a track is read: only ASSET comes from the package, URL and LIVE_STREAM
 * count as remote, and only URL can be cached.
 */
package com.velsalor.avb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its type tells where the sound comes from: an asset in the playlist's
 * folder, a remote file, a live stream, or a playlist file whose tracks take its place.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a type of the track types array ("asset", "url", "live_stream", "playlist"), case
         * and separators aside; an unknown name is taken from the file name.
         */
        public static TrackType parse(String name, String file) {
            // Normalises the name before matching, so " live-stream " becomes "LIVE_STREAM". A
            // null or unmatched name falls back to guess(file).
            String key = name == null ? "" : name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
            for (TrackType type : values()) {
                if (type.name().equals(key)) {
                    return type;
                }
            }
            return guess(file);
        }

        /**
         * ".m3u" files are playlists, http and https names are remote files, the rest are assets.
         */
        public static TrackType guess(String file) {
            String lower = file == null ? "" : file.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".m3u")) {
                return PLAYLIST;
            }
            return lower.startsWith("http://") || lower.startsWith("https://") ? URL : ASSET;
        }
    }

    /**
     * Shared: none() returns this same object every time.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /**
     * The same track: same type and uri, and same title.
     */
    public boolean isSameAs(AudioItem other) {
        // description, artist, album and year are ignored, so two items that differ only there
        // count as the same track. A null other is never the same.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match createFromParcel exactly; type travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order they were written. A type name that is not in the enum
            // throws IllegalArgumentException.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
