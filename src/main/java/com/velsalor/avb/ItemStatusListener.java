/*
 * Callback that receives a record's key and its new status whenever a status is set.
 */
package com.velsalor.avb;

/**
 * Told of every status set on a record of an AudioCacheMap.
 */
public interface ItemStatusListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
