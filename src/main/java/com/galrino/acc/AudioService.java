/*
 * Plays a playlist's tracks one at a time through a MediaPlayer, driven by start intents and
 * reporting every change by local broadcast. A PLAY for a playlist the service does not hold is
 * parked in pendingPlaylistId and pendingTrackIndex while a PendingIntent asks the playlist's
 * manager to load it; the manager's callback is posted to the main thread, finds the service
 * through the static instance and plays the parked track. Each track goes from Preparing (an
 * asynchronous prepare) to Playing, or to Paused when a pause arrived meanwhile, and completion
 * either advances the playlist or stops. Every state change is copied onto the playlist and
 * broadcast, and audio focus losses pause playback.
 */
package com.galrino.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through the framework MediaPlayer: assets through their file
 * descriptor, remote files and live streams through their URL. The screens bind to it to read its
 * state and drive it with start intents (the actions below); it reports every change through local
 * broadcasts and shows a foreground notification while playing.
 */
public class AudioService extends Service
      implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener,
      MediaPlayer.OnErrorListener,
      AudioManager.OnAudioFocusChangeListener
{
   /**
    * Stopped is both the starting state and the state after stop or an error; Preparing lasts from
    * prepareAsync until onPrepared.
    */
   public enum PlayerState
   {
      Preparing,
      Playing,
      Paused,
      Stopped
   }

   /**
    * These arrive as start intents and are handled in onStartCommand; the screens get them through
    * the action getters below.
    */
   static final String ACTION_PLAY = "com.galrino.acc.audio.action.PLAY";
   static final String ACTION_PAUSE = "com.galrino.acc.audio.action.PAUSE";
   static final String ACTION_STOP = "com.galrino.acc.audio.action.STOP";
   static final String ACTION_PREVIOUS = "com.galrino.acc.audio.action.PREVIOUS";
   static final String ACTION_NEXT = "com.galrino.acc.audio.action.NEXT";

   /**
    * All of these go out through LocalBroadcastManager with CATEGORY_DEFAULT added by
    * newBroadcast, so only receivers in this app see them.
    */
   static final String BROADCAST_STATE_CHANGED = "com.galrino.acc.broadcast.STATE_CHANGED";
   static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED";
   static final String BROADCAST_POSITION_CHANGED = "com.galrino.acc.broadcast.POSITION_CHANGED";
   static final String BROADCAST_TRACK_CHANGED = "com.galrino.acc.broadcast.TRACK_CHANGED";
   static final String BROADCAST_ERROR = "com.galrino.acc.broadcast.ERROR";

   static final String EXTRA_TRACK_INDEX = "com.galrino.acc.extra.TRACK_INDEX";
   static final String EXTRA_PLAYER_TYPE = "com.galrino.acc.extra.PLAYER_TYPE";
   static final String EXTRA_PLAYLIST_ID = "com.galrino.acc.extra.PLAYLIST_ID";
   static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galrino.acc.extra.PLAYLIST_LOAD_INTENT";
   static final String EXTRA_TITLE = "com.galrino.acc.extra.TITLE";
   static final String EXTRA_STATE = "com.galrino.acc.extra.STATE";
   static final String EXTRA_NOW_PLAYING_TEXT = "com.galrino.acc.extra.NOW_PLAYING_TEXT";
   static final String EXTRA_SEEK_POSITION = "com.galrino.acc.extra.SEEK_POSITION";
   static final String EXTRA_ERROR_MESSAGE = "com.galrino.acc.extra.ERROR_MESSAGE";

   private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
   /**
    * The same id is used by every startForeground call, so each call replaces the one notification
    * instead of adding another.
    */
   private static final int NOTIFICATION_ID = 4615;

   /**
    * The running service, to which the playlist managers hand the playlists they load.
    */
   private static AudioService instance;

   /**
    * The audio-focus loss (an AudioManager.AUDIOFOCUS_LOSS_* value) that paused playback, 0 when
    * playback was not paused by a focus loss. The screens reset it, with setResumeOnFocusGain,
    * whenever they hand over a playlist or act on the player themselves.
    */
   int focusResumeState;
   /**
    * Whether playback resumes when audio focus comes back; set by a transient focus loss.
    */
   private boolean resumeOnFocusGain;

   private LocalBroadcastManager broadcastManager;
   private AudioManager audioManager;
   /**
    * Replaced for every track and released on stop; code that touches it checks the state first,
    * because it is null before the first track and after a stop.
    */
   private MediaPlayer player;
   private PlayerState state = PlayerState.Stopped;
   private Playlist playlist;
   private AudioItem currentItem;
   private String nowPlayingText = "";
   /**
    * Taken from the last PLAY intent (0 when the extra is absent) and echoed in every state
    * broadcast.
    */
   private int playerType;
   /**
    * A pause asked for while the track prepared: once prepared, it waits paused for Play.
    */
   private boolean pauseWhenPrepared;

   /**
    * A play request for a playlist the service does not hold waits here until the playlist's
    * manager has loaded it (see onPlaylistLoaded).
    */
   private String pendingPlaylistId;
   /**
    * Read only together with pendingPlaylistId; -1 is handed to play(), which takes it as the
    * playlist's current track.
    */
   private int pendingTrackIndex = -1;

   //
   // Playlist managers
   //

   /**
    * Called by a playlist manager (on its worker thread) with a playlist read from its file.
    */
   static void onPlaylistLoaded(Playlist playlist)
   {
      handOver(playlist);
   }

   /**
    * Called by a playlist manager (on its worker thread) with the playlist it has just expanded
    * from the track arrays.
    */
   static void onPlaylistExpanded(Playlist playlist)
   {
      handOver(playlist);
   }

   /**
    * A running service waiting for this playlist takes it and plays the requested track.
    */
   private static void handOver(final Playlist playlist)
   {
      // Posting to the main looper moves the hand-over off the manager's worker thread onto the
      // thread where onStartCommand and the player callbacks also read and write
      // pendingPlaylistId, so no lock is needed.
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
         @Override
         public void run()
         {
            AudioService service = instance;

            // A playlist with another id, or one arriving after a newer PLAY replaced the pending
            // id, is ignored; clearing the pending id before playing makes a second delivery of
            // the same playlist do nothing.
            if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
            {
               service.pendingPlaylistId = null;
               service.setPlaylist(playlist);
               service.play(service.pendingTrackIndex);
            }
         }
      });
   }

   //
   // Service
   //

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Cleared in onDestroy only if it still points at this service, so a newer instance is not
      // unset by an older one.
      instance = this;
      broadcastManager = LocalBroadcastManager.getInstance(this);
      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

      // Notification channels exist only from API 26; low importance keeps the playback
      // notification silent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

         channel.setShowBadge(false);
         notificationManager.createNotificationChannel(channel);
      }
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return new ServiceBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // A null intent or an action not listed below falls through to the return without acting.
      String action = intent != null ? intent.getAction() : null;

      if (ACTION_PLAY.equals(action))
      {
         playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
         String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

         // A request for a playlist the service does not hold (a track whose download finished
         // after its screen went away) waits until the playlist's manager has loaded it.
         if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
         {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

            String title = intent.getStringExtra(EXTRA_TITLE);

            if (title != null)
            {
               setNowPlayingText(title);
            }

            // Without a load intent the request stays pending until some manager delivers that id;
            // a cancelled intent drops the request, though the title shown above remains.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            if (loadIntent != null)
            {
               try
               {
                  loadIntent.send();
               }
               catch (PendingIntent.CanceledException e)
               {
                  pendingPlaylistId = null;
               }
            }
         }
         else
         {
            // No playlist id, or the id of the playlist already held: play at once, -1 standing
            // for the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
         }
      }
      else if (ACTION_PAUSE.equals(action))
      {
         pause();
      }
      else if (ACTION_STOP.equals(action))
      {
         stop();
      }
      else if (ACTION_NEXT.equals(action))
      {
         // NEXT and PREVIOUS play whatever track the playlist moved to, from its start even if it
         // was paused, and do nothing when the playlist cannot move.
         if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
         {
            playTrack(playlist.getCurrentIndex());
         }
      }
      else if (ACTION_PREVIOUS.equals(action))
      {
         if (playlist != null && playlist.previous())
         {
            playTrack(playlist.getCurrentIndex());
         }
      }

      // Not sticky, so the system does not restart a killed service with a null intent.
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy()
   {
      // The same teardown as stop, but without a state broadcast or stopSelf, since the service is
      // already going away.
      releasePlayer();
      audioManager.abandonAudioFocus(this);
      stopForeground(true);

      if (instance == this)
      {
         instance = null;
      }

      super.onDestroy();
   }

   //
   // What the screens read and set
   //

   public String getPlayAction()
   {
      return ACTION_PLAY;
   }

   public String getPauseAction()
   {
      return ACTION_PAUSE;
   }

   public String getStopAction()
   {
      return ACTION_STOP;
   }

   public String getPreviousAction()
   {
      return ACTION_PREVIOUS;
   }

   public String getNextAction()
   {
      return ACTION_NEXT;
   }

   public Playlist getPlaylist()
   {
      return playlist;
   }

   /**
    * Only swaps the reference; the player keeps the old track until the next play.
    */
   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
   }

   /**
    * The track being played or paused, null when none.
    */
   public AudioItem getCurrentItem()
   {
      return currentItem;
   }

   public PlayerState getPlayerState()
   {
      return state;
   }

   public boolean isPlaying()
   {
      return state == PlayerState.Playing;
   }

   public boolean isPaused()
   {
      return state == PlayerState.Paused;
   }

   public boolean isStopped()
   {
      return state == PlayerState.Stopped;
   }

   public boolean isPreparing()
   {
      return state == PlayerState.Preparing;
   }

   /**
    * True when a track is loaded into the player, so that its position and duration are known.
    */
   public boolean isPrepared()
   {
      return state == PlayerState.Playing || state == PlayerState.Paused;
   }

   /**
    * True when the current track comes over the network rather than from the assets.
    */
   public boolean isStreaming()
   {
      return currentItem != null && !currentItem.isAsset();
   }

   public String getNowPlayingText()
   {
      return nowPlayingText;
   }

   /**
    * The position in milliseconds, -1 when no track is loaded.
    */
   public int getCurrentPosition()
   {
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   /**
    * The length in milliseconds, -1 when no track is loaded (or a live stream has none).
    */
   public int getDuration()
   {
      return isPrepared() ? player.getDuration() : -1;
   }

   /**
    * Ignored unless a track is prepared; the broadcast reports the requested position, not one
    * read back from the player.
    */
   public void seekTo(int position)
   {
      if (isPrepared())
      {
         player.seekTo(position);

         Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
         intent.putExtra(EXTRA_SEEK_POSITION, position);
         broadcastManager.sendBroadcast(intent);
      }
   }

   /**
    * The repeat and shuffle modes are those of the playlist being played.
    */
   public Playlist.RepeatMode getRepeatMode()
   {
      // Without a playlist these report repeat off and sequential order, and setRepeatMode does
      // nothing.
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode repeatMode)
   {
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode()
   {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   public void setResumeOnFocusGain(boolean resumeOnFocusGain)
   {
      this.resumeOnFocusGain = resumeOnFocusGain;
   }

   //
   // Playback
   //

   /**
    * Plays a track of the playlist; -1 means its current track, or the first of the play order when
    * it has none. The paused current track resumes where it stopped.
    */
   private void play(int index)
   {
      // A play request before any playlist has been set is dropped silently.
      if (playlist == null)
      {
         return;
      }

      if (index == -1)
      {
         // A playlist with no current track first moves to the start of its play order, so index
         // -1 on a fresh playlist plays its first track.
         if (playlist.getCurrentIndex() == -1)
         {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
         }

         index = playlist.getCurrentIndex();
      }

      // Resumes only when the same index still holds the same track (uri, title and kind); if the
      // playlist was replaced and that index now holds another item, the new item is played from
      // its start.
      if (state == PlayerState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index)))
      {
         resume();
      }
      else
      {
         playTrack(index);
      }
   }

   private void playTrack(int index)
   {
      AudioItem item = playlist.getItem(index);

      // With no item for the index, nothing changes: the current track, state and player stay as
      // they were.
      if (item == null)
      {
         return;
      }

      // Index and currentItem are set before TRACK_CHANGED goes out, so receivers read the new
      // track; the old player is released before the new one is built, so two never sound at once.
      playlist.setCurrentIndex(index);
      currentItem = item;
      // Cleared so a pause asked for while the previous track was preparing does not carry over to
      // this one.
      pauseWhenPrepared = false;
      releasePlayer();

      // A track without a title shows its address instead.
      setNowPlayingText(item.title != null ? item.title : item.uri);
      broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

      player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // A partial wake lock keeps the CPU running while playing with the screen off.
      player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);

      try
      {
         if (item.isAsset())
         {
            // Assets of a playlist loaded from a folder live below that folder.
            String path = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);

            // Offset and length are passed because the descriptor of an asset may point into a
            // larger file; the descriptor is closed only after setDataSource has been given it.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
         }
         else
         {
            player.setDataSource(item.uri);
         }
      }
      catch (IOException | RuntimeException e)
      {
         // RuntimeException is caught too, as setDataSource also reports bad arguments or state
         // that way; fail stops the service and reports the message.
         fail(e.getMessage());
         return;
      }

      // Focus, the Preparing state and the foreground notification all come before prepareAsync,
      // so the service is already in the foreground while the track buffers.
      requestAudioFocus();
      setState(PlayerState.Preparing);
      startForeground(NOTIFICATION_ID, buildNotification());
      // Returns at once; onPrepared or onError follows later through the listeners set above.
      player.prepareAsync();
   }

   private void pause()
   {
      if (state == PlayerState.Playing)
      {
         player.pause();
         setState(PlayerState.Paused);
         // The notification stays, but the service may now be stopped by the system.
         stopForeground(false);
      }
      else if (state == PlayerState.Preparing)
      {
         // A preparing player cannot pause yet, so the wish is kept for onPrepared; in Paused or
         // Stopped a pause does nothing.
         pauseWhenPrepared = true;
      }
   }

   private void resume()
   {
      // Acts only on a paused track; a Play during preparation goes through play(), which starts
      // the track over instead.
      if (state == PlayerState.Paused)
      {
         requestAudioFocus();
         player.start();
         setState(PlayerState.Playing);
         startForeground(NOTIFICATION_ID, buildNotification());
      }
   }

   private void stop()
   {
      // Release, focus and notification are undone even when already stopped; only a real change
      // is broadcast. stopSelf ends the service only once no screen is still bound to it.
      releasePlayer();
      audioManager.abandonAudioFocus(this);
      stopForeground(true);

      if (state != PlayerState.Stopped)
      {
         setState(PlayerState.Stopped);
      }

      stopSelf();
   }

   private void releasePlayer()
   {
      if (player != null)
      {
         player.release();
         player = null;
      }
   }

   /**
    * Stops, then reports the error to the screens (after the Stopped state, which blanks their title).
    */
   private void fail(String message)
   {
      // nowPlayingText survives stop, so the message still names the track, for example "Unable to
      // play Intro" when no message is given.
      stop();

      Intent intent = newBroadcast(BROADCAST_ERROR);
      intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + nowPlayingText + (message != null ? ": " + message : ""));
      broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer)
   {
      // The track is ready but waits; the notification stays while the service leaves the
      // foreground, as in pause().
      if (pauseWhenPrepared)
      {
         setState(PlayerState.Paused);
         stopForeground(false);
         return;
      }

      mediaPlayer.start();
      setState(PlayerState.Playing);
   }

   /**
    * Moves on by the playlist's repeat and shuffle modes: the same track again, the next one of the
    * play order, or (at the end with repeat off) a stop.
    */
   @Override
   public void onCompletion(MediaPlayer mediaPlayer)
   {
      // moveToNext with COMPLETED applies the repeat and shuffle modes; false means there is
      // nothing further to play.
      if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED))
      {
         playTrack(playlist.getCurrentIndex());
      }
      else
      {
         stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
   {
      fail("error " + what + " (" + extra + ")");
      // Returning true marks the error as handled, so MediaPlayer does not follow it with
      // onCompletion.
      return true;
   }

   //
   // Audio focus
   //

   private void requestAudioFocus()
   {
      audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
   }

   /**
    * Another app taking the focus pauses playback; after a transient loss it resumes when the
    * focus comes back, unless a screen has reset focusResumeState or setResumeOnFocusGain since.
    */
   @Override
   public void onAudioFocusChange(int focusChange)
   {
      // On regain, playback resumes only if a focus loss paused it and that loss was transient;
      // both flags are cleared either way, so a later regain does not resume again.
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
      {
         if (focusResumeState != 0 && resumeOnFocusGain)
         {
            resume();
         }

         focusResumeState = 0;
         resumeOnFocusGain = false;
      }
      else if (state == PlayerState.Playing)
      {
         pause();
         focusResumeState = focusChange;
         // A transient loss such as AUDIOFOCUS_LOSS_TRANSIENT leaves resumeOnFocusGain true, while
         // AUDIOFOCUS_LOSS leaves it false and the track stays paused.
         resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
      }
   }

   //
   // Broadcasts and notification
   //

   /**
    * The playlist being played carries the state too, so its rows show the track playing or paused.
    */
   private void setState(PlayerState newState)
   {
      state = newState;

      if (playlist != null)
      {
         // This runs before the broadcast, so receivers reading the playlist already see the new
         // state.
         playlist.playerState = newState;
      }

      Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
      // The state goes out by name, for example "Playing", and is read back with
      // PlayerState.valueOf.
      intent.putExtra(EXTRA_STATE, newState.name());
      intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
      broadcastManager.sendBroadcast(intent);
   }

   private void setNowPlayingText(String text)
   {
      nowPlayingText = text;

      Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
      broadcastManager.sendBroadcast(intent);
   }

   private Intent newBroadcast(String action)
   {
      Intent intent = new Intent(action);
      // The default category is added so the broadcasts match receivers registered with that
      // category.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      return intent;
   }

   private Notification buildNotification()
   {
      return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(nowPlayingText)
            .setContentText(playlist != null ? playlist.title : null)
            .setOngoing(true)
            .build();
   }
}
