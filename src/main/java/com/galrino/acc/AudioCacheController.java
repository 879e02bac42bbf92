/*
 * Declares what a bound client can ask of the audio cache. It covers choosing or preloading a
 * cache file by name; changing one item's download flag, progress or status by key; starting,
 * queueing, cancelling or deleting a download; and querying an item.
 */
package com.galrino.acc;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on AudioCacheService.
 */
public interface AudioCacheController
{
    void selectCache(String filename);

    void preloadCache(String filename);

    void setDownloadFlag(String key, boolean downloaded);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    boolean download(String key);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
