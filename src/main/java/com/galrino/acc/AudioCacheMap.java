/*
 * Holds the state of every tracked download, keyed by track URI, behind the map's own lock.
 * Setters create a missing item and change one field under the lock, then notify statusListener
 * only after releasing it and only when the value really changed. mergeFrom folds another map in
 * and deletes displaced files in the background, and save and load share one fixed binary layout.
 */
package com.galrino.acc;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file, by key (the track's URI). Every change to an item is passed
 * to statusListener; files that a merge leaves without an item are deleted and reported to
 * fileDeleteListener. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep it in a private
 * file with save() and load().
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * One shared instance with no delete listener; its setters still add items like those of any
     * other map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    FileDeleteListener fileDeleteListener;
    /**
     * Not guarded by the lock; it is read into a local at each notification.
     */
    StatusListener     statusListener;

    /**
     * Insertion order is kept, so save writes items in the order their keys were first tracked.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener)
    {
        this.fileDeleteListener = fileDeleteListener;
    }

    public synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    /**
     * The item for key, or an empty item that is not in the map when key is not tracked.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);

        // The empty item is not stored, so reading never starts tracking a key; only the setters
        // and merge do.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the item's file has been downloaded.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);

        return item != null && item.downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * The item's file path; "" when key is not tracked or has no file yet.
     */
    public synchronized String getFilePath(String key)
    {
        return getItem(key).fileName;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;

        // The lock covers only the read-modify-write, so listener code never runs while the map is
        // locked.
        synchronized (this)
        {
            // Creates the item for a new key, so setting a status also starts tracking that key.
            CacheItem item = track(key);
            changed = item.status != status;
            item.status = status;
        }

        // Setting the same value twice notifies only once; DOWNLOADED followed by DOWNLOADED gives
        // changed false the second time.
        if (changed)
        {
            notifyChanged(key);
        }
    }

    public void setDownloadFlag(String key, boolean downloaded)
    {
        boolean changed;

        synchronized (this)
        {
            CacheItem item = track(key);
            changed = item.downloaded != downloaded;
            item.downloaded = downloaded;
        }

        if (changed)
        {
            notifyChanged(key);
        }
    }

    public void setProgress(String key, int progress)
    {
        boolean changed;

        synchronized (this)
        {
            CacheItem item = track(key);
            changed = item.progress != progress;
            item.progress = progress;
        }

        if (changed)
        {
            notifyChanged(key);
        }
    }

    public void setFilePath(String key, String path)
    {
        boolean changed;

        synchronized (this)
        {
            CacheItem item = track(key);
            // Compared with equals, so an equal string is not counted as a change; the stored name
            // must be non-null for this call.
            changed = !item.fileName.equals(path);
            item.fileName = path;
        }

        if (changed)
        {
            notifyChanged(key);
        }
    }

    /**
     * The directory that holds the cached files, on the shared storage.
     */
    public String getDirectory()
    {
        // Built on every call from the external storage root and a fixed relative path; nothing
        // here creates the directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galrino.acc/cache/audio")
                .getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the key, with the extension of the key's last path
     * segment; the same key always gives the same path.
     */
    public String createFilePath(String key)
    {
        // A name-based UUID (MD5 of the key's UTF-8 bytes) is stable and path-safe, so one key
        // always maps to one file.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;

        if (dot >= 0)
        {
            name += segment.substring(dot);
        }

        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the other map's items into this one; they replace items under the same key. A
     * replacing item without a downloaded file keeps the replaced item's download. When both have
     * downloaded different files, the replaced file is deleted.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> others;

        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two are never held together even when two maps merge into each other.
        synchronized (other)
        {
            // Only the map is copied, so each CacheItem is the same instance in both maps and the
            // change below also shows in other.
            others = new LinkedHashMap<>(other.items);
        }

        for (Map.Entry<String, CacheItem> entry : others.entrySet())
        {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            final String orphan;

            synchronized (this)
            {
                CacheItem replaced = items.put(key, item);

                // A replacing item without a download inherits the replaced one's file, so merging
                // a stale entry keeps a finished download.
                if (replaced != null
                        && replaced.downloaded
                        && !item.downloaded)
                {
                    item.downloaded = true;
                    item.fileName = replaced.fileName;
                }

                // An orphan is a downloaded, named file that the surviving item no longer points
                // to. If replaced was downloaded at /a.mp3 and item is not downloaded, item took
                // /a.mp3 above and there is no orphan; if item is downloaded at /b.mp3, then
                // /a.mp3 is the orphan.
                orphan = (replaced != null
                        && replaced.downloaded
                        && replaced.fileName.length() > 0
                        && !replaced.fileName.equals(item.fileName)) ? replaced.fileName : null;
            }

            if (orphan != null)
            {
                // Deletion runs outside the lock, and fileDeleteListener is read when the result
                // arrives. mergeFrom sends no status notifications.
                new DeleteFileTask(new DeleteFileTask.DeleteResultListener()
                {
                    @Override
                    public void onResult(boolean success)
                    {
                        if (fileDeleteListener != null)
                        {
                            fileDeleteListener.onFileDeleted(key, orphan, success);
                        }
                    }
                }).execute(orphan);
            }
        }
    }

    /**
     * Writes the items to the app's private file of that name, through a temporary file that
     * replaces it once complete.
     */
    public void save(Context context, String filename) throws IOException
    {
        // Writes go to a .tmp file first, so a failure part-way leaves the previous file
        // untouched.
        File temp = context.getFileStreamPath(filename + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));

        try
        {
            // The lock is held for the whole write, so setters wait and the file holds one
            // consistent state.
            synchronized (this)
            {
                // The layout is the count, then for each item its key, status name, downloaded
                // flag, progress and file name; load must read in the same order.
                out.writeInt(items.size());

                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();

                    out.writeUTF(entry.getKey());
                    // Status is stored by enum name, so renaming a constant makes older files fail
                    // to load, while reordering the constants does not.
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.downloaded);
                    out.writeInt(item.progress);
                    out.writeUTF(item.fileName);
                }
            }
        }
        finally
        {
            out.close();
        }

        // renameTo reports failure through its return value rather than by throwing, so the
        // failure is turned into an IOException here.
        if (!temp.renameTo(context.getFileStreamPath(filename)))
        {
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * A new map with no listeners holding the items that save() wrote to the app's private file
     * of that name; FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

        try
        {
            // A count of zero or less gives an empty map, and a file shorter than its count ends
            // in an EOFException.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem();
                String key = in.readUTF();

                try
                {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                }
                catch (IllegalArgumentException e)
                {
                    // An unknown status name becomes an IOException, so callers treat damage and
                    // read failures alike.
                    throw new IOException(filename + " is damaged", e);
                }
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.fileName = in.readUTF();

                // If a key repeats in the file, the later item wins and keeps the first
                // occurrence's position.
                map.items.put(key, item);
            }
        }
        finally
        {
            in.close();
        }

        return map;
    }

    private CacheItem track(String key)
    {
        // The caller must hold the lock, and every use is inside a synchronized block.
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    private void notifyChanged(String key)
    {
        StatusListener listener = statusListener;

        if (listener != null)
        {
            // getStatus takes the lock again, so it reports the status at call time, which another
            // thread may have changed since this setter's update.
            listener.onStatusChanged(key, getStatus(key));
        }
    }
}
