/*
 * Holds one mutable per-URI cache record, with a status enum that covers both download and
 * playback states; copy gives a separate record with the same four values.
 */
package com.velsalor.avb;

/**
 * The record an AudioCacheMap keeps for one URI: whether its file is in the cache folder, its
 * status, its progress and the name of its file in the cache folder.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    /** Empty while no file is allocated. */
    public String fileName = "";

    /**
     * The record of a URI the map does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changing the copy's fields leaves this record unchanged.
     */
    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        item.fileName = fileName;
        return item;
    }
}
