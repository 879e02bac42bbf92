/*
 * IntentService handles each start intent on its worker thread, one at a time: onHandleIntent
 * reads the item, folder and type extras, addToSharedStorage copies the sound and returns its
 * MediaStore entry, and only a non-null entry becomes the default sound. Every handled intent ends
 * with exactly one local broadcast, and its action stays ERROR unless the default was set. The
 * broadcast manager is fetched in onCreate, before any intent is handled.
 */
package com.galrino.acc;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound. The screens start it
 * with the item, the playlist's asset folder and a RingtoneManager type. The track (an asset, or a
 * remote file fetched over http) is copied into the shared Ringtones, Notifications or Alarms
 * folder, added to MediaStore (through MediaStore itself from Android 10 on, as scoped storage
 * requires) and made the default for that type. The outcome is broadcast locally as RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService
{
  private LocalBroadcastManager broadcastManager;

  public SetRingtoneService()
  {
    // The name labels the worker thread.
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
    // A missing type extra means ringtone.
    int type = intent.getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // Preset to ERROR so that a null entry, or a caught IOException or SecurityException, reports
    // failure.
    String action = "com.galrino.acc.SetRingtoneService.ERROR";

    try
    {
      Uri uri = addToSharedStorage(item, folder, type);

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
   * Copies the track (an asset, opened below the playlist folder when one is given, or a remote
   * file) into the shared folder of the sound type under the last segment of its address, and
   * adds it to MediaStore flagged as that type, with the audio type of the HTTP response or else
   * of the name. Returns the MediaStore entry, or null.
   */
  private Uri addToSharedStorage(AudioItem item, String folder, int type)
    throws IOException
  {
    // in is opened in one of the two branches and closed in the finally below.
    InputStream in;
    String mimeType = null;

    if (item.isAsset())
    {
      String assetPath = item.uri;

      // A null or empty folder opens the asset at the root; folder "a" with uri "b.mp3" opens
      // "a/b.mp3".
      if (folder != null && !"".equals(folder))
      {
        assetPath = folder + "/" + assetPath;
      }
      in = getAssets().open(assetPath);
    }
    else
    {
      URLConnection connection = new URL(item.uri).openConnection();
      in = connection.getInputStream();
      // Read after getInputStream, so the response headers have arrived.
      String contentType = connection.getContentType();
      // Only an audio/ type is kept; "text/html" or a missing header falls back to the extension.
      mimeType = contentType != null && contentType.startsWith("audio/") ? contentType : null;
    }

    if (mimeType == null)
    {
      // For "song.mp3" the extension "mp3" gives "audio/mpeg"; an address with no known extension
      // leaves the type null.
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
    }

    // The finally closes the input on every path, including a failed insert or copy.
    try
    {
      String directoryName = getDirectoryName(type);
      // The last path segment excludes any query: ".../audio/episode?id=3" gives "episode".
      String fileName = Uri.parse(item.uri).getLastPathSegment();
      ContentResolver resolver = getContentResolver();
      ContentValues values = new ContentValues();

      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
      // Exactly one flag is true for the three handled types; any other type value leaves all
      // three false while the folder falls back to Ringtones.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

      // Android 10 is API level 29.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        // Scoped storage: MediaStore places the file in the shared folder and opens it for writing.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);

        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // A refused insert returns null, so nothing is copied and the caller reports ERROR.
        if (uri != null)
        {
          // copy closes the output stream the resolver opened.
          copy(in, resolver.openOutputStream(uri));
        }
        return uri;
      }

      // Older versions write the file straight into the public folder, which needs the storage
      // permission the screens request; a denied write fails as an IOException.
      File directory = Environment.getExternalStoragePublicDirectory(directoryName);
      // The result is ignored; if the folder is still missing, the FileOutputStream below throws.
      directory.mkdirs();

      // A file of the same name is overwritten.
      File file = new File(directory, fileName);
      copy(in, new FileOutputStream(file));

      // Set after the copy, so SIZE is the final length.
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.SIZE, file.length());
      // getContentUriForPath picks the content URI that matches where the path lies.
      return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Copies in 8 KB blocks until read returns -1; out is always closed here, while in is left to
   * the caller.
   */
  private static void copy(InputStream in, OutputStream out)
    throws IOException
  {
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
  }

  private static String getDirectoryName(int type)
  {
    // TYPE_RINGTONE and every other value fall to the Ringtones folder.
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
