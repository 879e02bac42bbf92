/*
 * Each request saves one registered cache map, run in turn on the IntentService worker thread.
 * Before a request is queued, the service goes into the foreground with an ongoing notification.
 * The worker then looks the map up in AudioCacheService, writes it with AudioCacheMap.save and
 * broadcasts the outcome locally.
 */
package com.galrino.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME to the private file of
 * that name and broadcasts SAVED, or ERROR when there is no such map or the file can't be
 * written; each broadcast carries the request's FILENAME and TIMESTAMP. It runs in the foreground,
 * as AudioCacheService starts it with startForegroundService().
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 0x61630002;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must call startForeground shortly
        // afterwards, so this happens in onStartCommand for every request before it is queued.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR is the default and is replaced only once save returns normally.
        String action = "com.example.acc.AudioCacheSaver.broadcast.ERROR";

        if (map != null)
        {
            try
            {
                map.save(this, filename);
                action = "com.example.acc.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                //reported as ERROR
            }
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.acc.extra.FILENAME", filename);
        // TIMESTAMP is echoed unchanged, or 0 when the request had none, so a receiver can tell
        // which request a broadcast answers.
        i.putExtra("com.example.acc.extra.TIMESTAMP", intent.getLongExtra("com.example.acc.extra.TIMESTAMP", 0));

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
