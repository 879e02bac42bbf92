/*
 * Records one track's cache state in public fields that its users read and write directly. A new
 * item starts as NONE, not downloaded, with progress 0 and an empty file name.
 */
package com.galrino.acc;

/**
 * What the audio cache knows about one track: its status, whether its file has been downloaded,
 * the playback position kept for it and the path of its file in the cache directory.
 */
public class CacheItem
{
    public enum Status
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }

    public Status  status     = Status.NONE;
    public boolean downloaded;
    public int     progress;
    /**
     * The absolute path of the cached file; "" while none has been chosen.
     */
    public String  fileName   = "";

    /**
     * A new item that is not in any map, for keys that are not tracked.
     */
    public static CacheItem empty()
    {
        // Each call returns a fresh instance, so changes made to it reach no other item.
        return new CacheItem();
    }
}
