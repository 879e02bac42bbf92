/*
 * Decides whether caching and automatic downloading may go on, from the external storage state and
 * its free space. Nothing is stored: both checks read the storage again on every call.
 */
package com.galrino.acc;

import android.os.Environment;

/**
 * Whether the audio cache may be used, read from the state of the shared storage that holds the
 * cache directory (see AudioCacheMap.getDirectory()).
 */
public class CachePreferences
{
    /**
     * Free space below this stops queued downloads from resuming on their own.
     */
    static final long MIN_FREE_BYTES = 16L * 1024 * 1024;

    /**
     * Caching, downloading and deleting cached files need the shared storage mounted writable.
     */
    public static boolean isAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads resume by themselves only while caching is allowed and the storage has
     * room for at least one more track.
     */
    public static boolean isAutoDownloadEnabled()
    {
        // For example, storage mounted writable with 10 MB free answers false here while isAllowed
        // answers true; read-only storage fails both.
        return isAllowed()
                && Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
    }
}
