/*
 * Shows one playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle and repeat controls plus a seek
 * bar. The playlist is either built at once from resource arrays or loaded and expanded in the
 * background by Audio461621_PlaylistManager, whose results arrive as local broadcasts that replace
 * the playlist field and are passed on to the service. When the service connects, the activity
 * either hands it this playlist or adopts the service's own copy when the ids match. From then on,
 * service broadcasts update the controls only while that shared playlist is the one playing.
 * Context menu entries carry the track index as the item id and the action as the group id,
 * leading to ringtone setting behind permission steps, sharing, a track-info dialog and cache
 * downloads. Shuffle and repeat modes are kept in a private preferences file and copied into the
 * playlist and the service.
 */
package com.galrino.acc;

import android.Manifest;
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity into the PlaylistAdapter
 * constructor for all three roles.
 */
public class Audio461621 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Last text given to setTrackTitle. It is saved across recreation, and updatePlaybackUi and
     * the receivers compare it with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;
    
    /**
     * Item whose details are being looked up for the track-info dialog. It is saved as a
     * parcelable while set, and its presence after a restore marks the track info as restored,
     * which makes onCreate request a playlist load with a max age of 0.
     */
    AudioItem pendingTrackItem;
    
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    
    /**
     * A single Toast reused by showToast, so quick mode changes replace the message on screen
     * instead of queueing a new toast for each change.
     */
    private Toast toast = null;

    /**
     * Created in onCreate and assumed present afterwards; several methods call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu checks it and starts the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for playlists that
     * are expanded from external content.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the playlist manager instead of straight from resources;
     * it controls the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoplay index is pending, track 0 is played once both the
     * playlist and the service are available; both consumers reset it to false.
     */
    private boolean restoreAutoPlay;
    /**
     * Tint for enabled controls and the on state of the mode indicators; applyThemeColors replaces
     * this starting value.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for the off state of the shuffle and repeat indicators; applyThemeColors derives it
     * from the toolbar theme and the active color.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Index taken from the AutoPlayTrack intent extra, with -1 meaning none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
     * it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1; the share paths
     * use it for their fallback text.
     */
    int appNameId = -1;
    
    /**
     * Set only by the connection callback. Together with serviceBindRequested it keeps onStart
     * from binding twice and tells onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so a bind in flight is
     * not repeated and is still released in onStop.
     */
    private boolean serviceBindRequested = false;
    /**
     * Receives the AudioService binder. On connection it refreshes the controls, reconciles the
     * activity's playlist with the one the service holds, and starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference is dereferenced; the result
            // can be null, which every following use of audioService checks for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist handover below. When the service held
            // no playlist, isCurrentPlaylistPlaying is still false at this point, so the idle
            // state is shown until playback begins.
            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking elapsed time, so the
            // paused state is visible right after the activity reconnects.
            if (audioService != null && isCurrentPlaylistPlaying() && 
                audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            // Hand the playlist over to the service, or adopt the one it already holds
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty playlist keeps it. If that playlist has
                // a different id, neither branch below changes anything, and the other playlist's
                // playback is left alone.
                Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    // With equal ids the activity adopts the service's instance, so both work on
                    // one object that carries the service's current index and player state, and
                    // the adapter is pointed at it too.
                    if (playlist.isSameAs(savedPlaylist)) {
                        playlist = savedPlaylist;
                        // Every handover in this activity clears focusResumeState and
                        // resume-on-focus-gain on the service together with the playlist change.
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(savedPlaylist);
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.focusResumeState = 0;
                    audioService.setResumeOnFocusGain(false);
                }
                // Autoplay runs only after the handover above, because playTrack needs both the
                // playlist and the service; an explicit index wins over restoreAutoPlay, and both
                // are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restoreAutoPlay = false;
                } else if (restoreAutoPlay) {
                    playTrack(0);
                    restoreAutoPlay = false;
                }
            }

            // The indicators are read back from preferences, so they match whatever mode was last
            // saved, not the service's state.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. audioService keeps its reference and
            // serviceBindRequested stays set, so onStop still unbinds the connection.
            serviceBound = false;
        }
    };
    private AudioService audioService;

    private boolean cacheBound;
    /**
     * Receives the AudioCacheService binder and prepares it by first selecting the shared cache
     * file and then preloading this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio461621_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache service reference itself is kept; only the bound flag and the binding
            // holder are cleared.
            cacheBindingHolder = null;
        }
    };
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheBindingHolder;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;

    /**
     * The views below are looked up lazily and cached. onStop clears seekBar and trackTitleView,
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each run flips the elapsed-time view between visible and invisible, so the time flashes
     * while playback is paused; stopTitleBlink ends it and leaves the view visible.
     */
    private BlinkTask titleBlinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Holds the visibility used on the next blink tick; it is flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so work posted to it from
     * background lookup callbacks runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Moves the seek bar and elapsed time to the service's position, then posts itself again after
     * 1000 ms for as long as the service reports playing. It stops once playback stops, the
     * service is gone or the seek bar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the label then shows 0:00 instead
                // of a formatted value.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Contents of the track-info dialog. They are kept in fields and saved in instance state so
     * that onPrepareDialog can fill a dialog recreated after rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a lookup still in progress is saved. After recreation onPrepareDialog finds it
        // again and restarts the lookup for the reopened progress dialog.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read from the live dialog view, so it is stored only while
        // the dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a refresh animation that was requested before the menu existed, so the recreated
        // activity can start it once its menu is built.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);
        // Must be set here because onStart registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461621_activity_title);

        // Inflates the music controls into the layout. setInflatedId(View.NO_ID) keeps the id
        // declared in the inflated layout, which onToolbarSwatchReady later uses to find the
        // controls bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Initialize playback control buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is dereferenced right away and in many
        // later methods without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppUtils.getAppNameId(this);

        // Becomes true when a track-info lookup was in progress at save time, which affects the
        // max age of the playlist load below.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back on the title view at once, before any service
            // connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine track to autoplay, if any
        intent = getIntent();
        if (intent != null) {
            // An absent extra leaves autoPlayTrack at -1, meaning nothing plays automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        restoreAutoPlay = false;

        // Don't start another load while the playlist manager is already loading the playlist
        if (!Audio461621_PlaylistManager.isLoading(this)) {
            // Determine whether the playlist is loaded from resources or expanded from external content
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461621_track_types, R.array.Audio461621_track_files);
            // If playlist is expandable, attempt to load playlist in the background
            if (playlistExpandable) {
                needRefreshAction = true;
                // Refresh at most once per day unless track info is being restored
                long maxOldTime = (restoredTrackInfo || showingTrackInfo) ? 0 : 1000 * 60 * 60 * 24; // one day
                startPlaylistLoad(maxOldTime);
            } else {
                // otherwise create the playlist instance directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must stay identical to the one in expandPlaylist. isSameAs comparisons
                // against the service's playlist decide whether this screen controls playback.
                expander.id = "Audio461621/playlist_888671_739462_461621";
                // fromResources returns the expander to use, so the result is assigned back before
                // the policy and modes are set on it.
                expander = expander.fromResources(this,
                        R.array.Audio461621_track_files, R.array.Audio461621_track_titles, 
                        R.array.Audio461621_track_descriptions, R.array.Audio461621_track_types);

                expander.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // The playlist takes its shuffle and repeat modes from preferences at build time.
                playlist = expander.build();

                // The service is usually not bound yet at this point, so a pending autoplay waits
                // until onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // The playlist is loading in the background; on first launch determine whether it is expandable
            if (savedInstanceState == null) {
                // Sets both flags at once; a recreated activity already took them from the saved
                // state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461621_track_types, R.array.Audio461621_track_files);
            }
            // The menu does not exist yet during onCreate, so this normally only sets
            // progressPending for onCreateOptionsMenu.
            if (Audio461621_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // A recreated screen shows the list that the manager already holds until its broadcast.
            playlist = Audio461621_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColors to take the colors from the toolbar theme instead of from a
        // swatch.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;
    
    // Apply the toolbar-derived colors to the music controls
    private void applyThemeColors(int primaryColor) {
        int id;

        if (primaryColor == -1) {
            // Get the color from the toolbar theme if not provided
            id = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the toolbar theme attribute resolves to 0, activeIconColor keeps its previous
            // value.
            if (id != 0) {
                primaryColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.obtainTheme(this, id));
                activeIconColor = primaryColor;
            }
        } else {
            activeIconColor = primaryColor;
        }

        // The inactive tint starts equal to the active one and is replaced only when the toolbar
        // theme can be resolved.
        inactiveIconColor = activeIconColor;

        // Inactive color is derived from the toolbar theme and the active color
        id = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveIconColor = ThemeHelper.getInactiveColor(ThemeHelper.obtainTheme(this, id), activeIconColor);
        }

        // Transport buttons and time texts use the active tint; the shuffle and repeat indicators
        // start with the inactive tint until their update methods recolor them by mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeIconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeIconColor);
        }
        ImageView prevNextButton = (ImageView) findViewById(R.id.prev);
        if (prevNextButton != null) {
            prevNextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        prevNextButton = (ImageView) findViewById(R.id.next);
        if (prevNextButton != null) {
            prevNextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorIcon != null) {
            indicatorIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorIcon != null) {
            indicatorIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The text color becomes the active icon color.
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event": "Audio" lowercased with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that may act as this screen's parent, read from a
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio461621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 0 is the intent used for the bind;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.galrino.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        
        // Receives playback state, position, now-playing text, track and error broadcasts from the
        // audio service.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.galrino.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Receives the outcome of SetRingtoneService, which setAsRingtone starts.
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.galrino.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrino.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives the load, expand, save and error results of the playlist manager; the load and
        // expand results carry the new playlist through
        // Audio461621_PlaylistManager.getCurrentPlaylist.
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.acc.Audio461621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is kept across onStop, so after a restart this shows the last known service
        // before the new connection arrives and refreshes again.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, player state and current index in this activity's own
        // preferences every time the activity goes into the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the superclass retains a non-configuration instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Audio461621_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Kill cache-update task if still running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A connected service is unbound, and so is a bind still waiting for its connection or one
        // whose service disconnected.
        if (serviceBound || serviceBindRequested) {
            // Both flags are reset so the next onStart issues a fresh bind.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again on next use, so onStop does not keep references that the
        // next start might not reuse.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a stale animation request does not carry over into the
        // next options menu.
        stopRefreshAnimation();
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with the service's playback state. It returns a Boolean that is true when any record
     * changed. The activity field must be set before execute, because doInBackground dereferences
     * it without a check.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio461621 activity;

        @Override
        final protected Object doInBackground(Object[] args) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // task reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(changed);
            }

            // When autoExpire is false the file checks below are skipped and cacheFileExists stays
            // false. A record flagged as downloaded then always has its flag cleared, and one with
            // DOWNLOADED status is set to NONE.
            boolean autoExpire = CachePreferences.isAllowed();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            // With a service, the loop also starts queued downloads and updates playback statuses;
            // without one, only the file reconciliation in the else branch runs.
            if (activity.audioService != null) {
                boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() is compared instead of the
                // service's current item, so this playlist's items are treated as not playing.
                AudioItem playingItem = (playlistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    // Checked on every item, so cancel(true) from onStop ends the pass between
                    // items instead of after the whole list.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    boolean playingThisItem = item.isSameAs(playingItem);

                    // Only uris the cache service already tracks are touched; untracked items only
                    // get the playing-status update further down.
                    if (activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        // A record flagged as downloaded whose file can no longer be found loses
                        // the flag.
                        if (cacheItem.downloaded) {
                            boolean cacheFileExists = false;
                            if (autoExpire) {
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filepath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(filepath);
                                    if (cacheFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                            }
                            if (!cacheFileExists) {
                                activity.audioCacheService.setDownloadFlag(uri, false);
                                changed = true;
                            }
                        } else {
                            // A record not flagged but in DOWNLOADED status is repaired either
                            // way: flagged when its file exists, otherwise set back to NONE. Both
                            // cases count as a change.
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean cacheFileExists = false;
                                if (autoExpire) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filepath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(filepath);
                                        if (cacheFile.exists()) {
                                            cacheFileExists = true;
                                        }
                                    }
                                }

                                if (cacheFileExists) {
                                    activity.audioCacheService.setDownloadFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                        // Start queued downloads
                        CacheItem.Status itemStatus = cacheItem.status;
                        // With auto-download on, queued items are downloaded unless they are live
                        // streams or not cacheable. Otherwise a record still marked PLAYING or
                        // STREAMING for an item that is not the one playing is set to STOPPED.
                        if (autoDownload && itemStatus == CacheItem.Status.QUEUED) {
                            if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if ((itemStatus == CacheItem.Status.PLAYING || 
                            itemStatus == CacheItem.Status.STREAMING) &&
                            (!playlistPlaying || !playingThisItem)) {
                            // Mark item stopped unless it is currently playing
                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                            changed = true;
                        }
                    }
                    // Update status of currently playing item
                    if (playlistPlaying && playingThisItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only file existence is reconciled; download queues and
                // playback statuses are left unchanged.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        if (cacheItem.downloaded) {
                            boolean cacheFileExists = false;
                            if (autoExpire) {
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filepath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(filepath);
                                    if (cacheFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                            }
                            if (!cacheFileExists) {
                                activity.audioCacheService.setDownloadFlag(uri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean cacheFileExists = false;
                                if (autoExpire) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filepath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(filepath);
                                        if (cacheFile.exists()) {
                                            cacheFileExists = true;
                                        }
                                    }
                                }
                                if (cacheFileExists) {
                                    activity.audioCacheService.setDownloadFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        // Refresh the list if any cache status changed
        @Override
        final protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (isCancelled()) {
                return;
            }

            // The whole list is rebound only when some record changed, so the item views show the
            // new cache states.
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    
    private boolean retainingInstance;

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        // A blink left running by a pause would hold the destroyed activity.
        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Does nothing until both the blinker and the time view exist. Otherwise it stops the blink
     * and forces the time visible, since a blink tick may have left it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is shown once both are found. Pause appears only when the
     * caller reports playing and the service's playlist is this one. For example, with the service
     * playing another playlist, playingNow is false and play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlayPressed) {
        boolean playingNow = isPlayPressed && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playingNow) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playingNow) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The default label sits ahead of SEQUENTIAL, so any unlisted mode falls through to the off
     * look. SHUFFLE keeps the current drawable and only changes the tint to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeIconColor;
                    break;
                }
            }
            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode name, and shows the optional toast. Switching on shuffle reorders
     * the tracks at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist savedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (savedPlaylist != null) {
            savedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when it is not already in the same track
                // order as the activity's playlist, so a playlist the two share is not shuffled a
                // second time.
                if (playlist == null || !savedPlaylist.hasSameTrackOrder(playlist)) {
                    savedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                // Stored as the enum name under PLAYLIST_MODE; getShuffleMode parses it back with
                // valueOf. commit writes synchronously before returning.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Menu selections pass null and change the mode silently; the indicator button passes a
        // message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF, and any unlisted mode, show the plain repeat icon in the inactive tint. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                }
                default: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                }
            }
            // This filter is applied last in every case, so it decides the tint the indicator
            // finally shows.
            indicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Update the indicator, as well as updating the corresponding
    // properties in the service, the activity, and the preferences
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service receives the new mode even when it is playing another playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                // Saved under REPEAT_MODE as the enum name and read back by getRepeatMode.
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Empty or null messages are ignored. The shared Toast is created on first use with empty
     * text, and setText then replaces its message on every call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file shared by the shuffle and repeat settings; the list position and
     * player state go to getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galrino.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout when the item exists;
     * otherwise progressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // The refresh menu item may not exist yet; remember to start once the menu is created
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal view and always clears any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog with back goes to cancelListener, so callers clear their pending request in both
     * places.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        // show it
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it
     * afterwards. The manager's current playlist is first seeded with an empty build that carries
     * the id, policy and modes. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.acc.Audio461621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461621_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the id used in onCreate, since isSameAs comparisons between this list and the
        // service's playlist rely on it.
        expander.id = "Audio461621/playlist_888671_739462_461621";
        expander.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio461621_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461621_track_files);
        intent.putExtra("com.example.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461621_track_titles);
        intent.putExtra("com.example.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461621_track_descriptions);
        intent.putExtra("com.example.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461621_track_types);
        // Same file name as startPlaylistLoad and savePlaylist use, so a later load reads what
        // this expansion saves.
        String savedName = "Audio461621_playlist.json";
        intent.putExtra("com.example.acc.PlaylistManager.extra.FILENAME", savedName);
        intent.putExtra("com.example.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Starts a background load of the saved playlist file with the given max age in milliseconds.
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion.
     */
    private void startPlaylistLoad(long oldMillisecs) {
        Intent intent = new Intent("com.example.acc.Audio461621.PlaylistManager.action.LOAD", null, this, Audio461621_PlaylistManager.class);
        String savedName = "Audio461621_playlist.json";
        intent.putExtra("com.example.acc.PlaylistManager.extra.FILENAME", savedName);
        intent.putExtra("com.example.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", oldMillisecs);
        startService(intent);
    }

    /**
     * The manager saves the playlist it holds, so the activity's playlist is stored there before
     * the SAVE action starts; a null playlist is handed over as null.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.acc.Audio461621.PlaylistManager.action.SAVE", null, this, Audio461621_PlaylistManager.class);
        intent.putExtra("com.example.acc.PlaylistManager.extra.FILENAME", "Audio461621_playlist.json");
        Audio461621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the playlist to the list and restores the saved scroll position. Once both a playlist
     * and the service exist, it also starts a pending autoplay and clears restoreAutoPlay.
     */
    private void refreshPlaylistView() {
        SharedPreferences pref;

        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls only swap its playlist, so list state
        // survives playlist replacement.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461621));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Position saved by savePlaybackState, defaulting to the top of the list.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean serviceWasPlayingButGone = audioService.isPaused() && !playlistIsPlaying;
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist is left alone, yet
                // autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || serviceWasPlayingButGone) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (restoreAutoPlay) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean serviceWasPlayingButGone = audioService.isPaused() && !playlistIsPlaying;
                if (audioService.isStopped() || serviceWasPlayingButGone) {
                    playTrack(0);
                }
            }
            restoreAutoPlay = false;
        }
    }

    /**
     * Reads the saved mode name, defaulting to SEQUENTIAL, and parses it with valueOf, which
     * throws for a name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String modeName = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String modeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible list row, plus the playlist's player state and current index
     * when a playlist exists. Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        SharedPreferences pref;

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example an empty list, and it is
            // stored as 0 so the restore scrolls to the top.
            if (position == -1) position = 0;
            pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {

                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        AudioService.PlayerState playerState = playlist.playerState;
                        // name() requires the playlist's playerState to be non-null here.
                        edit.putString("playerState", playerState.name());
                        int savedTrack = playlist.getCurrentIndex();
                        edit.putInt("currentTrack", savedTrack);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist has the
     * same id. Ids come from the id strings set in onCreate and expandPlaylist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on every call, and nothing happens when the layout has none.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Active track pertains to this playlist. Music may be playing or paused.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration;
                    int seekBarValue;
                    String seekBarText;
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not cached yet, no status is recorded, or the status is the no_track
                    // text; a custom status such as an error message otherwise stays.
                    if (trackTitleView == null || statusText == null || 
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekBarValue = audioService.getCurrentPosition();
                    if (seekBarValue != -1) {
                        this.seekBar.setProgress(seekBarValue);
                        seekBarText = TimeFormatter.format(seekBarValue);
                    } else {
                        this.seekBar.setProgress(0);
                        seekBarText = "0:00";
                    }
                    setCurrentTimeText(seekBarText);
                    // A duration of -1, meaning unknown, is shown as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop only while playing; the runnable keeps
                    // reposting itself until playback stops.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call. Dragging always updates
                // the time label, but only seeks the service when this playlist is the one
                // playing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The idle branch below shows the no_track title, zeroed times, a disabled seek
                // bar and the play button, and rebinds the list so row states drop their playing
                // marks.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No audio service, or the service is playing a different playlist.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for an item as title, then album, artist and year in parentheses
     * joined by ", ", then the uri for remote items, all wrapped in the listening_to string. For
     * example, title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A null
     * item, or one without a title or uri, passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                nowPlaying = audioTitle;
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                String audioYear = audioItem.year;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += audioAlbum;
                        if (hasArtist) {
                            nowPlaying += ", ";
                            nowPlaying += audioArtist;
                        }
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += audioYear;
                        }
                    } else if (hasArtist) {
                        nowPlaying += audioArtist;
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += audioYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += audioYear;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // Track has no title, so use URI if present
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        
        return nowPlaying;
    }

    private void setTrackTitle(String trackTitle) {
        // Recorded even when no title view can be found, so the status survives until a view is
        // available.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks up the elapsed-time view once and caches it; the blink task and stopTitleBlink use the
     * same cached field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes the given index current and asks the service to play it, binding first when no
     * connection is up. The item comes from the adapter, so a missing adapter or an index the
     * adapter cannot resolve returns after only the playlist's current index has changed. Without
     * a service reference nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }

        // Share the playlist with the service
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.focusResumeState = 0;
            audioService.setResumeOnFocusGain(false);

            // The play action and class are taken from the service instance, and the track index
            // travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Cleared so setTrackTitle finds the view again on its next call.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind to the service so the UI is updated once it is connected
                serviceBindRequested = true;
                // The bind reuses the play intent; onServiceConnected then refreshes the controls,
                // and updatePlaybackUi handles the already-bound case.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Validates in order that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and, for the ringtone type only, that the device can make
     * calls. Each failure shows a toast and returns. On success SetRingtoneService receives the
     * item, the playlist folder and the type, and reports back through the RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsRingtone(int trackIndex, final int ringtoneType) {
        String typeName;
        String status;

        status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            typeName = getTypeLabel(ringtoneType);
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, typeName), 
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (currentItem == null) {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        
        if (currentItem.trackType.isLiveStream()) {
            typeName = getTypeLabel(ringtoneType);
            Toast.makeText(this, 
                getString(R.string.unable_to_set_live_stream, typeName), 
                Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM", currentItem);
        intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * A missing telephony manager counts as capable; only a phone type of PHONE_TYPE_NONE returns
     * false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a null uri or for the uri last recorded as failing. With lastBadHtml still null,
     * any non-null uri returns true.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; the callers here only pass those three.
     */
    private String getTypeLabel(int ringtoneType) {
        int typeStringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeStringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeStringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeStringId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeName = getString(typeStringId);
        return typeName;
    }

    /**
     * Request code and track index waiting on a permission step; -1 means none. They are set
     * before any dialog or system request and cleared on every decline, cancel and result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the pending request, then asks the user to allow writing system settings. The
     * positive button opens the system settings page for this app's package with request code 50,
     * which onActivityResult picks up; the other outcomes clear the pending values.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The pending request is resumed in onActivityResult
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galrino.acc"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            break;
                        }
                        default:
                            break;
                    }
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }
    
    /**
     * Before API 23 (M) the settings permission is granted at install, so the check is true; from
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Second permission step: with storage permission already granted, the request code dispatches
     * at once (1 ringtone, 2 notification sound, 3 alarm) and the pending values are cleared.
     * Otherwise a rationale dialog or a direct system request follows, with the request code set
     * to the same 1 to 3, so onRequestPermissionsResult can finish it.
     */
    private void requestRingtonePermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending request is resumed in onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(
                                                Audio461621.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequest);
            }
        } else {
            switch (permissionRequest) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        AudioItem item = null;
        String title;

        if (playlist == null || !playlist.isValidIndex(index)) return;
        
        item = playlist.getItem(index);

        if (item != null) {
            title = item.title;
            contextMenu.setHeaderTitle(title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a device that can make calls; the other sound types are
        // offered without that check.
        if (ringtoneEnabled && isPhoneCapable()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Switches for the context menu actions and the share toolbar action; onCreateContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    
    /**
     * Dispatches a context menu choice by group id, passing the track index taken from the item
     * id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int itemIndex;
        Intent intent;
        AudioItem currentItem;

        // Context menu entries encode the track index as the item id and the action as the group
        // id (see onCreateContextMenu). An item id of -1 is not from this activity's menu and goes to
        // the superclass.
        itemIndex = contextMenuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(contextMenuItem);
        }

        int groupId = contextMenuItem.getGroupId();
        switch (groupId) {
            // The sound entries go through up to two permission steps: writing system settings
            // first when it is not granted yet, then storage access.
            case 1: { // Set Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            }
            case 2: { // Set Notification Sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            }
            case 3: { // Set Alarm Sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            }
            case 4: { // Share
                if (shareEnabled) {
                    intent = null;

                    if (playlist != null) {
                        currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            // A null item gives a toast instead of a share; otherwise the text
                            // comes from buildNowPlayingText, with the app name as fallback for an
                            // empty result.
                            String nowPlaying = buildNowPlayingText(currentItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 6: { // Track info
                if (playlist != null) {
                    currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        currentItem.trackType.isLiveStream();
                        // The lookup itself starts in onPrepareDialog, which runs when showDialog
                        // presents the progress dialog and again when a restored dialog is shown.
                        pendingTrackItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only cacheable items that are not live streams can be downloaded; other
                    // items fall through to return true without doing anything.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Used as the request code of the autoplay PendingIntent. PendingIntent
                        // matching ignores extras but compares request codes, so a fresh id keeps
                        // two downloads from sharing, and overwriting, one intent.
                        int downloadActionId = IdGenerator.next();
                        Playlist downloadPlaylist = playlist;
                        
                        String fromUri = audioItem.uri;
                        String title = audioItem.title;

                        // The intent the cache service fires after the download; it tells
                        // AudioService which track to play, with which playlist id and manager
                        // prefix, and optionally the title.
                        Intent trackListIntent = new Intent("com.galrino.acc.audio.action.PLAY", null, this, AudioService.class);
                        trackListIntent.putExtra("com.galrino.acc.extra.TRACK_INDEX", itemIndex);
                        trackListIntent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            String playlistId = downloadPlaylist.id;
                            trackListIntent.putExtra("com.galrino.acc.extra.PLAYLIST_ID", playlistId);
                        }
                        String managerPrefix = Audio461621_PlaylistManager.getActionPrefix();
                        trackListIntent.putExtra("com.galrino.acc.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                        if (title != null && !title.isEmpty()) {
                            trackListIntent.putExtra("com.galrino.acc.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio461621_PlaylistManager.createLoadIntent(this, 
                                "Audio461621_playlist.json");
                        // Lets the service reload the saved playlist file through the playlist
                        // manager when it needs the list; it gets its own fresh request code for
                        // the same reason as the autoplay intent.
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), 
                                playlistLoadIntent, 0);

                        trackListIntent.putExtra("com.galrino.acc.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        PendingIntent autoStartPendingIntent = PendingIntent.getService(this, downloadActionId, 
                                trackListIntent, 0);
                        if (autoStartPendingIntent != null) {
                            // Start download and play
                            if (audioCacheService != null) {
                                // A bound cache service queues the download directly. Otherwise
                                // the DOWNLOAD action is started with AUTOPLAY set, carrying the
                                // same autoplay PendingIntent.
                                audioCacheService.enqueueDownload(fromUri, false, true, autoStartPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.galrino.acc.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.galrino.acc.extra.FROM_URI", fromUri);
                                serviceIntent.putExtra("com.galrino.acc.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.galrino.acc.extra.AUTOPLAY_INTENT", autoStartPendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                return true;
            }
            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download without autoplay, sent directly or through the
                            // DOWNLOAD action with AUTOPLAY false.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.galrino.acc.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.galrino.acc.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.galrino.acc.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            case 13: { // Cancel download
                // Cancelling needs a bound cache service; there is no intent fallback as for
                // downloads.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14: // Play
            case 15: {
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: { // Pause
                // Pause, and stop below, are sent only when the service plays this playlist and
                // the chosen row is its current track. Both clear the service's focus-resume
                // settings first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);
                        
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            }
            case 18: { // Restart from the beginning
                // For the current track the service seeks to 0 and the stored progress is reset.
                // For any other track only the stored progress is reset, which needs a bound cache
                // service. The list is rebound whenever something was reset.
                if (audioService != null && playlist != null) {
                    boolean didReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        didReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: { // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.galrino.acc.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.galrino.acc.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(contextMenuItem);
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) { // Play
            if (audioService != null) {
                // Play hands the activity's playlist to the service and resumes at its current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.focusResumeState = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.galrino.acc.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) { // Pause
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) { // Stop
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) { // Previous track
            // While this playlist plays, previous and next go to the service. Otherwise they only
            // move the playlist's own cursor and rebind the list, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) { // Next track
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) { // Shuffle indicator
            // Toggles between SEQUENTIAL and SHUFFLE using the saved mode, with a toast for the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) { // Repeat indicator
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ids for the managed dialogs: the track details, and the progress dialog shown while they are
     * fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated each time onCreateDialog builds the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            int layoutId = R.layout.audio_track_info;
            trackInfoView = factory.inflate(layoutId, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup and removes the dialog, so
            // the next showDialog builds a new one; without a task the cancel only dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Lookup running for the progress dialog; the task variables in onPrepareDialog are stored
     * here so it can be cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri whose stream lookup failed, so isNewTrackHtml skips it next time. It is saved in
     * instance state, and volatile so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Called with a lookup result, possibly off the UI thread. It clears the task and pending item
     * at once and posts the dialog switch to uiHandler. A null or empty result shows only the
     * item's title; otherwise a non-empty song title is appended after two line breaks and the
     * stream status text is built.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    String newLine = System.getProperty("line.separator");
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream status 0 selects the offline text and any other value the online
                        // text, followed by listener counts, peak, maximum and bitrate, one per
                        // line.
                        shoutcastInfo = getString((result.streamStatus == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so their sections stay hidden in this
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    // Passes the service's playlist position and state on to a newly loaded playlist
    private void syncServicePlaylist(Playlist downloadedPlaylist) {
        // When the service's playlist is this activity's current playlist, only the player state
        // is copied. When it neither matches that nor has the downloaded list's id, the method
        // returns and the service is not given the new list.
        if (audioService != null && downloadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.now();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(downloadedPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    int downloadIndex = oldIndex;
                    // The old index is reused only if that slot of the new list holds the item
                    // the service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri. If both searches fail, downloadIndex stays
                    // -1.
                    if (oldIndex == -1 || !AudioItem.areSame(downloadedPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        downloadIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            downloadIndex = downloadedPlaylist.indexOf(currentItem);
                            if (downloadIndex == -1) {
                                downloadIndex = downloadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1 fails the validity check, so the new list keeps its own
                    // current index.
                    if (downloadedPlaylist.isValidIndex(downloadIndex)) {
                        downloadedPlaylist.setCurrentIndex(downloadIndex);
                    }
                }
                downloadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service held no playlist, which hands it the new list
            // directly.
            audioService.setPlaylist(downloadedPlaylist);
            audioService.focusResumeState = 0;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title falls back to the track_has_no_title text.
                tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each section's heading, divider and text are shown or hidden together, according to
            // whether its field is non-empty.
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // before layout would have no content height to move through.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            // Starts the lookup that fills the track-info dialog. Live streams query stream info,
            // asset files are read through an AssetFileDescriptor, and anything else goes to
            // RemoteInfoLoader.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri already failed gets an empty result at once instead
                    // of a second fetch.
                    if (isNewTrackHtml(item.uri)) {
                        pendingTrackItem = item;
                        // Records a failing uri in lastBadHtml, so it is not fetched again.
                        MetadataLoader.ResultListener callback = new Audio461621_ResultListener(this, item);
                        MetadataLoader task = new MetadataLoader(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Shows the file's artist, album and year in dialog 2.
                    TrackInfoCallback callback = new Audio461621_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // An asset inside the playlist's asset folder is opened as
                            // "folder/name". An empty or null folder, or no playlist yet (a dialog
                            // restored before it is back), means the asset root.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                // For example, folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3".
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[] { assetDescriptor });
                        } catch (IOException ioe) {
                            // An unopenable asset clears the lookup and posts an empty result, so
                            // the progress dialog is still replaced by a dialog that shows at
                            // least the title.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        RemoteInfoLoader task = new RemoteInfoLoader(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // A progress dialog with no pending item, such as one restored after its lookup
                // finished, is removed on the next pass of the UI loop.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                boolean shuffleIsOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int modeID = (shuffleIsOff) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(modeID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Starts at off, so any mode other than ONE_TRACK and ALL_TRACKS checks the off
                // item.
                int index = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        index = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        index = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                menuItem = subMenu.findItem(index);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId;

        itemId = item.getItemId();

        int id = itemId;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh saves the list position first, then starts an expansion that reports back
            // through the playlist manager broadcasts.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            // The repeat items act only when a playlist exists; otherwise the superclass also sees
            // the selection.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String nowPlaying = "";

            // A prepared service supplies its now-playing text, unless that is the no_track text,
            // plus the uri for a remote item. Without one, the playlist's current item is
            // described instead, and the app name is the last fallback.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
            }

            Intent shareText = new Intent(Intent.ACTION_SEND);
            shareText.setType("text/plain");
            shareText.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareText);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items do not set handled, so the superclass also receives them after the
            // mode changes.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Applies audio service broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            
            if ("com.galrino.acc.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.galrino.acc.extra.STATE");
                intent.getIntExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; valueOf throws for a missing or
                // unknown value.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(currentState);
                switch (state) {
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and zeroes the time before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused keeps the position and starts the elapsed-time blink, which Playing,
                    // Preparing and Stopped each stop.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change rebinds the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrino.acc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galrino.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekPositionTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(seekPositionTime);
                }
            } else if ("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galrino.acc.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A non-empty text is kept while the service is not
                // stopped. Once stopped, the title is cleared instead, unless it currently shows
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService == null || (audioService.getPlayerState() != AudioService.PlayerState.Stopped)) {
                    // Do nothing
                } else {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galrino.acc.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrino.acc.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galrino.acc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error messages replace the title, and updatePlaybackUi keeps them until the
                    // title returns to no_track.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrino.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrino.acc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the activity's
     * playlist, keep the saved modes, are passed on to the service, and are shown in the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needToNotifyService = true;
                // needToNotifyService is decided against the playlist held before the replacement
                // below, so these checks must stay ahead of that assignment. It is false when
                // there is no service, or when the service already holds a playlist with a
                // different id. Loading this list therefore never takes the service away from
                // another playlist's playback.
                if (audioService == null || (audioService.getPlaylist() != null && 
                    !audioService.getPlaylist().isSameAs(playlist))) {
                    needToNotifyService = false;
                }

                // The saved modes are read before the replacement, so the new list takes over the
                // user's choices instead of any modes stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist downloadedPlaylist = Audio461621_PlaylistManager.getCurrentPlaylist();
                if (downloadedPlaylist != null) {
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved again through the manager; the expanded
                    // branch skips this because the expansion was started with
                    // save-after-expanding set.
                    savePlaylist();
                    if (needToNotifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.focusResumeState = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && 
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is built anew by expansion.
                expandPlaylist();
            } else if ("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToNotifyService = true;
                if (audioService == null || (audioService.getPlaylist() != null && 
                    !audioService.getPlaylist().isSameAs(playlist))) {
                    needToNotifyService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist downloadedPlaylist = Audio461621_PlaylistManager.getCurrentPlaylist();
                if (downloadedPlaylist != null) {
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needToNotifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.focusResumeState = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.acc.Audio461621.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; it holds the manager's PlaylistStatus
                // name, and valueOf throws for an unknown one.
                String statusText = intent.getStringExtra("com.example.acc.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        // Only an expansion error stops the refresh animation, since expansion is
                        // the step that started it.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

}
