package com.galrino.acc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter reports row taps through onItemClick and long presses through
 * onCreateContextMenu, and the music control buttons share onClick. Each path ends in an intent to
 * AudioService or a change to the playlist field, and the service's broadcasts then update the
 * visible controls.
 */
public class Audio461594 extends AndromoActivity
      implements View.OnClickListener,
      PlaylistAdapter.OnItemClickListener,
      PlaylistAdapter.OnContextMenuListener
{
   /**
    * Static, so every instance shares it; it is consulted only in isParentReachable, which passes
    * the activity and the literal "material".
    */
   private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

   /**
    * Holds -1 until onCreate asks AppUtils for the id. The share paths pass it to
    * AppUtils.getAppName when no track text can be built.
    */
   int appNameId = -1;

   private static final String AUDIO_TYPE = "Audio";
   /**
    * Evaluates to "audio_event", which getEventName returns.
    */
   private static final String AUDIO_EVENT = AUDIO_TYPE.toLowerCase() + "_event";

   /**
    * These values are used as context menu group ids, while each item id carries the row position.
    * onContextItemSelected therefore switches on the group to pick the action and reads the track
    * position from the id.
    */
   private final static int RINGTONE_MENU = 1;
   private final static int NOTIFICATION_MENU = 2;
   private final static int ALARM_MENU = 3;
   private final static int SHARE_MENU = 4;
   private final static int TRACK_INFO_MENU = 6;
   private final static int STREAM_CONTEXT_MENU = 11;
   private final static int PODCAST_CONTEXT_MENU = 12;
   private final static int CANCEL_DOWNLOAD_CONTEXT_MENU = 13;
   private final static int PLAY_TRACK_CONTEXT_MENU = 14;
   private final static int PLAY_CONTEXT_MENU = 15;
   private final static int PAUSE_ITEM = 16;
   private final static int STOP_ITEM = 17;
   private final static int RESET_POSITION_ITEM = 18;
   private final static int DELETE_ITEM = 19;

   /**
    * Ids for the Activity dialog API. TRACK_INFO_DIALOG shows the fetched details, and
    * GETTING_TRACK_INFO_DIALOG is the progress dialog whose onPrepareDialog starts the fetch.
    */
   final static int TRACK_INFO_DIALOG = 2;
   final static int GETTING_TRACK_INFO_DIALOG = 3;

   /**
    * Codes 1 to 3 serve both as pendingRequestCode and as the runtime permission request code, so
    * onRequestPermissionsResult can map them back to ringtone, notification or alarm. Code 50 lies
    * outside that range, so onActivityResult can tell the write-settings screen apart.
    */
   private final static int SET_RINGTONE_PERMISSION_REQUEST = 1;
   private final static int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
   private final static int SET_ALARM_PERMISSION_REQUEST = 3;
   private final static int SET_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

   /**
    * Both hold -1 when no sound assignment is waiting. They are set before a permission prompt and
    * reset to -1 after every outcome, and onActivityResult continues only when both differ from
    * -1.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Set in onServiceConnected from the binder's reference and cleared in onDestroy;
    * onServiceDisconnected leaves it in place and only drops serviceBound.
    */
   private AudioService audioService;
   /**
    * serviceBound is true from connection until onStop or disconnection. bindRequested is set as
    * soon as bindService is called, so onStart does not bind again while the connection is
    * pending, and onStop unbinds whenever either flag is true.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Re-read from PodcastPreferences in every onStart.
    */
   private PlaybackType playerType = PlaybackType.STREAM;

   /**
    * Obtained in onCreate; onStart and onStop use it to register and unregister the three
    * receivers, so it must exist before the first onStart.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Each receiver field is null while unregistered. onStart creates and registers only the null
    * ones, and onStop unregisters and nulls them, so a second onStart cannot register a duplicate.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Set by cacheConnection. While audioCacheService is null, the context menu actions start
    * AudioCacheService with an action intent instead of calling it directly.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * The playlist the adapter shows. The loader broadcasts replace it, and onServiceConnected may
    * swap in the service's own instance so both share one object. Most play paths hand it to the
    * service with setPlaylist.
    */
   private Playlist playlist;
   /**
    * autoPlayTrack comes from the "AutoPlayTrack" launch extra, with -1 meaning none;
    * autoPlayPending asks for track 0. The first of onServiceConnected or refreshList to have both
    * a playlist and the service consumes them.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;
   /**
    * The last text passed to setTrackTitle, saved across recreation. When it differs from the
    * no_track string, the title counts as real text, and the state and text handlers blank or keep
    * it accordingly.
    */
   private String statusText;
   /**
    * needRefreshAction decides whether the refresh menu item stays in the menu.
    * refreshProgressShowing records a spinner requested before that item existed, so
    * onCreateOptionsMenu can start it later. Both are saved in the instance state.
    */
   private boolean needRefreshAction;
   private boolean refreshProgressShowing;
   /**
    * Set true when a non-configuration instance is retained and false again in onPause.
    */
   private boolean retainingInstance;
   /**
    * Set only while the menu keeps its refresh item; startRefreshProgress and hideRefreshProgress
    * swap the item's action view.
    */
   private MenuItem refreshMenuItem;

   /**
    * The display rotation captured at creation.
    */
   private int lastRotation = -1;
   /**
    * True when the resource track types make the list expandable. It gates the save in onStop and
    * the reload in onRestart, and it is restored from the saved state.
    */
   private boolean playlistExpandable;

   /**
    * Created in onCreate. refreshList scrolls layoutManager to the saved row, and
    * savePlaybackState reads the first fully visible row back.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // Cache binding holder
   private AudioCacheController cacheBindingHolder;

   // Player
   private ImageButton playButton;
   /**
    * updatePlayPauseButtons looks these up as well as onCreate, so a null field is retried on the
    * next update.
    */
   private ImageButton pauseButton;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   /**
    * Both start at the same value and are replaced by applyThemeColors. The shuffle and repeat
    * indicators tint with activeColor when a mode is on and with inactiveColor when it is off.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * Set from the toolbar swatch and used as the background of the music controls.
    */
   private int toolbarColor;

   // Context menu
   private boolean ringtoneMenuEnabled = true;
   /**
    * All four flags start true. They are read when the context menu is built and again when an
    * item is chosen.
    */
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean showShareAction = true; // Always show share action on options menu

   // Track info dialog
   private View trackInfoView;
   /**
    * The text and scroll offset that onPrepareDialog writes into TRACK_INFO_DIALOG. They are
    * filled before showDialog and saved in the instance state, so a recreated activity shows the
    * same details.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose details are being fetched. It is non-null while GETTING_TRACK_INFO_DIALOG is
    * open, saved as a parcelable, and cleared by every completion, failure and cancel path.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running loader, kept so the progress dialog's cancel and onDestroy can cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * True while the details dialog should be visible; OK and cancel clear it. A restored true
    * makes onCreate load the playlist with a maximum age of 0.
    */
   boolean showingTrackInfo;

   // Metadata
   volatile String lastBadHtml;

   // Misc state
   private boolean seekTextVisible = false;
   /**
    * Created on first use by showToast and reused after that.
    */
   private Toast toast = null;
   /**
    * Created with the activity on the main thread. Loader callbacks post their dialog changes
    * through it so that they run there.
    */
   private final Handler handler = new Handler();

   /**
    * Each run flips the current-time label between visible and invisible, so a paused track's
    * position blinks. The Paused state starts it, showTrackTime stops it, and onDestroy stops it
    * when the activity goes away.
    */
   private BlinkTask seekTextBlinker = new BlinkTask(new Runnable()
   {
      @Override
      public void run()
      {
         // Skipped until the label has been looked up, because setCurrentTimeText binds the view
         // only on first use.
         if (timeCurrentView != null)
         {
            timeCurrentView.setVisibility(seekTextVisible ? View.VISIBLE : View.INVISIBLE);
            seekTextVisible = !seekTextVisible;
         }
      }
   });

   /**
    * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
    * later only while the service reports playing. A pause or stop therefore ends the loop at the
    * next tick.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Stops silently once the service reference is gone; onDestroy nulls it.
         if (audioService == null)
         {
            return;
         }

         // Only update the progress bar while the UI is attached

         if (seekBar != null)
         {
            // The service returns -1 when no position is available.
            int currentPosition = audioService.getCurrentPosition();

            if (currentPosition != -1)
            {
               seekBar.setProgress(currentPosition);
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
               // ProgressBar clamps a progress of -1 to 0, so the bar shows the start while the
               // label reads 0:00.
               seekBar.setProgress(currentPosition);
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
               // Update the progress bar in 1 second
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Handles the player's state, position, text and error broadcasts. Each one is ignored unless
    * the service is playing the same playlist this screen shows.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist())
         {
            return;
         }

         // Only the state broadcast ends by redrawing every row, and it does so after the controls
         // below have been updated.
         if ("com.galrino.acc.broadcast.STATE_CHANGED".equals(action))
         {
            String stateExtra = intent.getStringExtra("com.galrino.acc.extra.STATE");
            // Enum.valueOf throws if the extra is missing or names no constant, so the sender must
            // use a PlayerState name.
            AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateExtra);

            switch (playerState)
            {
               // While the player prepares, the pause button appears at once and the position
               // resets to 0:00 before any progress arrives.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  showTrackTime();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               }
               case Playing:
               {
                  // refreshPlaybackUi sets the duration, position and seek listener and starts the
                  // progress loop.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  showTrackTime();
                  break;
               }
               case Paused:
               {
                  // Paused keeps the position on screen and starts the blinking label.
                  updatePlayPauseButtons(false);

                  if (seekTextBlinker != null)
                  {
                     seekTextBlinker.start();
                  }
                  break;
               }
               case Stopped:
               {
                  // The bar may have been discarded in onStop, so it is looked up again before
                  // being reset.
                  if (seekBar == null)
                  {
                     seekBar = findViewById(R.id.seekbar);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  showTrackTime();

                  // Set the track title back to the default only if it used
                  // to be the now playing text

                  if (statusText != null)
                  {
                     // On stop, a real now-playing title is blanked, while the no_track text is
                     // kept.
                     if (!statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                  }
                  break;
               }
            }

            // Rebinds every row so the current track's row follows the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.galrino.acc.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position updates are dropped while the UI is detached.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.galrino.acc.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // A missing or empty text shows no_track. Otherwise, a stopped player whose previous
            // title was real text shows an empty title, so stale text does not reappear.
            String text = intent.getStringExtra("com.galrino.acc.extra.NOW_PLAYING_TEXT");

            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else
            {
               // If we're stopped and we previously had some real text,
               // replace the text that we got with a blank.

               if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
               {
                  if (statusText != null)
                  {
                     if (!statusText.equals(getString(R.string.no_track)))
                     {
                        text = "";
                     }
                  }
               }
            }

            setTrackTitle(text);
         }
         else if( "com.galrino.acc.broadcast.TRACK_CHANGED".equals(action) )
         {
         }
         else if ("com.galrino.acc.broadcast.ERROR".equals(action))
         {
            // The error message goes into the title and into statusText. Because it differs from
            // the no_track text, refreshPlaybackUi will not replace it with the now-playing text.
            String msg = intent.getStringExtra("com.galrino.acc.extra.ERROR_MESSAGE");

            if( msg != null )
            {
               setTrackTitle( msg );
            }

         }
      }
   }


   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if( "com.galrino.acc.SetRingtoneService.RINGTONE_SET".equals( action ) )
         {
         }
         else if( "com.galrino.acc.SetRingtoneService.ERROR".equals( action ) )
         {
         }
      }
   }

   /**
    * Handles the results of the load, expand and save requests sent by loadPlaylistIfStale,
    * expandPlaylist and savePlaylist. The new list itself is not carried in the intent; it is read
    * from the manager's static loaded playlist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if( "com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
         {
            // Computed before the field is replaced, so it compares the service's list with the
            // previous playlist; a service with no list also counts as the same.
            boolean serviceHasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));

            // Read before the swap so the user's saved modes override whatever the loaded list
            // stored, keeping shuffle and repeat unchanged across a reload.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loaded = Audio461594_PlaylistManager.getLoadedPlaylist();

            if( loaded != null )
            {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service receives the new list, with its track position carried over, before
               // the adapter and indicators refresh; savePlaylist then writes the result back.
               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();

               // When the service had this playlist or none, it is given the new one and its focus
               // resume state is reset.
               if( serviceHasSamePlaylist )
               {
                  audioService.setPlaylist(playlist);
                  audioService.focusResumeState = 0;
               }

               // Rebinds the controls now that the playlist object has changed, then restarts the
               // blink if the player is paused on this list.
               refreshPlaybackUi();

               if (audioService != null && isPlayingThisPlaylist())
               {
                  if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                  {
                     if (seekTextBlinker != null)
                     {
                        seekTextBlinker.start();
                     }
                  }
               }
            }
         }  // Playlist loaded
         else if ("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Couldn't load playlist from disk so we need to expand it from the resources

            expandPlaylist();
         }
         else if ("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // The same comparison as for a load, made before the expanded list replaces the field.
            boolean serviceHasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loaded = Audio461594_PlaylistManager.getLoadedPlaylist();

            if( loaded != null )
            {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if( serviceHasSamePlaylist )
               {
                  audioService.setPlaylist(playlist);
                  audioService.focusResumeState = 0;
               }
            }

            // The spinner is hidden even when the manager holds no list.
            hideRefreshProgress();
         }
         else if ("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Saved playlist OK - nothing to do
         }
         else if ("com.galrino.acc.Audio461594.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status name is optional, so valueOf runs only when it is present.
            String statusString = intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.STATUS");
            PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;

            if (status != null)
            {
               switch (status)
               {
                  case ERROR_LOADING:
                  {
                     break;
                  }
                  case ERROR_SAVING:
                  {
                     break;
                  }
                  // Only an expansion error clears the refresh spinner; expansion is what shows
                  // it.
                  case ERROR_EXPANDING:
                  {
                     hideRefreshProgress();
                     break;
                  }
               }
            }
         }
      }
   }


   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }


   /**
    * Binding completes here. The service reference is taken, the controls are rebound, and the
    * service and activity settle which playlist object they share before any pending auto-play
    * starts.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service)
      {
         // The binder carries a reference to the service; the null checks that follow allow it to
         // yield no service.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         refreshPlaybackUi();

         if (audioService != null && isPlayingThisPlaylist())
         {
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
               if (seekTextBlinker != null)
               {
                  seekTextBlinker.start();
               }
            }
         }

         // If the service's list is empty, it gets this playlist. If it holds a matching list, the
         // activity adopts that instance instead, so the activity, adapter and service share one
         // object and its current index.
         if( playlist != null && audioService != null )
         {
            Playlist current = audioService.getPlaylist();

            if( current == null || current.size() == 0 )
            {
               audioService.setPlaylist(playlist);
               audioService.focusResumeState = 0;

               audioService.setResumeOnFocusGain(false);
            }
            else if( playlist.isSameAs( current ) )
            {
               playlist = current;

               audioService.focusResumeState = 0;

               audioService.setResumeOnFocusGain(false);

               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

               if( adapter != null )
               {
                  adapter.setPlaylist(current);
               }
            }

            // An explicit track from the launch intent wins over a pending start at track 0, and
            // each request is consumed once used.
            if( autoPlayTrack >= 0 )
            {
               playTrackAt( autoPlayTrack );

               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if( autoPlayPending )
            {
               playTrackAt( 0 );

               autoPlayPending = false;
            }
         }

         updateShuffleIndicator( getShuffleMode() );
         updateRepeatIndicator( getRepeatMode() );
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         // Only the flag is cleared; audioService keeps the last reference.
         serviceBound = false;
      }
   };


   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service)
      {
         // While this reference is set, the context menu actions and CacheSyncTask call the cache
         // service directly.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheServiceBound = true;

         // Select cache file before preloading

         audioCacheService.selectCache("audio_cache.dat");

         // Preload cache items from manifest file

         audioCacheService.preloadCache("Audio461594_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         // Drops the binding holder along with the flag; audioCacheService itself keeps its
         // reference.
         cacheServiceBound = false;
         cacheBindingHolder = null;
      }
   };


   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Update shuffle menu to show the mode we're currently using

      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

      // This method runs each time the menu is shown, so the radio items reflect the stored modes
      // even after they were changed with the indicator buttons.
      if (shuffleMenuItem != null)
      {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();

         if (subMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any shuffle mode other than SEQUENTIAL checks the on item.
            int radioId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            MenuItem item = subMenu.findItem(radioId);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      // Update repeat menu to show the mode we're currently using

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

      if (repeatMenuItem != null)
      {
         SubMenu subMenu = repeatMenuItem.getSubMenu();

         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Starts at off, so a mode not listed below still checks an item.
            int radioId = R.id.repeat_mode_off;

            switch (repeatMode)
            {
               case OFF:
                  radioId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  radioId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  radioId = R.id.repeat_mode_all;
                  break;
            }

            MenuItem item = subMenu.findItem(radioId);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Force add share action to the action bar

      if (showShareAction)
      {
         // The share item is forced into the action bar whenever showShareAction is true, and
         // removed otherwise.
         MenuItem item = menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // If we're doing a playlist refresh, show the refresh progress

      if (needRefreshAction)
      {
         // The item is kept so the spinner can be attached to it, and a spinner requested before
         // the menu existed is started now.
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (refreshProgressShowing)
         {
            startRefreshProgress();
         }
      }
      else
      {
         // With no refresh item, a later startRefreshProgress only records the request.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      // Records whether the item was handled here; while it stays false, the super class also gets
      // the item. The shuffle cases leave it false.
      boolean eventGenerated = false;
      int itemId = item.getItemId();

      switch (itemId)
      {
         case R.id.share:
         {
            // The share text starts as the listening_to string with the now-playing title and
            // gains the URI for a remote item. If the service is not prepared, it falls back to
            // describeTrack on the playlist's current item, and finally to the app name. For
            // example, a remote item with title T and URI U gives the listening_to text for T, a
            // space, then U.
            String text = "";

            if (audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0)
               {
                  if (!title.equals(getString(R.string.no_track)))
                  {
                     text = getString(R.string.listening_to, title);
                  }
               }

               AudioItem playingItem = audioService.getCurrentItem();

               if (playingItem != null)
               {
                  if (playingItem.isRemote())
                  {
                     if (text.length() > 0)
                     {
                        text += " ";
                     }

                     text += playingItem.uri;
                  }
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               text = describeTrack(playlist.getCurrentItem());
            }

            // Reached when nothing was prepared or the only title was the no_track text.
            if (text.length() == 0)
            {
               text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);
            eventGenerated = true;
            break;
         }

         case R.id.refresh:
         {
            // The scroll position is saved first because expanding replaces the list, and
            // refreshList scrolls back to the saved row afterwards.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            eventGenerated = true;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               // Stop is sent to the service class as a start intent rather than as a direct call.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            eventGenerated = true;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }

         case R.id.repeat_mode_off:
         {
            // Unlike the indicator button, the menu ignores a repeat choice while no playlist
            // exists.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               eventGenerated = true;
            }
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               eventGenerated = true;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               eventGenerated = true;
            }
            break;
         }

         case R.id.goto_current_track:
         {
            // Shows the no_current_track message whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            eventGenerated = true;
            break;
         }
      }

      return eventGenerated || super.onOptionsItemSelected(item);
   }

   // Called at the start of the visible lifetime
   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type is re-read on every start.
      playerType = PodcastPreferences.getPlaybackType(this);

      // Bind to AudioService

      if (!serviceBound)
      {
         // A bind still pending from an earlier start or from playTrackAt is not repeated.
         if (!bindRequested)
         {
            bindRequested = true;

            // The service's onBind receives this START intent, and BIND_AUTO_CREATE creates the
            // service if it is not already running.
            Intent startIntent = new Intent("com.galrino.acc.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
      }

      // Setup audio receiver

      if (audioServiceReceiver == null)
      {
         // Every filter here also carries CATEGORY_DEFAULT.
         IntentFilter filter = new IntentFilter("com.galrino.acc.broadcast.STATE_CHANGED");
         filter.addAction("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.galrino.acc.broadcast.POSITION_CHANGED");
         filter.addAction("com.galrino.acc.broadcast.TRACK_CHANGED");
         filter.addAction("com.galrino.acc.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // Setup set ringtone receiver

      if (setRingtoneReceiver == null)
      {
         // The ringtone service's two result actions.
         IntentFilter filter = new IntentFilter("com.galrino.acc.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.galrino.acc.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      // Setup playlist manager receiver

      if (playlistManagerReceiver == null)
      {
         // The five manager broadcasts that PlaylistManagerReceiver handles.
         IntentFilter intentFilter = new IntentFilter("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Hook up the UI if we're returning from a different activity

      refreshPlaybackUi();
   }

   /**
    * Rebinds the controls to the service. The bar is looked up on every call because onStop
    * discards it. Only when the service plays this playlist is the bar enabled and given duration,
    * position and a seek listener; otherwise every control is reset to 0:00 and the no_track
    * title.
    */
   private void refreshPlaybackUi()
   {
      seekBar = findViewById( R.id.seekbar );

      if (seekBar != null)
      {
         if ( audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled( true );

            if (audioService.isPrepared())
            {
               // The maximum is the track duration, so progress values use the same units as the
               // service's positions.
               seekBar.setMax(audioService.getDuration());

               // The now-playing text is applied only while the title view is unbound, statusText
               // is unset, or it holds the no_track text, so an error message or blanked title is
               // kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  // If the "Now Playing" text has been changed to something else, don't set it back.

                  setTrackTitle(audioService.getNowPlayingText());
               }

               int currentPosition = audioService.getCurrentPosition();
               String timeText;

               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  timeText = TimeFormatter.format(currentPosition);
               }
               else
               {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }

               setCurrentTimeText(timeText);

               // A duration of -1 shows 0:00.
               int totalTime = audioService.getDuration();

               if (totalTime != -1)
               {
                  timeText = TimeFormatter.format(totalTime);
               }
               else
               {
                  timeText = "0:00";
               }

               setTotalTimeText(timeText);

               if (audioService.isPlaying())
               {
                  // Update the progress bar in 1 second
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A fresh listener is installed on every refresh. fromUser separates a drag from
            // progress set by code, so only a drag seeks, and only when this playlist is playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // If the user moved the slider, start playing at that point in the file
                  // but don't perform this action if a broadcast message caused the progress to change
                  if (fromUser && audioService != null)
                  {
                     if( isPlayingThisPlaylist() )
                     {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // The buttons follow the service's playing state.
            updatePlayPauseButtons( audioService.isPlaying() );
         }
         else
         {
            // Not playing this playlist: the bar is disabled and every control shows the idle
            // state, which also sets statusText to the no_track text.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );

            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            showTrackTime();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Only expandable lists are saved, and not while the manager is already saving one.
      if (playlistExpandable && !Audio461594_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         // Cancels a running cache sync, whose onPostExecute then skips the row refresh.
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbind from AudioService

      // A bind still waiting for its connection, or one whose service disconnected, is unbound too.
      if (serviceBound || bindRequested)
      {
         // Unbinding also covers a bind that never connected.
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // Unregister broadcast receivers

      if( audioServiceReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if( setRingtoneReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if( playlistManagerReceiver != null )
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // We're no longer showing the UI, so discard UI references
      trackTitleView = null;
      // These views are looked up again the next time the UI is refreshed.
      seekBar = null;

      // Also clears refreshProgressShowing, so the spinner is not replayed when the screen
      // returns.
      hideRefreshProgress();
   }

   /**
    * Builds the share text for one item: its title, then an optional parenthesized artist, album
    * and year joined by commas, then the URI for remote items. For example, title Intro, artist A,
    * no album and year 2001 give "Intro (A, 2001)", wrapped in the listening_to string.
    */
   private String describeTrack(AudioItem item)
   {
      String title = "";

      if( item != null )
      {
         String trackTitle = item.title;

         if( trackTitle != null && trackTitle.length() > 0 )
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The parentheses appear only when at least one of the three fields is non-empty.
            if ( hasArtist || hasAlbum || hasYear)
            {
               trackTitle += " (";

               if (hasArtist)
               {
                  trackTitle += artist;

                  if (hasAlbum)
                  {
                     trackTitle += ", " + album;
                  }

                  if (hasYear)
                  {
                     trackTitle += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  trackTitle += album;

                  if (hasYear)
                  {
                     trackTitle += ", " + year;
                  }
               }
               else if( hasYear )
               {
                  trackTitle += year;
               }

               trackTitle += ")";
            }

            // Remote items get their URI appended after a space.
            if (item.isRemote())
            {
               if (trackTitle.length() > 0)
               {
                  trackTitle += " ";
               }

               trackTitle += item.uri;
            }

            title = trackTitle;
         }
         else
         {
            // With no title, a non-empty URI becomes the whole text; a null item leaves the text
            // empty.
            String streamName = item.uri;

            if (streamName != null && streamName.length() > 0)
            {
               title = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, title);
   }

   /**
    * Sets the playlist's current index first, so the selection moves even when no service or row
    * exists. When both a row and the service exist, it hands the playlist to the service and
    * starts the track at that index.
    */
   private void playTrackAt( int position )
   {
      // Remember the selected track

      if( playlist != null )
      {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The row comes from the adapter, so positions are adapter positions.
      AudioItem track = adapter != null ? adapter.getItem(position) : null;

      if( track != null && audioService != null )
      {
         audioService.setPlaylist(playlist);
         audioService.focusResumeState = 0;

         audioService.setResumeOnFocusGain(false);

         // The play action comes from the service, and TRACK_INDEX picks the track within the
         // playlist just set.
         Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

         startIntent.putExtra( "com.galrino.acc.extra.TRACK_INDEX", position );
         startService(startIntent);

         // Forces setTrackTitle to look up the title view again.
         trackTitleView = null;

         // An unbound service is bound with the same intent, and onServiceConnected then rebinds
         // the UI; a bound one has the UI refreshed now.
         if( !serviceBound )
         {
            bindRequested = true;
            bindService( startIntent, playerConnection, Context.BIND_AUTO_CREATE );
         }
         else
         {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Asks the manager service to rebuild the list from the track resource arrays. The playlist
    * built from the expander's id, update policy, modes and owner class is stored in the manager
    * before the service starts. The result arrives as PLAYLIST_EXPANDED and is saved to the JSON
    * file.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.galrino.acc.Audio461594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461594_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio461594/playlist_888671_739462_461594";
      expander.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();

      expander.ownerClassName = getClass().getName();

      Audio461594_PlaylistManager.setLoadedPlaylist(expander.build());

      intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461594_track_files);
      intent.putExtra("com.galrino.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461594_track_titles);
      intent.putExtra("com.galrino.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461594_track_descriptions);
      intent.putExtra("com.galrino.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461594_track_types);
      intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461594_playlist.json");
      intent.putExtra( "com.galrino.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

      startService(intent);

      // The spinner stays until the expanded or error broadcast arrives.
      startRefreshProgress();
   }


   /**
    * Creates the adapter the first time and only swaps its playlist afterwards. It then scrolls to
    * the row saved by savePlaybackState, or row 0 when none was saved, and consumes any pending
    * auto-play.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461594));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // If we were asked to auto-play a particular position
      // check to see if playback should be started

      if (playlist != null && audioService != null)
      {
         if( autoPlayTrack >= 0 )
         {
            boolean serviceHasSamePlaylist = playlist.isSameAs( audioService.getPlaylist() );

            // Auto-play starts only when the player is stopped or paused on a different playlist.
            // A track of this list that is paused, or anything that is playing, is not
            // interrupted, and the request is dropped either way.
            if( audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist) )
            {
               playTrackAt( autoPlayTrack );
            }

            autoPlayTrack = -1;
         }
         else
         {
            if( !autoPlayPending )
            {
               // With nothing requested the method returns here; autoPlayPending is already false.
               return;
            }

            boolean serviceHasSamePlaylist = playlist.isSameAs( audioService.getPlaylist() );

            if( audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist) )
            {
               playTrackAt( 0 );
            }
         }

         autoPlayPending = false;
      }
   }

   // Keeps the track position of the playing playlist when a new playlist arrives
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Runs only with a bound service and a new list. A service playing an unrelated list keeps
      // it and receives nothing.
      if (audioService != null && newPlaylist != null)
      {
         Playlist current = audioService.getPlaylist();

         if( current != null )
         {
            Playlist.now();

            // The handlers have already stored the new playlist in the playlist field, so the
            // service's list is compared with the new one: a service list that matches it needs no
            // carry-over. If the service is playing something that neither matches the new list
            // nor is the same playlist, it is left alone and nothing is handed over.
            if( !current.matches( playlist ) )
            {
               if( !current.isSameAs( newPlaylist ) )
               {
                  return;
               }

               int currentTrackNumber = current.getCurrentIndex();

               // The service's index is trusted only if the new list holds the item the service is
               // actually playing at it. Otherwise the playing item is looked up in the new list, first
               // as an item and then by its URI. For example, a re-expanded feed that moved the
               // playing episode from index 3 to index 5 keeps it highlighted at 5.
               if( currentTrackNumber == -1 || !AudioItem.areSame( newPlaylist.getItem( currentTrackNumber ), audioService.getCurrentItem() ) )
               {
                  // Position is invalid -- use the current track

                  AudioItem currentTrack = audioService.getCurrentItem();

                  // With no playing item, the index stays at -1.
                  if( currentTrack != null )
                  {
                     currentTrackNumber = newPlaylist.indexOf( currentTrack );

                     if( currentTrackNumber == -1 )
                     {
                        // Try to find track by its URL

                        currentTrackNumber = newPlaylist.indexOfUri( currentTrack.uri );
                     }
                  }
                  else
                  {
                     currentTrackNumber = -1;
                  }
               }

               // If the index was found nowhere in the new list, the list keeps its own current
               // index.
               if( newPlaylist.isValidIndex( currentTrackNumber ) )
               {
                  newPlaylist.setCurrentIndex(currentTrackNumber);
               }
            }

            // The new list takes the service's player state, which savePlaybackState later stores.
            newPlaylist.playerState = audioService.getPlayerState();
         }

         // Reached when the service had no list, had one matching the new list, or had the same
         // playlist.
         audioService.setPlaylist(newPlaylist);
         audioService.focusResumeState = 0;
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // State is read back in onCreate, so nothing more happens here.
      super.onRestoreInstanceState(savedInstanceState);
   }

   // Called when we're ready to access the UI

   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      // -1 means no swatch color, and the text color is applied regardless.
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout musicControlLayout = findViewById(R.id.music_controls);
         if (musicControlLayout != null)
         {
            musicControlLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(textColor);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be set before onStart registers the receivers.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio461594_activity_title);

      // The music controls are inflated from a stub. NO_ID makes the inflated layout keep its own
      // id, and a failed inflation hides the stub.
      ViewStub stub = findViewById(R.id.music_controls);

      if( stub != null )
      {
         stub.setLayoutResource( R.layout.music_controls );
         stub.setInflatedId( View.NO_ID );

         View musicControlLayout = stub.inflate();
         if( musicControlLayout == null )
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton stopButton = findViewById(R.id.stop);

      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      ImageButton prevButton = findViewById(R.id.prev);

      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = findViewById(R.id.next);

      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);

      if (shuffleModeButton != null)
      {
         shuffleModeButton.setOnClickListener(this);
      }

      ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);

      if (repeatModeButton != null)
      {
         repeatModeButton.setOnClickListener(this);
      }

      // The layout must contain the recycler, which is used without a null check from here on.
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean restoringState = false;

      // Looked up only once per instance.
      if (appNameId == -1)
      {
         appNameId = AppUtils.getAppNameId(this);
      }

      if (savedInstanceState != null)
      {
         // Restore activity state

         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // restoringState is true when the details dialog was showing or a fetch was pending, so
         // the playlist is loaded with a maximum age of 0.
         restoringState = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

         if (pendingTrackInfoItem != null)
         {
            restoringState = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null)
         {
            // Restores the title text before the service connects.
            setTrackTitle(statusText);
         }

         refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         // -1 when the launch intent names no particular track.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // While the manager is busy, no new request is sent, and the list it already holds is shown
      // until its broadcast arrives.
      if (Audio461594_PlaylistManager.isLoading(this) )
      {
         // Only invoke this if it's never restored
         if(savedInstanceState == null) {
            // A restored instance keeps the saved values instead.
            playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio461594_track_types, R.array.Audio461594_track_files);
         }

         if (Audio461594_PlaylistManager.isExpanding(this))
         {
            // A running expansion shows the spinner again.
            startRefreshProgress();
         }

         // A recreated screen shows the list that the manager already holds until its broadcast.
         playlist = Audio461594_PlaylistManager.getLoadedPlaylist();

         // The list is shown only when the manager already holds one.
         if (playlist != null)
         {
            refreshList();
         }
      }
      else
      {
         // Not loading: an expandable list is loaded from the saved JSON if recent enough, and a
         // static list is built from the resources right here.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio461594_track_types, R.array.Audio461594_track_files);

         // If the playlist is supposed to be autogenerated
         // now is the time to do it.

         if (playlistExpandable)
         {
            // Expandable lists always keep the refresh item.
            needRefreshAction = true;

            // While a dialog is being restored the maximum age is 0; otherwise it is 24 hours, so
            // a plain start accepts a saved list up to 86,400,000 ms old.
            long maxAge = (showingTrackInfo || restoringState) ? 0 : (24 * 60 * 60 * 1000);  // 86,400,000ms (24 hours)
            loadPlaylistIfStale(maxAge);
         }
         else
         {
            // It's a static playlist, so just display it right away

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // Built directly from the four resource arrays, so the list appears without a round
            // trip through the manager.
            expander.id = "Audio461594/playlist_888671_739462_461594";

            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio461594_track_files, R.array.Audio461594_track_titles, R.array.Audio461594_track_descriptions,
                  R.array.Audio461594_track_types);
            resourceExpander.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.ownerClassName = getClass().getName();

            playlist = resourceExpander.build();

            refreshList();
         }
      }

      // The volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Show the ad
      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // The rotation is read once, at creation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // Set initial colors to the current theme color until we get notification that the toolbar
      // has been set up

      applyThemeColors(-1);
   }


   @Override
   public void onDelayedAdLoad()
   {
      // Loads the content ad again when the base class calls onDelayedAdLoad.
      super.onDelayedAdLoad();

      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // A fetch that is still running is cancelled so its callback does not reach a destroyed
      // activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackInfoItem = null;
      // With the service reference cleared, progressUpdater stops at its next tick.
      audioService = null;

      // A blink left running by a pause would hold the destroyed activity.
      if (seekTextBlinker != null)
      {
         // Stops the blink so it does not keep running for the destroyed activity.
         seekTextBlinker.stop();
      }

      super.onDestroy();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable lists are refreshed on restart. An EXPANDED status expands again, SAVED
      // reloads the file if it is older than 24 hours, and any other status does nothing.
      if (playlistExpandable)
      {
         AdHelper.reset();

         PlaylistStatus status = Audio461594_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if( status == PlaylistStatus.SAVED )
         {
            // Reload the saved playlist if it's older than 24 hours

            int expandInterval = 24 * 60 * 60 * 1000; // ms

            // 86,400,000 ms fits in an int and widens to the long parameter.
            loadPlaylistIfStale(expandInterval);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Saves the scroll row, player state and current track every time the screen pauses.
      savePlaybackState();

      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Records that the instance is being retained across a configuration change.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Every key written here is read back in onCreate.
      super.onSaveInstanceState(outState);

      if (pendingTrackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The dialog's scroll offset is captured only while the dialog is showing.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * The Activity dialog API calls this once per id and caches the result until removeDialog,
    * while onPrepareDialog runs on every show; for that reason the fetch starts in
    * onPrepareDialog.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      Dialog dialog = null;

      switch (dialogId)
      {
         case TRACK_INFO_DIALOG:
         {
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i)
                     {
                        // OK and cancel both clear the flag, so the dialog is not restored after
                        // recreation.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialogInterface)
                     {
                        showingTrackInfo = false;
                     }
                  }).create();

            break;
         }

         case GETTING_TRACK_INFO_DIALOG:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the loader and removes the dialog, so the
            // next request builds it again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
               }
            });
            dialog = progressDialog;

            break;
         }

         default:
         {
            dialog = super.onCreateDialog(dialogId);
            break;
         }
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      // Fills the details dialog from the trackInfo fields. For the progress dialog, it starts the
      // fetch that will later fill those fields.
      super.onPrepareDialog(dialogId, dialog);

      switch (dialogId)
      {
         case TRACK_INFO_DIALOG:
         {
            if (showingTrackInfo)
            {
               if (trackInfoView != null)
               {
                  TextView titleText = trackInfoView.findViewById(R.id.title_text);

                  if (titleText != null)
                  {
                     // An empty title shows the track_has_no_title text.
                     titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                  }

                  // Each section's heading, divider and text are shown or hidden together,
                  // depending on whether its field is non-empty; the album, year, shoutcast and
                  // description sections below follow the same rule.
                  View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                  View artistLine = trackInfoView.findViewById(R.id.artist_line);
                  TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                  if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                  {
                     if (artistHeading != null)
                     {
                        artistHeading.setVisibility(View.VISIBLE);
                     }

                     if (artistLine != null)
                     {
                        artistLine.setVisibility(View.VISIBLE);
                     }

                     if (artistText != null)
                     {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (artistHeading != null)
                     {
                        artistHeading.setVisibility(View.GONE);
                     }

                     if (artistLine != null)
                     {
                        artistLine.setVisibility(View.GONE);
                     }

                     if (artistText != null)
                     {
                        artistText.setVisibility(View.GONE);
                     }
                  }

                  View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                  View albumLine = trackInfoView.findViewById(R.id.album_line);
                  TextView albumText = trackInfoView.findViewById(R.id.album_text);

                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                  {
                     if (albumHeading != null)
                     {
                        albumHeading.setVisibility(View.VISIBLE);
                     }

                     if (albumLine != null)
                     {
                        albumLine.setVisibility(View.VISIBLE);
                     }

                     if (albumText != null)
                     {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (albumHeading != null)
                     {
                        albumHeading.setVisibility(View.GONE);
                     }

                     if (albumLine != null)
                     {
                        albumLine.setVisibility(View.GONE);
                     }

                     if (albumText != null)
                     {
                        albumText.setVisibility(View.GONE);
                     }
                  }

                  View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                  View yearLine = trackInfoView.findViewById(R.id.year_line);
                  TextView yearText = trackInfoView.findViewById(R.id.year_text);

                  if (trackInfoYear != null && trackInfoYear.length() > 0)
                  {
                     if (yearHeading != null)
                     {
                        yearHeading.setVisibility(View.VISIBLE);
                     }

                     if (yearLine != null)
                     {
                        yearLine.setVisibility(View.VISIBLE);
                     }

                     if (yearText != null)
                     {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (yearHeading != null)
                     {
                        yearHeading.setVisibility(View.GONE);
                     }

                     if (yearLine != null)
                     {
                        yearLine.setVisibility(View.GONE);
                     }

                     if (yearText != null)
                     {
                        yearText.setVisibility(View.GONE);
                     }
                  }

                  View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                  View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                  TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                  {
                     if (shoutcastHeading != null)
                     {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                     }

                     if (shoutcastLine != null)
                     {
                        shoutcastLine.setVisibility(View.VISIBLE);
                     }

                     if (shoutcastText != null)
                     {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (shoutcastHeading != null)
                     {
                        shoutcastHeading.setVisibility(View.GONE);
                     }

                     if (shoutcastLine != null)
                     {
                        shoutcastLine.setVisibility(View.GONE);
                     }

                     if (shoutcastText != null)
                     {
                        shoutcastText.setVisibility(View.GONE);
                     }
                  }

                  View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                  View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                  TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                  if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                  {
                     if (descriptionHeading != null)
                     {
                        descriptionHeading.setVisibility(View.VISIBLE);
                     }

                     if (descriptionLine != null)
                     {
                        descriptionLine.setVisibility(View.VISIBLE);
                     }

                     if (descriptionText != null)
                     {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is applied after layout by posting to the scroll view,
                        // and only when there is a description.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                           scrollView.post(new Runnable()
                           {
                              public void run()
                              {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     if (descriptionHeading != null)
                     {
                        descriptionHeading.setVisibility(View.GONE);
                     }

                     if (descriptionLine != null)
                     {
                        descriptionLine.setVisibility(View.GONE);
                     }

                     if (descriptionText != null)
                     {
                        descriptionText.setVisibility(View.GONE);
                     }
                  }
               }
            }

            break;
         }

         case GETTING_TRACK_INFO_DIALOG:
         {
            // Because the fetch starts here, a progress dialog restored after recreation fetches
            // again for the saved item.
            if (pendingTrackInfoItem != null)
            {
               final AudioItem item = pendingTrackInfoItem;

               // Live streams fetch stream metadata unless isNewHtml rejects the URI; a rejected
               // URI shows the details at once with an empty result.
               if (item.trackType.isLiveStream())
               {
                  if( isNewHtml(item.uri) )
                  {
                     // Stored again so the item survives recreation while the fetch runs.
                     pendingTrackInfoItem = item;

                     // Remembers the failing URI so it is not fetched again. The loader then
                     // delivers LoadResult.empty() to onResult.
                     MetadataLoader.ResultListener loadListener = new Audio461594_ResultListener(this, item);

                     // This is a live stream

                     MetadataLoader metadataLoader = new MetadataLoader(loadListener);
                     // Kept so that cancelling the progress dialog can stop it.
                     trackInfoTask = metadataLoader;
                     metadataLoader.execute(new String[]{item.uri});
                  }
                  else
                  {
                     showTrackInfo(item, LoadResult.empty());
                  }
               }
               else
               {
                  pendingTrackInfoItem = item;

                  // The callback may arrive off the main thread, so it clears the task and then
                  // posts the dialog work to the handler.
                  TrackInfoCallback loadListener = new TrackInfoCallback()
                  {
                     @Override
                     public void onTrackInfo(final TrackInfo info)
                     {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              public void run()
                              {
                                 removeDialog(GETTING_TRACK_INFO_DIALOG);

                                 // Uses the fetched title when it is non-empty, and the item's
                                 // title otherwise; a null result leaves the artist, album and
                                 // year empty.
                                 trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                 trackInfoArtist = info != null ? info.artist : "";
                                 trackInfoAlbum = info != null ? info.album : "";
                                 trackInfoYear = info != null ? info.year : "";
                                 trackInfoShoutcast = "";
                                 trackInfoDescription = item.description;

                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;

                                 showDialog(TRACK_INFO_DIALOG);
                              }
                           });
                        }
                     }
                  };

                  // Bundled assets are read through a file descriptor, and any other item by its
                  // URI.
                  if (item.isAsset())
                  {
                     AssetInfoLoader assetLoader = new AssetInfoLoader(loadListener);
                     trackInfoTask = assetLoader;

                     try
                     {
                        // Assets of a playlist loaded from a folder live below that folder
                        String assetPath = item.uri;
                        // Assets of a playlist loaded from a folder are opened below that folder,
                        // as "folder/uri". A dialog restored before the playlist is back opens the
                        // asset root.
                        String fileFolder = playlist != null ? playlist.folder : null;

                        // A null or empty folder leaves the asset path as the bare URI.
                        if (fileFolder != null && !"".equals(fileFolder))
                        {
                           assetPath = fileFolder + "/" + assetPath;
                        }

                        // A missing asset throws IOException, which clears the pending state and
                        // removes the progress dialog without showing details.
                        AssetFileDescriptor assetFD = getAssets().openFd( assetPath );

                        assetLoader.execute(new AssetFileDescriptor[]{assetFD});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              public void run()
                              {
                                 removeDialog(GETTING_TRACK_INFO_DIALOG);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     RemoteInfoLoader remoteLoader = new RemoteInfoLoader(loadListener);
                     trackInfoTask = remoteLoader;
                     // Fetches the details for a non-asset URI.
                     remoteLoader.execute(new String[]{item.uri});
                  }
               }
            }
            else
            {
               // No track description or item info to prepare

               if (handler != null)
               {
                  // With no item, the progress dialog is simply removed.
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                     }
                  });
               }
            }
            break;
         }
      }
   }

   /**
    * Shows stream details. A non-empty result adds the current song after two line breaks, plus
    * lines for online status, listener counts and bitrate. An empty result shows only the item's
    * title and description.
    */
   void showTrackInfo(final AudioItem item, final LoadResult result)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(GETTING_TRACK_INFO_DIALOG);

               String properties = "";
               String separator = System.getProperty("line.separator");

               // LoadResult.empty() is compared by identity, so only that instance counts as no
               // result.
               if (result != null && result != LoadResult.empty())
               {
                  String songTitle = result.getSongTitle();

                  if (songTitle.length() > 0)
                  {
                     // For example, station title S and song T give S, two line breaks, then T.
                     trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                  }
                  else
                  {
                     // An empty song title leaves the item's title alone.
                     trackInfoTitle = item.title;
                  }

                  // Lines for online status, current and unique listeners, peak, maximum and
                  // bitrate. A streamStatus of 0 means offline.
                  properties = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                        getString(R.string.metadata_bitrate, result.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
               }

               // The stream lines go into the shoutcast section, and artist, album and year are
               // cleared for streams.
               trackInfoShoutcast = properties;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               trackInfoScrollY = 0;

               showingTrackInfo = true;

               showDialog(TRACK_INFO_DIALOG);

               isNewHtml(item.uri);
            }
         });
      }
   }

   private boolean isNewHtml(String uri)
   {
      // Returns true only for a non-null URI that differs from lastBadHtml; a URI equal to it
      // returns false, and the metadata fetch is skipped.
      boolean isNew = false;

      if (uri != null && !uri.equals(lastBadHtml))
      {
         isNew = true;
      }

      return isNew;
   }

   @Override
   public void onItemClick( int position )
   {
      // A negative position means no row was hit.
      if( position < 0 ) // No item
      {
         return;
      }

      playTrackAt(position);

      getEventName();
      getActivityTitleForAnalytics();
   }


   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         switch (view.getId())
         {
            case R.id.play:
            {
               // Start at the current track of this playlist

               if (audioService != null)
               {
                  // Play hands this playlist to the service and starts at its current index, or at
                  // 0 without a list.
                  audioService.setPlaylist(playlist);
                  audioService.focusResumeState = 0;

                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                  intent.putExtra( "com.galrino.acc.extra.PLAYER_TYPE", 0 );
                  startService(intent);

                  getEventName();
                  getActivityTitleForAnalytics();
               }

               break;
            }

            case R.id.pause:
            {
               if (audioService != null)
               {
                  Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                  startService(intent);
               }

               break;
            }

            case R.id.stop:
            {
               if( audioService != null )
               {
                  Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                  startService(intent);
               }

               break;
            }

            case R.id.prev:
            {
               // While this playlist plays, previous goes to the service; otherwise only the
               // selection moves and the rows redraw.
               if (isPlayingThisPlaylist())
               {
                  Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                  startService(intent);
               }
               else
               {
                  // Set active item to previous position

                  if (playlist != null)
                  {
                     playlist.previous();

                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }

            case R.id.next:
            {
               // Next follows the same split; a manual advance moves the selection without playing
               // anything.
               if (isPlayingThisPlaylist())
               {
                  Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                  startService( intent );
               }
               else
               {
                  // Set active item to next position

                  if (playlist != null)
                  {
                     playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }

            case R.id.indicator_shuffle:
            {
               // The indicator toggles between sequential and shuffle and shows a toast naming the
               // new state.
               Playlist.ShuffleMode shuffleMode = getShuffleMode();

               if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
               {
                  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else
               {
                  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            }

            case R.id.indicator_repeat:
            {
               Playlist.RepeatMode repeatMode = getRepeatMode();

               // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
               switch (repeatMode)
               {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
               }
               break;
            }
         }
      }
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      // Each item uses its action as the group and the row position as the id; nothing is added
      // for an invalid position.
      if( playlist != null && playlist.isValidIndex(position) )
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);

            menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone item also needs telephony.
         if (ringtoneMenuEnabled && hasTelephony())
         {
            menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled)
         {
            menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled)
         {
            menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled)
         {
            menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The id is the row position, and -1 goes to the super class.
      int position = item.getItemId();

      if (position != -1)
      {
         switch (item.getGroupId())
         {
            case RINGTONE_MENU:
            {
               if (ringtoneMenuEnabled)
               {
                  // Write-settings access is checked first; setAsSoundWithPermission handles the
                  // storage permission afterwards.
                  if (canWriteSettings())
                  {
                     // The second argument is the track's list position. It is kept in
                     // pendingTrackIndex until the permission flow completes.
                     setAsSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                  }
               }
               break;
            }

            case NOTIFICATION_MENU:
            {
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     setAsSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                  }
               }
               break;
            }

            case ALARM_MENU:
            {
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     setAsSoundWithPermission(SET_ALARM_PERMISSION_REQUEST, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, position);
                  }
               }
               break;
            }

            case SHARE_MENU:
            {
               // Shares describeTrack of the chosen row, or the app name when that text is empty.
               if (shareMenuEnabled)
               {
                  Intent intent = null;

                  if(playlist != null )
                  {

                     AudioItem selectedItem = playlist.getItem(position);

                     if (selectedItem != null)
                     {
                        String status = describeTrack(selectedItem);

                        if (status.length() == 0)
                        {
                           status = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, status);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if( intent != null )
                  {
                     startActivity(intent);
                  }
               }
               break;
            }

            case TRACK_INFO_MENU:
            {
               // Get track info from current playlist

               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);

                  if (selectedItem != null)
                  {
                     pendingTrackInfoItem = selectedItem;
                     showDialog(GETTING_TRACK_INFO_DIALOG);
                  }
               }
               break;
            }

            case STREAM_CONTEXT_MENU:
            {
               // Download the track to the cache and play it once it's downloaded

               if (playlist != null)
               {
                  // Only cacheable, non-live items are downloaded.
                  AudioItem selectedItem = playlist.getItem(position);

                  if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
                  {
                     // Android returns an existing PendingIntent when the intent and request code
                     // match, and flag 0 keeps its old extras, so each pending intent here takes a
                     // request code from IdGenerator.next.
                     int requestId = IdGenerator.next();
                     Playlist localPlaylist = playlist;
                     String title = selectedItem.title;

                     // The play intent names the track, playlist id and manager prefix, and
                     // carries a pending load intent for the saved JSON, so the cache service can
                     // start playback once the download finishes.
                     Intent intent = new Intent("com.galrino.acc.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", position);
                     intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);

                     if (localPlaylist != null)
                     {
                        intent.putExtra("com.galrino.acc.extra.PLAYLIST_ID", localPlaylist.id);
                     }

                     intent.putExtra("com.galrino.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio461594_PlaylistManager.getPrefix());

                     if (title != null && !title.isEmpty())
                     {
                        intent.putExtra("com.galrino.acc.extra.TITLE", title);
                     }

                     Intent loadIntent = Audio461594_PlaylistManager.buildLoadIntent(this, "Audio461594_playlist.json");
                     intent.putExtra("com.galrino.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                     PendingIntent autoPlayIntent = PendingIntent.getService( this, requestId, intent, 0 );

                     // Without a pending intent, no download is started.
                     if (autoPlayIntent == null)
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }

                     // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                     // the same URI, the autoplay flag and the pending intent starts it.
                     if (audioCacheService != null)
                     {
                        audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent("com.galrino.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.galrino.acc.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.galrino.acc.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.galrino.acc.extra.AUTOPLAY_INTENT", autoPlayIntent);

                        startService(downloadIntent);
                     }

                     getEventName();

                     getActivityTitleForAnalytics();
                  }
               }
               break;
            }

            case PODCAST_CONTEXT_MENU:
            {
               // Download the track to the cache without playing it

               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);

                  if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
                  {
                     // Downloads without playing, either directly or through a DOWNLOAD intent
                     // with autoplay false.
                     if(audioCacheService != null )
                     {
                        audioCacheService.download(selectedItem.uri);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent("com.galrino.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.galrino.acc.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.galrino.acc.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                     }
                  }
               }
               break;
            }

            case CANCEL_DOWNLOAD_CONTEXT_MENU:
            {
               // Cancelling needs the bound cache service.
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);

                  if (selectedItem != null)
                  {
                     audioCacheService.cancelDownload(selectedItem.uri);
                  }
               }
               break;
            }

            case PLAY_TRACK_CONTEXT_MENU:
            case PLAY_CONTEXT_MENU:
            {
               playTrackAt(position);

               getEventName();

               getActivityTitleForAnalytics();
               break;
            }

            case PAUSE_ITEM:
            {
               // Pause and stop act only on the row that is current while this playlist plays, and
               // first reset the service's focus resume handling.
               if( audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex( position ))
               {
                  audioService.focusResumeState = 0;

                  audioService.setResumeOnFocusGain(false);

                  Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                  startService( intent );
               }
               break;
            }

            case STOP_ITEM:
            {
               if( audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex( position ))
               {
                  audioService.focusResumeState = 0;

                  audioService.setResumeOnFocusGain(false);

                  Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                  startService( intent );
               }
               break;
            }

            case RESET_POSITION_ITEM:
            {
               if( audioService != null && playlist != null )
               {
                  // The current track also seeks to 0. For any track the cache's stored progress
                  // is reset, and the rows redraw when something changed.
                  boolean currentItem = isPlayingThisPlaylist() && playlist.isCurrentIndex( position );

                  if( currentItem )
                  {
                     audioService.focusResumeState = 0;

                     audioService.setResumeOnFocusGain(false);
                     audioService.seekTo(0);

                     if( audioCacheService != null )
                     {
                        String trackFilename = playlist.getUri( position );

                        audioCacheService.setProgress( trackFilename, 0 );
                     }
                  }
                  else
                  {
                     if( audioCacheService != null )
                     {
                        String trackFilename = playlist.getUri( position );

                        audioCacheService.setProgress( trackFilename, 0 );
                     }
                  }

                  if( currentItem || audioCacheService != null )
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if( adapter != null )
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }

            case DELETE_ITEM:
            {
               // Delete downloaded track from cache
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);

                  if (selectedItem != null)
                  {
                     // Deletes the cached file, directly or through a DELETE intent.
                     if(audioCacheService != null )
                     {
                        audioCacheService.deleteCache(selectedItem.uri);
                     }
                     else
                     {
                        Intent startIntent = new Intent("com.galrino.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.galrino.acc.extra.FROM_URI", selectedItem.uri);
                        startService(startIntent);
                     }
                  }
               }
               break;
            }

            default:
            {
               // Unknown groups go to the super class, while every handled group returns true.
               return super.onContextItemSelected(item);
            }
         }

         return true;
      }
      else
      {
         return super.onContextItemSelected(item);
      }
   }

   //
   // Shared prefs
   //

   private Playlist.RepeatMode getRepeatMode()
   {
      // The stored name defaults to OFF, and valueOf throws if the stored text names no constant.
      // The fallbacks run only when no preferences are available.
      SharedPreferences prefs = getSettingsPrefs();
      Playlist.RepeatMode savedMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

      if (savedMode == null)
      {
         if( playlist != null )
         {
            return playlist.repeatMode;
         }

         if( audioService != null )
         {
            return audioService.getRepeatMode();
         }

         savedMode = Playlist.RepeatMode.OFF;
      }

      return savedMode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences prefs = getSettingsPrefs();
      // The same lookup for the shuffle mode, defaulting to SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

      if (shuffleMode == null)
      {
         if( playlist != null )
         {
            return playlist.shuffleMode;
         }

         if( audioService != null )
         {
            return audioService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   //
   // Helpers
   //

   private boolean isPlayingThisPlaylist()
   {
      // False whenever the service or the playlist is missing.
      return (audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ));
   }

   private void updatePlayPauseButtons( boolean playing )
   {
      // Pause shows only while this playlist is playing; when both buttons exist, exactly one of
      // them is visible.
      boolean showPause = playing && isPlayingThisPlaylist();

      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   private boolean isCachedFileAvailable( String fileName )
   {
      // True only for a bound cache service, a non-empty name and an existing file at the path the
      // service reports.
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   private void showToast(String text )
   {
      // One Toast is reused, so quick taps replace its text instead of stacking messages.
      if( text != null && text.length() > 0 )
      {
         if( toast == null )
         {
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         }

         if( toast != null )
         {
            toast.setText( text );
            toast.show();
         }
      }
   }

   private void showConfirmDialog( String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener )
   {
      // Both buttons use okListener, which tells them apart by its which argument; cancelListener
      // handles back presses and taps outside the dialog.
      new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, okListener )
            .setNegativeButton( android.R.string.cancel, okListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
   }

   //
   // Permissions
   //

   private boolean hasTelephony()
   {
      // PHONE_TYPE_NONE means no telephony, while a missing TelephonyManager is treated as
      // telephony present.
      boolean hasTelephony = false;

      TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

      if( manager != null )
      {
         int phoneType = manager.getPhoneType();

         hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
      }
      else
      {
         // Assume we have telephony if we can't get the TelephonyManager
         hasTelephony = true;
      }

      return hasTelephony;
   }

   private boolean canWriteSettings()
   {
      boolean canWrite = true;

      // Before Android M, writing system settings needs no runtime grant, so this returns true.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      {
         canWrite = Settings.System.canWrite( this );
      }

      return canWrite;
   }

   private void requestWriteSettingsPermission( int requestCode, int trackIndex )
   {
      // Stored so onActivityResult can resume the request after the system settings screen.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick( DialogInterface dialog, int which )
               {
                  switch( which )
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // Opens the write-settings screen for this package; the literal package
                        // name must match the application id.
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.galrino.acc" ) );
                        startActivityForResult( intent, SET_WRITE_SETTINGS_PERMISSION_REQUEST );
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     {
                        // Declining or cancelling clears the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     }

                     default:
                     {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel( DialogInterface dialogInterface )
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            }
      );
   }


   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      // The result code is not read. Access is checked again and, if granted, the stored request
      // continues into the storage permission step.
      if( requestCode == SET_WRITE_SETTINGS_PERMISSION_REQUEST )
      {
         if( canWriteSettings() )
         {
            if( pendingRequestCode != -1 && pendingTrackIndex != -1 )
            {
               setAsSoundWithPermission( pendingRequestCode, pendingTrackIndex );
            }
         }
         else
         {
            // Still no access, so the request is dropped.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult( requestCode, resultCode, data );
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // Codes 1 to 3 map to the ringtone, notification and alarm types, and a denial does nothing.
      switch (requestCode)
      {
         case SET_RINGTONE_PERMISSION_REQUEST:
         {
            // Request codes 1 to 3 pick the sound type for the track at pendingTrackIndex.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               // User granted us permission to save the file
               setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
            }
            break;
         }
         case SET_NOTIFICATION_PERMISSION_REQUEST:
         {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               // User granted us permission to save the file
               setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
         }
         case SET_ALARM_PERMISSION_REQUEST:
         {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
               // User granted us permission to save the file
               setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // Cleared after every result, including those passed to the super class.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   //
   // Ringtone helpers
   //

   private String getEventName()
   {
      // Returns "audio_event".
      return AUDIO_EVENT;
   }

   private String getSoundTypeName( int type )
   {
      String name;

      // Any type other than the three RingtoneManager types throws IllegalArgumentException.
      switch( type )
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString( R.string.ringtone );
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString( R.string.notification_sound );
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString( R.string.alarm_sound );
            break;
         default:
            throw new IllegalArgumentException( "Invalid type: " + type );
      }

      return name;
   }

   private void setAsSoundWithPermission( int requestCode, int trackIndex )
   {
      // Stored first, because the permission result and the rationale dialog read them back.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // Without storage permission, the user sees a rationale dialog or the system prompt, with
      // requestCode as the permission request code; with it, the sound is set now.
      if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
      {
         // We do not have permission to write the file

         if( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
         {
            // Show an explanation to the user before requesting the permission

            showConfirmDialog( getString( R.string.file_save_permission_request ),
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialogInterface, int i)
                     {
                        switch( i )
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                           {
                              // Request permission to save the file

                              ActivityCompat.requestPermissions(Audio461594.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode );
                              break;
                           }

                           case DialogInterface.BUTTON_NEGATIVE:
                           {
                              // Cancel file saving

                              pendingRequestCode = -1;
                              // Cancelling the rationale drops the request.
                              pendingTrackIndex = -1;
                              break;
                           }

                           default:
                           {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                           }
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface dialogInterface)
                     {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  }
            );
         }
         else
         {
            // No explanation needed, we can request the permission

            ActivityCompat.requestPermissions(this,
                  new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode );
         }
      }
      else
      {
         // We have permission to write the file

         switch (requestCode)
         {
            // requestCode picks the sound type.
            case SET_RINGTONE_PERMISSION_REQUEST:
            {
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST:
            {
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case SET_ALARM_PERMISSION_REQUEST:
            {
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         // Cleared here because no asynchronous step follows.
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   private void setAsSound( int position, int ringtoneType )
   {
      // Checks, in order, for mounted external storage, a playlist, a valid row, a track that is
      // not a live stream, and telephony for ringtones, and shows a toast with the reason for any
      // failure. Otherwise it starts SetRingtoneService with the item, the playlist folder and the
      // type.
      String storageState = Environment.getExternalStorageState();
      boolean isSD = Environment.MEDIA_MOUNTED.equals( storageState );

      if( isSD )
      {
         if( playlist != null )
         {
            AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if( selectedItem != null )
            {
               if( selectedItem.trackType.isLiveStream() )
               {
                  // This is a live stream, so we can't set the ringtone

                  String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
               else
               {
                  if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                  {
                     // No telephony so it's a WiFi-only device -- don't set rings
                     Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // The playlist's folder goes with the item and the sound type.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM", selectedItem);
                     intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     startService(intent);
                  }
               }
            }
            else
            {
               Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         // No external storage available

         String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) );
         Toast.makeText( this, message, Toast.LENGTH_LONG).show();
      }
   }

   //
   // Shuffle and repeat
   //

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      // Shuffle on keeps the current icon and tints it active; off resets the icon and tints it
      // inactive.
      ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);

      if (shuffleModeButton != null)
      {
         int tint;

         switch (shuffleMode)
         {
            case SEQUENTIAL:
            {
               shuffleModeButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
               tint = inactiveColor;
               break;
            }

            case SHUFFLE:
            {
               tint = activeColor;
               break;
            }

            default:
            {
               shuffleModeButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
               shuffleModeButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
               return;
            }
         }

         shuffleModeButton.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
      }
   }

   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message )
   {
      // Update current track played based on new shuffle state

      if( playlist != null )
      {
         // The activity's list takes the mode and is reshuffled when shuffle is turned on.
         playlist.shuffleMode = shuffleMode;

         if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
         {
            playlist.shuffle();
         }
      }

      Playlist current = audioService != null ? audioService.getPlaylist() : null;

      if( current != null )
      {
         current.shuffleMode = shuffleMode;

         if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
         {
            // The service's list is reshuffled only when its order differs from the activity's.
            // For example, when onServiceConnected made both the same object, the shuffle above
            // already applies and no second one follows.
            if( playlist == null || !current.hasSameTrackOrder( playlist ) )
            {
               current.shuffle();
            }
         }
      }

      updateShuffleIndicator( shuffleMode );

      SharedPreferences prefs = getSettingsPrefs();

      if( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();

         if( editor != null )
         {
            // commit writes synchronously, so the choice is stored before getShuffleMode next
            // reads it.
            editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
            editor.commit();
         }
      }

      if( message != null && message.length() > 0 )
      {
         showToast( message );
      }
   }


   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      // OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon. Off ends up
      // tinted inactive, and both repeat modes end up tinted active.
      ImageView repeatModeButton = findViewById(R.id.indicator_repeat);

      if (repeatModeButton != null)
      {
         int tint;

         switch (repeatMode)
         {
            case OFF:
            {
               repeatModeButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
               tint = inactiveColor;
               break;
            }

            case ONE_TRACK:
            {
               repeatModeButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
               tint = activeColor;
               break;
            }

            case ALL_TRACKS:
            {
               repeatModeButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
               repeatModeButton.setColorFilter( ThemeHelper.getAttrColor( this, R.attr.colorPrimary) );
               tint = activeColor;
               break;
            }

            default:
            {
               repeatModeButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
               repeatModeButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
               return;
            }
         }

         repeatModeButton.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message )
   {
      // Set the player repeat mode to the new selection

      if( audioService != null )
      {
         // The service, the playlist and the stored preference all receive the new mode.
         audioService.setRepeatMode(repeatMode);
      }

      if( playlist != null )
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator( repeatMode );

      // Persist the selection between runs

      SharedPreferences prefs = getSettingsPrefs();
      SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;

      if (editor != null)
      {
         editor.putString( "REPEAT_MODE", repeatMode.name() );
         editor.commit();
      }

      if( message != null && message.length() > 0 )
      {
         showToast( message );
      }
   }

   private void setTrackTitle(String text)
   {
      // statusText is stored even when the view is missing, so the text is saved and applied
      // later.
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = findViewById(R.id.track_title);
      }

      if( trackTitleView != null )
      {
         trackTitleView.setText(text);
      }
   }

   private void setCurrentTimeText(String text)
   {
      if( timeCurrentView == null )
      {
         timeCurrentView = findViewById(R.id.time_current);
      }

      if (timeCurrentView != null)
      {
         timeCurrentView.setText(text);
      }
   }

   private void setTotalTimeText(String text)
   {
      if (timeTotalView == null)
      {
         timeTotalView = findViewById(R.id.time_total);
      }

      if (timeTotalView != null)
      {
         timeTotalView.setText(text);
      }
   }

   private void loadPlaylistIfStale(long expandIntervalMillis)
   {
      // Sends a LOAD request for the saved JSON with the given maximum age in milliseconds. The
      // manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
      // expandPlaylist.
      Intent intent = new Intent("com.galrino.acc.Audio461594.PlaylistManager.action.LOAD", null, this, Audio461594_PlaylistManager.class);

      intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461594_playlist.json");
      intent.putExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", expandIntervalMillis);

      startService(intent);
   }

   private void showTrackTime()
   {
      // Does nothing until the label has been looked up.
      if (seekTextBlinker != null && timeCurrentView != null)
      {
         seekTextBlinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   private SharedPreferences getSettingsPrefs()
   {
      // Keeps the shuffle and repeat choices under a fixed preferences file name; the scroll row
      // uses the activity's own preferences instead.
      return getSharedPreferences("com.galrino.acc.AudioActivity", Context.MODE_PRIVATE);
   }

   private void hideRefreshProgress()
   {
      // Removes the spinner and forgets any deferred request.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView( refreshMenuItem, null );
      }

      refreshProgressShowing = false;
   }

   private void startRefreshProgress()
   {
      // When the menu item exists, the spinner shows now; otherwise the flag makes
      // onCreateOptionsMenu start it.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );

         refreshProgressShowing = false;
      }
      else
      {
         // Start the progress once the menu item is available
         refreshProgressShowing = true;
      }
   }


   private void savePlaylist()
   {
      // The current playlist is stored in the manager before the service starts, so the SAVE
      // request writes this object to the file.
      Intent intent = new Intent( "com.galrino.acc.Audio461594.PlaylistManager.action.SAVE", null, this, Audio461594_PlaylistManager.class );

      intent.putExtra( "com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461594_playlist.json" );

      Audio461594_PlaylistManager.setLoadedPlaylist(playlist);

      startService( intent );
   }

   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // -1 means no row is fully visible, so row 0 is stored.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (listIndex == -1)
         {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);

               if( playlist != null )
               {
                  // The playlist's player state and current index are stored next to the scroll
                  // row.
                  editor.putString( "playerState", playlist.playerState.name() );
                  editor.putInt( "currentTrack", playlist.getCurrentIndex() );
               }

               editor.commit();
            }
         }
      }
   }


   @Override
   protected boolean getHandleCustomWindowColor()
   {
      // Tells the base class this activity does not handle a custom window color.
      return false;
   }


   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent activity class names come from a resource array.
      return getResources().getStringArray( R.array.activity_000_classes );
   }


   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }


   @Override
   protected boolean isParentReachable()
   {
      // The shared checker decides using the "material" key.
      return parentChecker.isParentReachable(this, "material");
   }


   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }


   @Override
   protected void setContentView()
   {
      // Supplies the layout for the base class's setup.
      setContentView( R.layout.audio_main );
   }


   @Override
   protected String getActivityTitleForAnalytics()
   {
      // The activity title reported for analytics.
      return getString(R.string.Audio461594_activity_title);
   }


   @Override
   protected String getActivityTypeForAnalytics()
   {
      return AUDIO_TYPE;
   }


   private void applyThemeColors( int textColor )
   {
      // -1 takes the primary text color of the toolbar theme; any other value is used as given.
      // The inactive color is derived from that theme and the active color. The play, pause and
      // skip buttons and the texts take the active color, and the shuffle and repeat indicators
      // start inactive.
      if (textColor == -1)
      {
         int themeId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);

         if (themeId != 0)
         {
            activeColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.obtainTheme(this, themeId));
         }
      }
      else
      {
         activeColor = textColor;
      }

      inactiveColor = activeColor;

      int themeId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);

      if (themeId != 0)
      {
         inactiveColor = ThemeHelper.getInactiveColor( ThemeHelper.obtainTheme(this, themeId), activeColor );
      }

      ImageView iconView = findViewById( R.id.play );

      if (iconView != null)
      {
         iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      iconView = findViewById( R.id.pause );

      if (iconView != null)
      {
         iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = findViewById( R.id.track_title );
      if( textView != null )
      {
         textView.setTextColor( activeColor );
      }

      textView = findViewById( R.id.time_current );
      if( textView != null )
      {
         textView.setTextColor( activeColor );
      }

      iconView = findViewById( R.id.prev );

      if (iconView != null)
      {
         iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      iconView = findViewById( R.id.next );

      if (iconView != null)
      {
         iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      iconView = findViewById( R.id.indicator_shuffle );

      if (iconView != null)
      {
         iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      iconView = findViewById( R.id.indicator_repeat );

      if (iconView != null)
      {
         iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = findViewById( R.id.time_total );
      if( textView != null )
      {
         textView.setTextColor( activeColor );
      }
   }


   /**
    * Walks every track of the activity's playlist, brings the cache records in line with the files
    * on disk and with what the player is doing, and reports whether anything changed so that
    * onPostExecute redraws the rows. activity is read without a null check, so it must be assigned
    * before execute.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio461594 activity;


      @Override
      protected void onCancelled()
      {
      }


      @Override
      protected Object doInBackground( Object[] params )
      {
         boolean foundChanges = false;

         Playlist playlist = activity.playlist;

         if( playlist != null && activity.audioCacheService != null )
         {
            // When caching is not allowed, no cached file counts as available, so every downloaded
            // flag is cleared.
            boolean keepCached = CachePreferences.isAllowed();
            boolean continueDownloading = CachePreferences.isAutoDownloadEnabled();

            if( activity.audioService != null )
            {
               AudioService audioService = activity.audioService;

               boolean isCurrentPlaylist = activity.playlist.isSameAs( audioService.getPlaylist() );
               // Tracks of a playlist the player is not on are compared with AudioItem.empty().
               AudioItem playingTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

               int tracks = activity.playlist.size();

               for( int i = 0; i < tracks; i++ )
               {
                  // Cancellation is checked before each track.
                  if( isCancelled() )
                  {
                     break;
                  }

                  AudioItem track = activity.playlist.getItem(i);

                  if( track != null )
                  {
                     String localUri = track.uri;
                     boolean needsPlaying = track.isSameAs(playingTrack);

                     if( activity.audioCacheService.isTracked( localUri ) )
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem( localUri );

                        // A downloaded flag whose file is gone is cleared. A DOWNLOADED status
                        // without the flag gets the flag back if the file exists, or falls to NONE
                        // if it does not.
                        if( cacheItem.downloaded )
                        {
                           boolean cachedFileExists = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);

                           if( !cachedFileExists )
                           {
                              activity.audioCacheService.setDownloadFlag( localUri, false );

                              foundChanges = true;
                           }
                        }
                        else
                        {
                           if( cacheItem.status == CacheItem.Status.DOWNLOADED)
                           {
                              boolean cachedFileExists = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);

                              if (cachedFileExists)
                              {
                                 activity.audioCacheService.setDownloadFlag( localUri, true );
                              }
                              else
                              {
                                 // The downloaded file is gone, so mark it as no longer cached

                                 activity.audioCacheService.setStatus( localUri, CacheItem.Status.NONE );
                              }

                              foundChanges = true;
                           }
                        }

                        CacheItem.Status status = cacheItem.status;

                        // Queued items resume only when auto-download is on and the track is
                        // cacheable and not live.
                        if( continueDownloading && status == CacheItem.Status.QUEUED )
                        {
                           // Resume downloading queued items

                           if( track.isCacheable() && !track.trackType.isLiveStream() )
                           {
                              activity.audioCacheService.download( track.uri );
                           }
                        }
                        else if( status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING )
                        {
                           // A track marked as playing or streaming that the player is not on is
                           // set to STOPPED.
                           if( !isCurrentPlaylist || !needsPlaying )
                           {
                              // Mark this item as stopped.

                              activity.audioCacheService.setStatus( localUri, CacheItem.Status.STOPPED );

                              foundChanges = true;
                           }
                        }
                     }

                     if( isCurrentPlaylist && needsPlaying )
                     {
                        // The player's current track is marked STREAMING, PLAYING or PAUSED; a
                        // stopped player leaves its status as it is.
                        CacheItem.Status status = null;

                        // Highlight the current track as playing or paused

                        if( audioService.isPlaying() )
                        {
                           if( audioService.isStreaming() )
                           {
                              status = CacheItem.Status.STREAMING;
                           }
                           else
                           {
                              status = CacheItem.Status.PLAYING;
                           }
                        }
                        else if( audioService.isPaused() )
                        {
                           status = CacheItem.Status.PAUSED;
                        }

                        if( status != null )
                        {
                           activity.audioCacheService.setStatus( localUri, status );

                           foundChanges = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the player only the download state is checked

               int tracks = activity.playlist.size();

               // Without the player, only the download checks run.
               for( int i = 0; i < tracks; i++ )
               {
                  if( isCancelled() )
                  {
                     break;
                  }

                  AudioItem track = activity.playlist.getItem(i);

                  if( track != null )
                  {
                     String localUri = track.uri;

                     if( activity.audioCacheService.isTracked( localUri ) )
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem( localUri );

                        if( cacheItem.downloaded )
                        {
                           boolean cachedFileExists = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);

                           if( !cachedFileExists )
                           {
                              activity.audioCacheService.setDownloadFlag( localUri, false );

                              foundChanges = true;
                           }
                        }
                        else
                        {
                           if( cacheItem.status == CacheItem.Status.DOWNLOADED)
                           {
                              boolean cachedFileExists = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);

                              if (cachedFileExists)
                              {
                                 activity.audioCacheService.setDownloadFlag( localUri, true );
                              }
                              else
                              {
                                 // The downloaded file is gone, so mark it as no longer cached

                                 activity.audioCacheService.setStatus( localUri, CacheItem.Status.NONE );
                              }

                              foundChanges = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else if( activity.playlist != null )
         {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         // The result is boxed to suit the untyped AsyncTask.
         return new Boolean( foundChanges );
      }


      @Override
      protected void onPostExecute( Object result )
      {
         Boolean foundChanges = (Boolean)result;

         // Rows redraw only when the task finished without cancellation, changed something, and
         // the recycler still exists.
         if( !isCancelled() && foundChanges && activity.recyclerView != null )
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }


}
