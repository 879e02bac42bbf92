/*
 * Runs an Android service that keeps one current AudioCacheMap and sends its changes out as local
 * broadcasts. It starts separate loader, saver, updater and downloader services and follows their
 * results through four receivers. Callers reach it through AudioCacheController methods or start
 * commands. enqueueDownload raises activeDownloads, enters the foreground and starts
 * FileDownloader. Finished, cancelled or failed downloads lower the count, and at zero the map is
 * saved if it changed and the foreground is dropped. The loading, saving and queued filenames keep
 * loads and saves from running twice. lastChangeTime against lastSaveTime decides whether a save
 * is due, and a static registry lets maps outlive a service instance.
 */
package com.galrino.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
AudioCacheService holds the current AudioCacheMap and starts AudioCacheLoader, AudioCacheSaver,
AudioCacheUpdater and FileDownloader for it as necessary.

Maps registered with registerCache() can be found again with findCache(), so a map can be kept
while the service is re-created.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    //maps registered by cache filename
    private static Map<String, AudioCacheMap>   cacheRegistry;

    /**
     * Names the file the current map belongs to; an empty name means none has been selected, which
     * selectCache handles by merging into the first file chosen. Downloads are tagged with it, so
     * receivers can tell whether a broadcast belongs to the current map.
     */
    private String                              currentFilename                       = "";
    /**
     * Names the file a save is running for, so startSaving skips a second save of the same name.
     * The saver receiver ignores outcomes for other names. onCreate, onDestroy and every save
     * outcome reset it to "".
     */
    private String                              savingFilename;
    /**
     * Names the file a normal load is running for; startLoad skips that name, and loader outcomes
     * for other names are ignored apart from merge loads. Cleared when the load ends, so the file
     * can be loaded again.
     */
    private String                              loadingFilename;
    /**
     * Holds a file whose load is started once the running save ends in any way. It is cleared when
     * that load starts or when its LOADED broadcast arrives.
     */
    private String                              queuedFilename                        = "";
    /**
     * Built lazily by getNotificationBuilder and reused, so the download progress and the
     * foreground notification share one builder.
     */
    private NotificationCompat.Builder          notificationBuilder;
    private NotificationManager                 notificationManager;
    private AudioCacheSaverReceiver             saverReceiver;
    private AudioCacheLoaderReceiver            loaderReceiver;
    private AudioCacheUpdaterReceiver           updaterReceiver;
    private FileDownloaderReceiver              downloaderReceiver;
    /**
     * Counts downloads holding the foreground. enqueueDownload raises it, and each finish, cancel
     * or error for a counted key lowers it. It is clamped at 0, and reaching 0 saves a changed map
     * and leaves the foreground.
     */
    private int                                 activeDownloads;
    /**
     * Stamped by every status change and by a merge load, so hasChanges becomes true until a save
     * started later succeeds.
     */
    private long                                lastChangeTime;
    /**
     * Start time of the last successful save, taken from the saver's SAVED broadcast.
     */
    private long                                lastSaveTime;

    /**
     * Optional second receiver of status changes; it is called after the local broadcast and
     * skipped when null.
     */
    private StatusListener externalListener;

    /**
     * Turns a map's file-deletion results into DELETED or ERROR broadcasts. It is attached to
     * every map that becomes current here, so deletions the map starts are reported by this
     * service.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success)
        {
            if (success)
            {
                sendDeleted(fromUri, toPath);
            }
            else
            {
                // The two-argument form puts the message in the ERROR_MESSAGE extra and the URI in
                // the FILE extra.
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The current map. switchCache and merge loads replace it, and onDestroy sets it to null,
     * which is why the controller methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);

    /**
     * Set in onCreate; every sender and receiver registration needs it, so none may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Keys of downloads started here or reported as DOWNLOADING and not yet ended. It is null when
     * empty. enqueueDownload returns early for a pending key, so one download is never counted
     * twice.
     */
    private Set<String> pendingDownloads;

    /**
     * Stamps lastChangeTime so the change is saved later, then broadcasts STATUS_CHANGE and passes
     * the change on to externalListener.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatus(key, status);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    //broadcast receivers
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED has three cases: a merge load started by preloadCache, the load of the
            // current file, and a finished load of another file, which only frees loadingFilename.
            String action = intent.getAction();

            if ("com.example.acc.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");

                if (filename != null
                        && filename.length() > 0)
                {
                    // The flag comes back from preloadCache's MERGE_AND_DELETE request.
                    boolean merge = intent.getBooleanExtra("com.example.acc.extra.MERGE_AND_DELETE", false);

                    if (merge)
                    {
                        // A merge load of the current file itself fails this test. It gets no
                        // LOADED broadcast and leaves loadingFilename as it is.
                        if (filename != null
                                && filename.length() > 0
                                && !filename.equals(currentFilename))
                        {
                            // Only a map already registered under filename is used. When findCache
                            // finds none, nothing is merged and no broadcast is sent.
                            AudioCacheMap cache = findCache(filename);

                            if (cache != null)
                            {
                                //merge current map into the loaded one, which then becomes current
                                cache.fileDeleteListener = fileDeleteListener;
                                cache.statusListener = statusListener;

                                if (cache != cacheMap
                                        && cacheMap != null)
                                {
                                    // Copies the current map's items into the loaded map. It is
                                    // skipped when both are the same object, so a map is never
                                    // merged into itself.
                                    cache.mergeFrom(cacheMap);
                                }

                                cacheMap = cache;
                                // The merged map is registered under the current name, not its
                                // own, so the preloaded file's data now belongs to the current
                                // file. Example: with current "b", preloading "a" merges b into
                                // a's map, registers it as "b", deletes a's file, flags "a" not
                                // found and drops "a" from the registry. With an empty
                                // currentFilename, registerCache ignores the call.
                                registerCache(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(filename);
                                String absPath = f.getAbsolutePath();

                                if (f.exists())
                                {
                                    // The delete result is not needed: the file is flagged not
                                    // found below whether or not the delete succeeds.
                                    DeleteFileTask deleteFile = new DeleteFileTask(new DeleteFileTask.DeleteResultListener()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                            //nothing to do
                                        }
                                    });
                                    deleteFile.execute(absPath);
                                }

                                // From now on preloadCache skips this file.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null
                                        && filename.length() > 0
                                        && cacheRegistry != null)
                                {
                                    cacheRegistry.remove(filename);
                                }

                                // Marks the merged map as unsaved, so the next saveIfChanged
                                // writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                                return;
                            }
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // switchCache registered the current map under this name when it started
                        // the load. If the registry now holds a different map for the name, the
                        // current map's items are merged into it and it becomes current; if it
                        // holds the same map, nothing is merged.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);

                        // Freed so a later LOAD_CACHE of the same file is not skipped by
                        // startLoad.
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename))
                    {
                        // The loader has registered the map of another file; that file may be
                        // loaded again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only the load this service is waiting for is reported.
                String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");

                if (filename != null
                        && filename.equals(loadingFilename))
                {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.acc.extra.MERGE_AND_DELETE", false);

                // A missing preload file is only flagged, so preloadCache will not try it again;
                // no error is broadcast. filename may be null here, and markNotFound ignores that.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null
                        && filename.equals(loadingFilename))
                {
                    sendError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.acc.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.acc.extra.MERGE_AND_DELETE", false);

                // Failed merge loads are dropped without a broadcast.
                if (!merge
                        && filename != null
                        && filename.equals(loadingFilename))
                {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each of the three outcomes clears savingFilename and then starts a queued load if
            // one is set. Broadcasts for any other filename are ignored.
            String action = intent.getAction();

            if ("com.example.acc.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");

                if (filename != null
                        && filename.equals(savingFilename))
                {
                    // lastSaveTime is set only on success, so hasChanges() stays true after a
                    // cancelled or failed save and the next saveIfChanged() tries again. It is the
                    // time the save started, so a change made while it ran is saved next time.
                    lastSaveTime = intent.getLongExtra("com.example.acc.extra.TIMESTAMP", System.currentTimeMillis());
                    AudioCacheService.this.sendSaved(filename);
                    savingFilename = "";

                    if (queuedFilename != null
                            && queuedFilename.length() > 0)
                    {
                        // startLoad skips the file if it is already loading; the next line clears
                        // the queue either way.
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");

                if (filename != null
                        && filename.equals(savingFilename))
                {
                    sendCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null
                            && queuedFilename.length() > 0)
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.acc.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");

                if (filename != null
                        && filename.equals(savingFilename))
                {
                    sendError();
                    savingFilename = "";

                    if (queuedFilename != null
                            && queuedFilename.length() > 0)
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles results of SET_DOWNLOADED requests, which FileDownloaderReceiver sends for
            // downloads that finished for a file other than the current one.
            String action = intent.getAction();

            if ("com.example.acc.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.KEY");

                if (key != null
                        && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.acc.extra.PATH");

                    boolean play = intent.getBooleanExtra("com.example.acc.extra.AUTOPLAY", false);
                    // Any autoplay PendingIntent is fired before the DOWNLOADED broadcast. A
                    // cancelled PendingIntent throws CanceledException, which is ignored.
                    if (play)
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.example.acc.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try
                            {
                                pi.send(); //nothing to do if it's canceled
                            }
                            catch (PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }

                    // The count is lowered only for keys still pending. Example: a download
                    // started for "a" finishes after switching to "b". If b's map tracks the key,
                    // FileDownloaderReceiver already removed it and counted it off, so here only
                    // DOWNLOADED is sent. If b's map does not track the key, it is still pending
                    // and is counted off here.
                    if (isPending(key))
                    {
                        trackPendingRemoved(key);

                        sendDownloaded(key, path);
                        decrementActive();
                    }
                    else
                    {
                        sendDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.KEY");

                // Cancelled or failed updates broadcast nothing; they only release a still-pending
                // key and its count.
                if (key != null
                        && key.length() > 0
                        && isPending(key))
                {
                    trackPendingRemoved(key);

                    decrementActive();
                }
            }
            else if ("com.example.acc.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.KEY");

                if (key != null
                        && key.length() > 0
                        && isPending(key))
                {
                    trackPendingRemoved(key);

                    decrementActive();
                }
            }
        }

        /**
         * Same count-off as the inline code in FileDownloaderReceiver. The count is clamped at 0,
         * a changed map is saved, and stopForeground(true) also removes the notification.
         */
        private void decrementActive()
        {
            activeDownloads--;

            if (activeDownloads <= 0)
            {
                activeDownloads = 0;
                saveIfChanged();

                stopForeground(true);
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Each downloader broadcast carries the cache filename the download was started for.
            // For another file, the broadcast is acted on only when the current map tracks the
            // key.
            String filename = intent.getStringExtra("com.example.acc.extra.AUDIO_CACHE_FILENAME");
            boolean current = (filename != null
                    && filename.equals(currentFilename));

            if ("com.example.acc.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.FROM_URI");

                if (key != null
                        && key.length() > 0
                        && (current
                            || cacheMap.isTracked(key)))
                {
                    String path = intent.getStringExtra("com.example.acc.extra.TO_PATH");

                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // The set ignores a key that enqueueDownload already added, so one download
                    // stays one entry.
                    trackPending(key);

                    sendDownloading(key, path);
                }
            }

            if ("com.example.acc.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.FROM_URI");

                if (key != null
                        && key.length() > 0)
                {
                    if (current
                            || cacheMap.isTracked(key))
                    {
                        String path = intent.getStringExtra("com.example.acc.extra.TO_PATH");
                        // Marks the item as cached in the current map before announcing its new
                        // status.
                        cacheMap.setDownloadFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.example.acc.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.example.acc.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                            {
                                try
                                {
                                    pi.send(); //nothing to do if it's canceled
                                }
                                catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // True when the broadcast is for the current file or the key is still
                        // pending. Example: current false and pending true gives true; current
                        // true counts it off even if the key was never pending, and the clamp at 0
                        // absorbs that.
                        boolean active = !(!current && !isPending(key));

                        // Inline form of trackPendingRemoved; it runs before sendDownloaded, so
                        // isPending is false for this key by then.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);

                        if (active)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    //update map even if current map is not requesting
                    if (!current)
                    {
                        // For a download tagged with another file, AudioCacheUpdater is asked to
                        // set the flag in that file's map. This runs even when the block above
                        // also updated the current map. The updater's result returns through
                        // AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra("com.example.acc.extra.TO_PATH");

                        if (filename != null
                                && filename.length() > 0
                                && key != null
                                && key.length() > 0
                                && path != null
                                && path.length() > 0)
                        {
                            Intent updateIntent = new Intent("com.example.acc.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // Copies every downloader extra; the three puts below come after,
                                // so they win over copied extras of the same name.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.example.acc.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.acc.extra.KEY", key);
                            updateIntent.putExtra("com.example.acc.extra.PATH", path);

                            // On API 26 and up ContextCompat uses startForegroundService, which
                            // requires the updater to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.example.acc.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.FROM_URI");

                if (key != null
                        && key.length() > 0
                        && (current
                            || cacheMap.isTracked(key)))
                {
                    // Both values default to 0 when the extra is absent.
                    long bytesDownloaded = intent.getLongExtra("com.example.acc.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.example.acc.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.example.acc.extra.TO_PATH");
                    String toFileName = "";

                    if (toPath != null)
                    {
                        // Keeps only the last path segment for the notification text;
                        // "/x/y/song.mp3" shows "song.mp3". A backslash is tried only when there
                        // is no forward slash, and a path with neither is shown whole.
                        int sepIndex = toPath.lastIndexOf('/');
                        if (sepIndex < 0)
                        {
                            sepIndex = toPath.lastIndexOf('\\');
                        }

                        if (sepIndex >= 0)
                        {
                            toFileName = toPath.substring(sepIndex + 1);
                        }
                        else
                        {
                            toFileName = toPath;
                        }
                    }

                    // The local name shadows the field, but getNotificationBuilder returns that
                    // same builder.
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

                    Notification n = notificationBuilder.setContentText(toFileName)
                            .setProgress((int) contentLength, (int) bytesDownloaded, false)
                            .build();

                    // Uses the same id as startForeground, so progress updates replace the content
                    // of the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if ("com.example.acc.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.FROM_URI");

                if (key != null
                        && key.length() > 0
                        && (current
                        || cacheMap.isTracked(key)))
                {
                    // Any tracked key gets CANCELLED, but the count is lowered only for the
                    // current file or a pending key, as in DOWNLOADED.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    if (current
                            || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.acc.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.acc.extra.FROM_URI");

                if (key != null
                        && key.length() > 0
                        && (current
                        || cacheMap.isTracked(key)))
                {
                    // A message from the downloader goes out in the FILE extra through the
                    // one-argument sendErrorMessage. Without one, a plain ERROR with an empty FILE
                    // is sent.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.example.acc.extra.ERROR_MESSAGE");
                    if (errorMessage != null
                            && errorMessage.length() > 0)
                    {
                        sendErrorMessage(errorMessage);
                    }
                    else
                    {
                        sendError();
                    }

                    // Same count-off rule as for cancellation, so an error also releases the
                    // foreground slot.
                    if (current
                            || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so the registry is shared by every instance and survives the service being
     * re-created. An empty name is ignored, a null map removes the entry, and the
     * ConcurrentHashMap is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null
                || filename.length() <= 0)
        {
            return;
        }

        if (cacheRegistry == null)
        {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null)
        {
            if (cache != null)
            {
                cacheRegistry.put(filename, cache);
            }
            else
            {
                cacheRegistry.remove(filename);
            }
        }
    }
	
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap findCache(String filename)
    {
        if (filename != null
                && filename.length() > 0
                && cacheRegistry != null)
        {
            return cacheRegistry.get(filename);
        }

        return null;
    }

    //private

    private void saveIfChanged()
    {
        // Saves the current map under currentFilename only when hasChanges is true; with an empty
        // currentFilename, startSaving does nothing.
        if (hasChanges())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Writes a boolean "notfound_" + filename into the private "AudioCacheService" preferences,
     * where preloadCache reads it. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null
                && filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);

            if (sp != null)
            {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null)
                {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Registers the map first so it can be found by filename while the save runs. The timestamp
     * records when the save started and comes back in SAVED. Starting a save for a different name
     * while one runs replaces savingFilename, so the first save's outcome is then ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename != null
                && filename.length() > 0
                && cache != null
                && !filename.equals(savingFilename))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);

            saveIntent.putExtra("com.example.acc.extra.FILENAME", filename);
            saveIntent.putExtra("com.example.acc.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;

            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes filename current. With no registered map, an empty map is registered and a load is
     * started; the loaded data arrives later through AudioCacheLoaderReceiver. When merge is set,
     * the current map is kept and registered instead of the empty one, so its items are merged
     * into the loaded data. With a registered map, that map is reused and the current one is
     * merged into it only when merge is set.
     */
    private void switchCache(String filename, boolean merge)
    {
        AudioCacheMap map = findCache(filename);

        if (map == null)
        {
            // A missing registry entry with merge set keeps the current map. Example: the first
            // selectCache, made while currentFilename is "", keeps items gathered before any file
            // was chosen.
            if (!merge
                    || cacheMap == null)
            {
                cacheMap = new AudioCacheMap(fileDeleteListener);
            }
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);

            // Does nothing when this file is already loading.
            startLoad(filename);
        }
        else
        {
            //always set our listener
            map.fileDeleteListener = fileDeleteListener;
            map.statusListener = statusListener;

            if (merge && cacheMap != null && map != cacheMap)
            {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        // The LOADED handler compares against this name, so it must name this file by the time the
        // loader answers.
        currentFilename = filename;
    }

    /**
     * Example: a change at 1000 ms with a successful save started at 900 ms still reports true, so
     * that change is saved next time.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and up. The notification is
     * ongoing, silent after the first alert, and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet keeps a few keys compactly and ignores duplicates.
     */
    private void trackPending(String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Drops the set when it becomes empty, so an idle service holds none.
     */
    private void trackPendingRemoved(String uri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    //broadcast senders

    final void sendStatus(String key, CacheItem.Status status)
    {
        // The status is sent as its enum name and the key goes in the FILE extra. With
        // CATEGORY_DEFAULT added, only filters that list that category match, which holds for
        // every sender below.
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.STATUS", status.name());
        i.putExtra("com.example.acc.extra.FILE", key);

        broadcastManager.sendBroadcast(i);
    }

    final void sendSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    final void sendLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * An empty FILE extra marks an error without a message.
     */
    final void sendError()
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FILE", "");

        broadcastManager.sendBroadcast(i);
    }

    final void sendCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    final void sendDownloading(String key, String path)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FROM_URI", key);
        i.putExtra("com.example.acc.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(i);
    }

    final void sendDownloaded(String key, String path)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FROM_URI", key);
        i.putExtra("com.example.acc.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by enqueueDownload when a file it was asked to download already exists on disk.
     */
    final void sendAlreadyInCache(String key, String path)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FROM_URI", key);
        i.putExtra("com.example.acc.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(i);
    }

    final void sendDeleted(String key, String path)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FROM_URI", key);
        i.putExtra("com.example.acc.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(i);
    }

    //the message is passed as the file extra
    final void sendErrorMessage(String errorMessage)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.FILE", errorMessage);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike the one-argument form, the key goes in FILE and the text in ERROR_MESSAGE.
     */
    final void sendErrorMessage(String key, String errorMessage)
    {
        Intent i = new Intent();
        i.setAction("com.example.acc.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.acc.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.example.acc.extra.FILE", key);

        broadcastManager.sendBroadcast(i);
    }

    //overrides

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first because the receiver registrations below and every sender use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // API 26 and up needs the channel before any notification on "audio_cache" can be shown.
        // Low importance with lights, vibration and badge off keeps download progress quiet, and
        // it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name,
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; this replaces only a null map or the shared
        // EMPTY one.
        if (cacheMap == null
                || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(fileDeleteListener);
        }

        // Attaches the listener so map status changes reach this service.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if not yet present; onDestroy unregisters it and sets
        // it back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.example.acc.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.acc.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.acc.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.acc.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.acc.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.example.acc.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.acc.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.acc.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Clears any leftover name, so no save counts as running for a fresh instance.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.example.acc.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.acc.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.acc.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.acc.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.acc.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.acc.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so results that arrive after this point no longer change this
        // instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFilename was cleared, so a save still marked as running cannot block
        // this final one. saveIfChanged also registers the map, so a new instance can find it with
        // findCache.
        saveIfChanged();

        if (cacheMap != null)
        {
            // Detached so the map, which may stay in the registry, no longer calls into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }

        // With the map null, the controller methods do nothing or return their defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Expects an intent with an action: a null action makes the equals calls below throw.
        String action = intent.getAction();

        if (action.equals("com.example.acc.AudioCache.action.START"))
        {
            //nothing to do
        }
        else if (action.equals("com.example.acc.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");

            if (filename == null
                    || filename.length() == 0)
            {
                // Without a filename, the current file is used.
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.acc.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged
                    || hasChanges())
            {
                // Always saves the current map. Example: SAVE_CACHE with "x" while "y" is current
                // writes y's map under "x" and registers it as "x".
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.acc.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");

            if (filename == null
                    || filename.length() == 0)
            {
                filename = currentFilename;
            }

            // Starts a load without changing currentFilename, so LOADED for a file that is not
            // current only frees loadingFilename.
            startLoad(filename);
        }
        else if (action.equals("com.example.acc.AudioCache.action.SET_ITEM"))
        {
            //nothing to do
        }
        else if (action.equals("com.example.acc.AudioCache.action.DOWNLOAD"))
        {
            enqueueDownload(intent.getStringExtra("com.example.acc.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.acc.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.acc.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.acc.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.acc.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.example.acc.extra.FROM_URI");

            deleteCache(key);
        }

        // START_NOT_STICKY: a service killed by the system is not restarted until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes later binds call onRebind.
        return true; //should rebind again, if we bind at all
    }

    //AudioCacheController implementation

    @Override
    public final void selectCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }

                if (currentFilename != null
                        && currentFilename.length() > 0)
                {
                    //save current map even if it was not updated
                    registerCache(currentFilename, cacheMap);
                    // The save runs while switchCache starts the new load; savingFilename and
                    // loadingFilename are tracked separately, so both can run at once.
                    saveCache(currentFilename);
                }
                else
                {
                    switchCache(filename, true);

                    return;
                }
            }

            // Also reached when cacheMap is null, which makes switchCache create a fresh map.
            switchCache(filename, false);
        }
    }

    /**
     * Uses the current map whatever the filename.
     */
    private void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    final void startLoad(String filename)
    {
        // Only one load name is tracked. Starting "b" while "a" loads replaces it, and later
        // outcomes for "a" no longer match loadingFilename.
        if (filename == null
                || filename.length() <= 0
                || filename.equals(loadingFilename))
        {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.acc.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(loadIntent);

        if (filename.equals(queuedFilename))
        {
            queuedFilename = "";
        }
    }

    /**
     * Starts a merge load of another file unless it was flagged not found. The result is handled
     * by the merge branch of the LOADED receiver. It does not set loadingFilename, so it can run
     * beside a normal load and is not limited to one at a time.
     */
    @Override
    public final void preloadCache(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;

            if (filename.length() > 0)
            {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (sp != null)
                {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound)
            {
                if (!filename.equals(currentFilename))
                {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.example.acc.extra.FILENAME", filename);
                    loadIntent.putExtra("com.example.acc.extra.MERGE_AND_DELETE", true);

                    startService(loadIntent);
                }
            }
        }
    }

    @Override
    public final void setDownloadFlag(String key, boolean downloaded)
    {
        // The setters forward to the current map and do nothing after onDestroy.
        if (cacheMap != null) cacheMap.setDownloadFlag(key, downloaded);
    }

    @Override
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override
    public final boolean download(String key)
    {
        // Plain download: no overwrite and no autoplay.
        return enqueueDownload(key, false, false, null);
    }

    final boolean isPending(String key)
    {
        // False for a null key or when nothing is pending.
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    @Override
    public final boolean enqueueDownload(final String key, boolean overwrite, boolean autoplay,
                                   PendingIntent autoplayIntent)
    {
        // A key already downloading counts as success without raising the count again.
        if (isPending(key))
        {
            return true;
        }

        Notification n = getNotificationBuilder().setContentText("").build();

        // The count and the foreground notification are raised before the checks below; the paths
        // that start no download count it off again, leaving the foreground with the last one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);

        if (cacheMap != null
                && key != null
                && key.length() > 0)
        {
            //if the file is already cached, consider success
            if (!overwrite
                    && cacheMap.isCached(key))
            {
                // A cached key whose file is gone on disk falls through to a new download.
                String path = cacheMap.getFilePath(key);

                if (new File(path).exists())
                {
                    // The file exists: status READY, ALREADY_IN_CACHE sent, and the count taken
                    // back. Example: from 0 it goes to 1 and back to 0, and the foreground ends.
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    sendAlreadyInCache(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        stopForeground(true);
                    }

                    return true;
                }
            }

            // When CachePreferences disallows downloads, the method falls through and returns
            // false after taking the count back.
            if (CachePreferences.isAllowed())
            {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // mkdirs does nothing if the directory exists, and its result is not checked.
                File f = new File(cacheMap.getDirectory());
                f.mkdirs();

                // A new path is created and stored even when overwriting, so the downloader gets
                // the map's current path.
                String filename = cacheMap.createFilePath(key);
                cacheMap.setFilePath(key, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.example.acc.extra.FROM_URI", key);
                downloadIntent.putExtra("com.example.acc.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.example.acc.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.acc.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now, so receivers can still
                // match it after a switch.
                downloadIntent.putExtra("com.example.acc.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.example.acc.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    downloadIntent.putExtra("com.example.acc.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                //overwriting was already determined earlier
                downloadIntent.putExtra("com.example.acc.extra.OVERWRITE", false);

                // A response of type text/html is rejected, such as a page returned in place of
                // audio.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.example.acc.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(downloadIntent);

                // Tracked after the downloader is started; the downloader's broadcasts and the
                // updater's results remove it.
                trackPending(key);

                return true;
            }
        }

        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }

        return false;
    }

    @Override
    public final void cancelDownload(String key)
    {
        // Only a QUEUED or DOWNLOADING item gets a cancel request. The downloader's CANCELLED
        // broadcast then sets the status and lowers the count.
        if (cacheMap != null
                && key != null
                && key.length() > 0)
        {
            CacheItem.Status status = cacheMap.getStatus(key);

            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.example.acc.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.example.acc.extra.FROM_URI", key);
                cancelIntent.putExtra("com.example.acc.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.acc.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCache(final String key)
    {
        // Returns false for no map, an empty key, disallowed caching or an uncached key. Otherwise
        // it returns true even when the path is empty or the deletion later fails, and the outcome
        // arrives as a broadcast.
        if (cacheMap == null
                || key == null
                || key.length() <= 0)
        {
            return false;
        }

        if (CachePreferences.isAllowed()
                && cacheMap.isCached(key))
        {
            final String path = cacheMap.getFilePath(key);
            if (path != null
                    && path.length() > 0)
            {
                // The callback works on the map the delete was started for, even if the service has
                // switched maps or been destroyed by then.
                final AudioCacheMap map = cacheMap;
                if (new File(path).exists())
                {
                    DeleteFileTask deleteFile = new DeleteFileTask(new DeleteFileTask.DeleteResultListener()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (result)
                            {
                                map.setDownloadFlag(key, false);
                                map.setStatus(key, CacheItem.Status.READY);

                                sendDeleted(key, path);
                            }
                            else
                            {
                                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteFile.execute(path);
                }
                else
                {
                    // The file is already gone: the flag is cleared at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloadFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }

        // Without a map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isTracked(key);
        }

        // Without a map, no key is tracked.
        return false;
    }

    @Override
    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }

        // Without a map, nothing counts as cached.
        return false;
    }

    @Override
    public final String getFilePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(key);
        }

        // Without a map, the path is "" instead of null.
        return "";
    }
}
