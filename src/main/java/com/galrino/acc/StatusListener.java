/*
 * One callback carrying the changed item's key and its new status.
 */
package com.galrino.acc;

/**
 * Told by an AudioCacheMap whenever one of its items changes, with the item's status.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
