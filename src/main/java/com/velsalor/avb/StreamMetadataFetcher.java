/*
 * doInBackground picks the source. A live stream's uri goes straight to StreamInfoTask.read; any
 * other item is resolved by AudioLoader.resolve and read through its descriptor when it has one,
 * else through its url. A failed resolve is the only way to a null result. Its text waits in error
 * until onPostExecute, which reports it through onStatus before the superclass hands the null to
 * onMetadata.
 */
package com.velsalor.avb;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Fetches a playlist item's StreamMetadata off the main thread, the way the track-info tasks do:
 * a live stream's from its status page (StreamInfoTask), an asset's of the playlist's folder and a
 * URL's from the file (AssetInfoTask, UrlInfoTask). Reports to its callback on the main thread; a
 * cancelled fetcher reports nothing.
 */
public class StreamMetadataFetcher extends TrackInfoTask<AudioItem> {

    public interface Callback {
        /**
         * metadata is none() when nothing is known, and null when the item could not be
         * resolved, after onStatus.
         */
        void onMetadata(StreamMetadata metadata);

        void onStatus(String message, int code);
    }

    private final AssetManager assets;
    private final String folder;
    private final Callback callback;
    /**
     * Set on the background thread, only when resolving fails; onPostExecute reads it only for a
     * null result.
     */
    private String error;

    public StreamMetadataFetcher(Context context, String folder, Callback callback) {
        // The callback's onMetadata becomes the base task's listener, so a null callback fails
        // here at construction.
        super(callback::onMetadata);
        this.assets = context.getAssets();
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(AudioItem... items) {
        if (items[0].type.isLiveStream()) {
            return StreamInfoTask.read(items[0].uri);
        }
        try {
            LoadResult source = AudioLoader.resolve(assets, folder, items[0]);
            return source.descriptor != null ? AssetInfoTask.read(source.descriptor) : UrlInfoTask.read(source.url);
        } catch (IOException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onStatus(error, AudioLoader.ERROR);
        }
        super.onPostExecute(metadata);
    }
}
