/*
 * Records a finished download in a cache file, one background request at a time. It uses the map
 * AudioCacheService already holds when there is one, so that map's listeners see the change.
 * Otherwise it reads the file or starts empty. It then sets path, flag and status and writes the
 * whole map back.
 */
package com.galrino.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one: in the map registered for it, else in the map saved in it (a new one when
 * there is none), then saves that map. It broadcasts SAVED or ERROR with the extras of the
 * request. It runs in the foreground, as AudioCacheService starts it with startForegroundService().
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 0x61630003;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Moved into the foreground before the request is queued, as startForegroundService
        // requires shortly after start.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.example.acc.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            // Other actions are dropped without any broadcast.
            return;
        }

        String filename = intent.getStringExtra("com.example.acc.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.acc.extra.KEY");
        String action = "com.example.acc.AudioCacheUpdater.broadcast.SAVED";

        try
        {
            AudioCacheMap map = AudioCacheService.findCache(filename);

            if (map == null)
            {
                // A missing file starts an empty map, so the first recorded download creates the
                // file.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.load(this, filename)
                        : new AudioCacheMap(null);
            }

            // The path is set before the flag and status. The first setter creates the item for a
            // new key, and each setter notifies on its own when the map has a listener.
            map.setFilePath(key, intent.getStringExtra("com.example.acc.extra.PATH"));
            map.setDownloadFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Writes every item of the map, not only this key. An IOException from either load or
            // save turns the broadcast into ERROR.
            map.save(this, filename);
        }
        catch (IOException e)
        {
            action = "com.example.acc.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, including KEY and PATH, are returned in the broadcast.
        i.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
