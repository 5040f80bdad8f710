package com.velsalor.avb;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata in the background and hands it to its listener on the main thread.
 * A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Listener {
        /**
         * info is StreamMetadata.none() when nothing could be read.
         */
        void onInfoReady(StreamMetadata info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        listener.onInfoReady(info);
    }

    /**
     * A file's title, artist, album and year, those that it has, one per line as the stream title;
     * none() when it has none of them. The retriever is released.
     */
    static StreamMetadata readFileMetadata(MediaMetadataRetriever retriever) {
        StringBuilder text = new StringBuilder();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                if (text.length() > 0) {
                    text.append(System.getProperty("line.separator"));
                }
                text.append(value.trim());
            }
        }
        release(retriever);
        return text.length() == 0 ? StreamMetadata.none() : new StreamMetadata(0, 0, 0, 0, 0, 0, text.toString());
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
