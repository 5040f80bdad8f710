/*
 * Runs one AsyncTask per item. resolve() does the file work in doInBackground, and onPostExecute
 * hands the result back on the main thread. An IOException is kept as text in error. It is then
 * reported as onError with code ERROR, followed by onResult(null).
 */
package com.velsalor.avb;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Resolves a playlist item into what its metadata is read from, off the main thread: an asset of
 * the playlist's folder into its descriptor, any other item into its URL. Reports to its callback
 * on the main thread; a cancelled loader reports nothing.
 */
public class AudioLoader extends AsyncTask<AudioItem, Void, LoadResult> {

    /**
     * The code of an item that could not be resolved.
     */
    static final int ERROR = -1;

    public interface Callback {
        /**
         * result is null when the item could not be resolved, after onError.
         */
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    private final AssetManager assets;
    private final String folder;
    private final Callback callback;
    private String error;

    public AudioLoader(Context context, String folder, Callback callback) {
        this.assets = context.getAssets();
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(AudioItem... items) {
        try {
            // Only the first item is resolved.
            return resolve(assets, folder, items[0]);
        } catch (IOException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            callback.onError(error, ERROR);
        }
        callback.onResult(result);
    }

    /**
     * An asset is opened as folder + "/" + uri. Any other type is passed on as its uri, with no
     * network access here.
     */
    static LoadResult resolve(AssetManager assets, String folder, AudioItem item) throws IOException {
        if (item.isAsset()) {
            return new LoadResult(assets.openFd(folder + "/" + item.uri), null);
        }
        return new LoadResult(null, item.uri);
    }
}
