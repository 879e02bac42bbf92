/*
 * Handles one cache file per request. IntentService runs each request in turn on its worker
 * thread, which checks that the file exists, reads it with AudioCacheMap.load, hands the map to
 * AudioCacheService and then announces the outcome.
 */
package com.galrino.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads the cache map saved in the private file named by FILENAME, registers it with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't.
 * Every broadcast carries the extras of the request, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.acc.extra.FILENAME");

        // This existence check keeps a missing file (FILE_NOT_FOUND) apart from an unreadable or
        // damaged one (ERROR).
        if (!getFileStreamPath(filename).exists())
        {
            send("com.example.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        }

        try
        {
            // The map is registered before LOADED is sent, so receivers can already find it.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            send("com.example.acc.AudioCacheLoader.broadcast.LOADED", intent);
        }
        catch (IOException e)
        {
            send("com.example.acc.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }

    private void send(String action, Intent request)
    {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so every receiver sees the filename and any flags that
        // were sent with it.
        i.putExtras(request);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
