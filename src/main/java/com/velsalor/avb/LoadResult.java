/*
 * Holds the source resolved for an item's metadata and starts the matching background reader for
 * it.
 */
package com.velsalor.avb;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * What an item's metadata is read from, as an AudioLoader resolved it: an asset's descriptor, or
 * else the item's URL.
 */
public class LoadResult {
    public final AssetFileDescriptor descriptor;
    public final String url;

    LoadResult(AssetFileDescriptor descriptor, String url) {
        this.descriptor = descriptor;
        this.url = url;
    }

    /**
     * Starts reading the metadata, which goes to the listener on the main thread; returns the
     * running task.
     */
    AsyncTask<?, ?, StreamMetadata> read(TrackInfoTask.Listener listener) {
        // The descriptor wins when both are set; the URL is used only when the descriptor is null.
        return descriptor != null ? new AssetInfoTask(listener).execute(descriptor) : new UrlInfoTask(listener).execute(url);
    }
}
