package com.velsalor.avb;

/**
 * Told a track's metadata on the main thread.
 */
public interface MetadataCallback {
    /**
     * track is null when the track has no file metadata (a live stream's status page).
     */
    void onTrackInfo(TrackInfo track);
}
