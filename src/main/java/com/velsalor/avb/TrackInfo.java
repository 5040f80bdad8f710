/*
 * Each field is read once at construction and trimmed, so the retriever may be released
 * afterwards.
 */
package com.velsalor.avb;

import android.media.MediaMetadataRetriever;

/**
 * A file's artist, album, genre and year, each "" when the file does not have it.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = value(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        year = value(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a key the file lacks; it becomes "", so callers never
        // meet null.
        return value != null ? value.trim() : "";
    }
}
