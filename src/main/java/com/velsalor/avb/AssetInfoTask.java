package com.velsalor.avb;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's metadata through its descriptor, which it closes; see
 * TrackInfoTask.readFileMetadata.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return StreamMetadata.none();
        } finally {
            try {
                afds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readFileMetadata(retriever);
    }
}
