package com.galrino.acc;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound. The screens start it
 * with the item, the playlist's asset folder and a RingtoneManager type. The track (an asset, or a
 * remote file fetched over http) is copied into the shared Ringtones, Notifications or Alarms
 * folder, added to MediaStore and made the default for that type. The outcome is broadcast locally
 * as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
  private LocalBroadcastManager broadcastManager;

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.galrino.acc.SetRingtoneService.AUDIO_FOLDER");
    int type = intent.getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String action = "com.galrino.acc.SetRingtoneService.ERROR";

    try
    {
      File file = copyToSharedStorage(item, folder, type);

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.SIZE, file.length());
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

      if (uri != null)
      {
        // Needs the write-settings grant, which the screens obtain before starting this service.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        action = "com.galrino.acc.SetRingtoneService.RINGTONE_SET";
      }
    }
    catch (IOException | SecurityException e)
    {
      e.printStackTrace();
    }

    this.broadcastManager.sendBroadcast(new Intent(action));
  }

  /**
   * Copies the track into the shared folder of the sound type, under the last segment of its
   * address. An asset is opened below the playlist folder when one is given.
   */
  private File copyToSharedStorage(AudioItem item, String folder, int type)
    throws IOException
  {
    InputStream in;

    if (item.isAsset())
    {
      String assetPath = item.uri;

      if (folder != null && !"".equals(folder))
      {
        assetPath = folder + "/" + assetPath;
      }
      in = getAssets().open(assetPath);
    }
    else
    {
      in = new URL(item.uri).openStream();
    }

    try
    {
      File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
      directory.mkdirs();

      File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
      OutputStream out = new FileOutputStream(file);

      try
      {
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) != -1)
        {
          out.write(buffer, 0, count);
        }
      }
      finally
      {
        out.close();
      }
      return file;
    }
    finally
    {
      in.close();
    }
  }

  private static String getDirectoryName(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;

      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;

      default:
        return Environment.DIRECTORY_RINGTONES;
    }
  }
}
