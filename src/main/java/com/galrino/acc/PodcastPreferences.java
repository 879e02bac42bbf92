/*
 * Reads the podcast playback type from the app's default preferences, falling back to STREAM.
 */
package com.galrino.acc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Podcast settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences
{
   static final String PLAYBACK_TYPE = "playback_type";

   /**
    * The stored playback type; STREAM when nothing is stored.
    */
   public static PlaybackType getPlaybackType(Context context)
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

      // The type is stored by its enum name; a stored string that names no PlaybackType makes
      // valueOf throw IllegalArgumentException.
      return PlaybackType.valueOf(prefs.getString(PLAYBACK_TYPE, PlaybackType.STREAM.name()));
   }
}
