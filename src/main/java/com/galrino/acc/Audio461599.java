/*
 * Shows an audio playlist with transport controls, track info dialogs and ringtone actions. It
 * drives playback through a bound AudioService and cached downloads through AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Audio461599_PlaylistManager, whose results arrive as local broadcasts and are installed into
 * both this activity and the service. Buttons, list taps and context menu entries become intents
 * started on the service. The service's own STATE_CHANGED, POSITION_CHANGED and title broadcasts
 * then update the seek bar, the time labels and the track title. Shuffle and repeat choices are
 * stored in shared preferences and copied into the local and service playlists. Service bindings
 * and receivers are set up in onStart and released in onStop.
 */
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
 * Acts as the click listener for every transport button wired in onCreate. It also acts as the
 * item and context-menu listener of the PlaylistAdapter that refreshPlaylistView creates, because
 * that constructor is given this activity.
 */
public class Audio461599 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * appNameId stays -1 until onCreate looks it up with AppUtils. trackInfoScrollY is the
     * description scroll offset of dialog 2; onSaveInstanceState captures it and onPrepareDialog
     * restores it.
     */
    int appNameId = -1, trackInfoScrollY;
    /**
     * These strings are the text of track info dialog 2. showTrackInfo fills them and
     * onSaveInstanceState keeps them across recreation. In onPrepareDialog a null or empty value
     * hides the whole heading, divider and text row for that field.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is set from context menu group 6 and cleared
     * when showTrackInfo runs or the fetch is cancelled or fails. It is saved under
     * GettingTrackInfo, so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should show filled fields. onPrepareDialog only fills the view when this
     * is set, and the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The URL compared by isNewUrl on the UI thread. Because it is volatile, a write made on any
     * thread is visible there.
     */
    volatile String lastTrackUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentNavigator = new AndromoActivity.ParentActivityChecker();
    /**
     * Set from the binder in audioServiceConnection. Most handlers check it for null, because it
     * stays null until the bind completes and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service binding connects. Several context menu branches fall back to
     * starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection, cacheServiceConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * object when both hold the same playlist, so afterwards both sides share one instance.
     */
    private Playlist playlist;
    private AudioCacheController cacheHelper;
    /**
     * Created in onCreate. It starts while the player is paused, and stopBlinking halts it.
     */
    private BlinkTask blinkHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private View trackInfoView;
    private ImageButton playButton, pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating remembers a spinner request made before the refresh menu item exists.
     * needRefresh decides whether that item is kept at all. playlistExpandable says the list comes
     * from the playlist manager instead of being built in place. autoPlayFirst and the
     * autoPlayTrack field below drive one-shot playback after binding.
     */
    private boolean refreshAnimating, needRefresh, playlistExpandable, autoPlayFirst, retainingInstance;
    /**
     * -1 means unset for each of these. permissionRequestCode holds the ringtone action type 1, 2
     * or 3, and permissionTrackIndex holds the track it applies to, while a permission request is
     * pending.
     */
    private int autoPlayTrack = -1, permissionRequestCode = -1, permissionTrackIndex = -1, displayRotation = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    private Toast toast = null;
    /**
     * primaryColor and secondaryColor are replaced by applyThemeColors, which onCreate calls.
     * onToolbarSwatchReady calls it again later.
     */
    private int toolbarColor, primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * serviceBound becomes true once the connection reports. serviceBindRequested marks a
     * bindService call still in flight, so onStart does not bind twice and onStop still unbinds a
     * pending bind.
     */
    private boolean serviceBound = false, serviceBindRequested = false, cacheBound = false,
            ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true,
            shareMenuEnabled = true, blinkVisible = false;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and restored, and compared against the no_track string.
     */
    private String statusText;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables
     * touch views safely from loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Repaints the seek bar and current time once a second while playing. It stops reposting
     * itself once the service is no longer playing.
     */
    private Runnable progressUpdater;

    /**
     * Builds share text for an item in the form title (album, artist, year). For example, title
     * "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A remote item also gets
     * a space and its URI appended. The result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String details = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = (album != null) && album.length() > 0;
                final boolean hasArtist = (artist != null) && artist.length() > 0;
                final boolean hasYear = (year != null) && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    details += " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    details += ")";
                }

                message = details;

                // Remote items get their URI after the details. Local ones do not, so the text
                // carries no file path.
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }
            } else {
                // Without a title only the URI is used, even if album or artist are set. A null
                // item leaves the message empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    message += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Handles playback broadcasts from AudioService. Every one is ignored while the service is
     * unbound or holds a different playlist, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galrino.acc.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.galrino.acc.extra.STATE");

                intent.getIntExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlayerState constant, because valueOf
                // takes it as given.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // onStop clears the cached seek bar, so it is looked up again before being
                    // reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears the title on stop unless it already reads no_track, so the
                        // placeholder is not replaced by a blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the pause button and the service's now-playing text before
                    // audio starts. Position and time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        break;

                    // Paused starts the blinking time label. The other states stop it with
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrino.acc.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which
                // refreshPlaybackUi sets from getDuration. TimeFormatter formats both the same
                // way.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.galrino.acc.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.galrino.acc.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text while the service is stopped
                // blanks the title, unless the title already reads no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }

                setTrackTitle(message);
            } else if ("com.galrino.acc.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrino.acc.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a null message leaves the title as it
                // is.
                final String message = intent.getStringExtra("com.galrino.acc.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.galrino.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrino.acc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives results from Audio461599_PlaylistManager and installs a loaded or expanded list
     * into this screen and the service. It also stops the refresh spinner on expansion success or
     * failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.galrino.acc.Audio461599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. The service is updated only if it
                // holds no list or the same list as the one about to be replaced, so another
                // screen's playback is left alone.
                boolean setPlaylist = audioService != null
                        && ((audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)) || (audioService.getPlaylist() == null));
                // The modes are read from preferences first, so the freshly loaded list takes the
                // user's stored shuffle and repeat settings instead of whatever it was saved with.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio461599_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path writes the list back. The expand path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.focusResumeState = 0;
                    }

                    refreshPlaybackUi();

                    // After a reload while paused on this list, the time label starts blinking
                    // again, because the new adapter state would otherwise show it steady.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.galrino.acc.Audio461599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so a full expansion from the resource arrays is
                // requested instead. It reports back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.galrino.acc.Audio461599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch without saving, then stops the refresh spinner that
                // expandPlaylist started.
                final boolean setPlaylist = audioService != null
                        && ((audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)) || (audioService.getPlaylist() == null));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio461599_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.focusResumeState = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.galrino.acc.Audio461599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrino.acc.Audio461599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses only ERROR_EXPANDING has a visible effect: it stops the
                // spinner. The status name must be a PlaylistStatus constant for valueOf.
                final String statusString = intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Does nothing when the service is unbound or the list is null. When the service holds no
        // list, the loaded one is handed over directly, without any index matching.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.now();

                // A differing service list that is still the same playlist passes its position on
                // where the new list holds the playing item at it; otherwise the position is found
                // first by the service's current item, then by its URL, and
                // stays unchanged if neither is found. A different playlist leaves the service
                // untouched.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The matches test is made against this activity's current playlist field, not
                    // the loaded list. When it matches, no index is copied and the loaded list
                    // keeps its own position.
                    int index = audioServicePlaylist.getCurrentIndex();

                    // Example: the service index is 3 and the loaded item 3 is the service's
                    // current item, so 3 is kept. Otherwise the current item is searched by
                    // identity, then by its URI.
                    if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Guards against -1 or an index beyond the loaded list's size, so a track that
                    // vanished leaves the loaded list's own current index in place.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state, so rows drawn from the new list show the real
                // playing or paused state.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.focusResumeState = 0;
        }
    }

    /**
     * Type 1, 2 and 3 mean ringtone, notification and alarm. The type and index are stored in
     * fields, because the rationale dialog and onRequestPermissionsResult complete the action
     * later. Storage write permission is needed before setRingtone runs.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        int permissionCheck;

        permissionRequestCode = type;
        permissionTrackIndex = index;
        permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation first, a confirm dialog is shown. Its OK button
            // requests the permission using the stored type as request code, and Cancel or dismiss
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461599.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancel);

                // Returns without clearing the fields, because the dialog or the permission result
                // still needs them.
                return;
            } else {
                // The request code is the type, so onRequestPermissionsResult can tell which sound
                // to set.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);

                return;
            }
        } else {
            // Permission is already granted, so the sound is set at once. A type outside 1 to 3
            // does nothing.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        // Reached only on the granted path, so the fields are cleared after the immediate set.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Any other request code belongs to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with the age limit in
     * milliseconds. onCreate passes 86,400,000 (one day) on a fresh start and 0 when restoring.
     * The receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that follows.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.galrino.acc.Audio461599.PlaylistManager.action.LOAD", null, this, Audio461599_PlaylistManager.class);

        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461599_playlist.json");
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Used when the app may not yet modify system settings. It stores the pending type and index,
     * then asks the user to open the system's write settings screen. onActivityResult with code 50
     * resumes the action.
     */
    private void requestWriteSettingsAndSetRingtone(final int type, final int index) {
        final String message;
        final DialogInterface.OnClickListener listener;
        final DialogInterface.OnCancelListener cancel;

        permissionRequestCode = type;
        permissionTrackIndex = index;
        message = getString(R.string.write_settings_permission_request);
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent;

                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The screen is opened for this package, in the form
                        // package:com.galrino.acc, so the user lands on this app's toggle.
                        intent.setData(Uri.parse("package:" + "com.galrino.acc"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancel);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, because setRingtone refuses it
            // otherwise.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem selectedItem) {
        final int index = selectedItem.getItemId();

        if (index != -1) {
            final int groupId = selectedItem.getGroupId();

            switch (groupId) {
                case 1:
                    // Write settings access is checked first, then storage permission. Each
                    // missing grant defers the action through a dialog and resumes it afterwards.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsAndSetRingtone(1, index);
                        }
                    }
                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsAndSetRingtone(2, index);
                        }
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsAndSetRingtone(3, index);
                        }
                    }
                    return true;

                // Shares the selected track's text as plain text. If that text is empty, the app
                // name is used. A missing playlist or item shows a toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String message = null;

                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                message = buildNowPlayingText(item);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }

                    return true;

                // Stores the item and opens progress dialog 3. onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:

                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            item.trackType.isLiveStream();

                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    return true;

                // Queues a download that starts playback when done. It applies only to cacheable,
                // non-live items. The pending play intent names this track index and playlist id,
                // and the manager prefix. If the cache service is unbound, the download is
                // requested by intent with the same pending intent.
                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps Android from
                                // returning an existing one with older extras. PendingIntent
                                // equality ignores extras, so two tracks would otherwise share one
                                // intent.
                                final int requestCode = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.galrino.acc.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.galrino.acc.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.galrino.acc.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.galrino.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio461599_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.galrino.acc.extra.TITLE", title);
                                }

                                final Intent loadIntent = Audio461599_PlaylistManager.createLoadIntent(this, "Audio461599_playlist.json");
                                final PendingIntent loadPendingIntent;

                                // The load intent is wrapped as a PendingIntent and passed along
                                // as PLAYLIST_LOAD_INTENT, with its own fresh request code.
                                loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.galrino.acc.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pendingPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(item.uri, false, true, pendingPlayIntent);
                                    } else {
                                        final Intent intent = new Intent("com.galrino.acc.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.galrino.acc.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.galrino.acc.extra.AUTOPLAY", true);
                                        intent.putExtra("com.galrino.acc.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(intent);
                                    }

                                    break;
                                } else {
                                    // getService returned null, so no download is queued and the
                                    // user is told the audio service could not start.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }

                    return true;

                // Downloads a cacheable, non-live track without autoplay, either through the bound
                // cache service or by intent.
                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    final Intent intent = new Intent("com.galrino.acc.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.galrino.acc.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.galrino.acc.extra.AUTOPLAY", false);
                                    startService(intent);
                                }

                                return true;
                            }
                        }
                    }

                    return true;

                // Cancelling needs the bound cache service. Without it the selection is consumed
                // silently.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }

                    return true;

                // Removes the cached file for the track, directly when bound or by DELETE intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                final Intent intent = new Intent("com.galrino.acc.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galrino.acc.extra.FROM_URI", item.uri);
                                startService(intent);
                            }

                            return true;
                        }
                    }

                    return true;

                // Stop acts only when the chosen row is the current track of the list the service
                // is playing. It also turns off resume on audio focus gain, so the stop sticks.
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                        return true;
                    }
                    return true;

                // Pause has the same guard as stop: the row must be the service's current track on
                // this list.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                        return true;
                    }
                    return true;

                // Rewind. For the current track of the playing list, it seeks to zero and resets
                // the stored cache progress. For other tracks it only resets the stored progress,
                // and only when the cache service is bound. The list is redrawn when anything
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.focusResumeState = 0;
                            audioService.setResumeOnFocusGain(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                // Both groups simply play the chosen track.
                case 14:
                case 15:
                    playTrack(index);
                    break;

                default:
                    return super.onContextItemSelected(selectedItem);
            }

            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(selectedItem);
    }

    /**
     * Moves the local cursor, then hands the whole list to the service and starts playback at that
     * index. Nothing is sent while the service is unbound or the adapter has no item at the index.
     * Clearing trackTitleView makes refreshPlaybackUi reload the title from the service.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.focusResumeState = 0;
                audioService.setResumeOnFocusGain(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;

                // If the bind has not completed, the same play intent is used to bind.
                // onServiceConnected then refreshes the UI instead of this method.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int viewId = v.getId();

            if (viewId == R.id.play) {
                // Play first gives the service this playlist, so a button press takes over
                // playback from any other list the service held.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.focusResumeState = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode current = getShuffleMode();

                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode current = getRepeatMode();

                switch (current) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both buttons share yesListener. Callers treat any button other than BUTTON_POSITIVE as a
     * refusal, and dismissing by back or touching outside goes to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener yesListener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null URL that differs from lastTrackUrl. For example, with lastTrackUrl
     * "x", url "x" gives false and url "y" gives true.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastTrackUrl);
    }

    /**
     * Receives a loader's result. It drops the task and pending item at once, then posts the
     * dialog switch to the main-thread handler. There it closes progress dialog 3, fills the info
     * fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference with LoadResult.empty(). The empty result, used for
                    // repeat live URLs, shows the title with no stream details.
                    if (info != null && info != LoadResult.empty()) {
                        final String newline = System.getProperty("line.separator");
                        final String songTitle = info.getSongTitle();

                        // With a song title the title reads "title", a blank line, then the
                        // song title. Without one it is just the title.
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream details, one per line. A non-zero streamStatus reads as online,
                        // then the listener counts and the bitrate follow.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here so their rows hide in dialog 2, and
                    // the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancel acts only while a task exists. Removing the dialog means
                        // onCreateDialog and onPrepareDialog run again on the next showDialog(3).
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Both the OK button and cancelling mark the info as no longer shown, so
                        // onPrepareDialog stops filling and state saving stops recording the
                        // scroll offset.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setOnCancelListener(onCancel);

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View labelView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title string, so the
                    // title row is never blank.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);

                final View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);

                final View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);

                final View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);

                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);

                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                final ScrollView scrollView;

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item, choosing the loader by item kind.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                final boolean isLive = item.trackType.isLiveStream();

                // For a live stream, metadata is fetched only when the URL differs from
                // lastTrackUrl. Otherwise the dialog is shown at once with the empty result, which
                // gives the title alone.
                if (isLive) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;

                        // Records a failing URL in lastTrackUrl, so it is not fetched again.
                        final MetadataLoader.ResultListener callback = new Audio461599_ResultListener(this, item);
                        MetadataLoader loader = new MetadataLoader(callback);

                        trackInfoTask = loader;
                        loader.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // Shows the file's artist, album and year in dialog 2.
                    final TrackInfoCallback trackInfoCallback = new Audio461599_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(trackInfoCallback);

                        trackInfoTask = assetInfoLoader;

                        try {
                            String file = item.uri;

                            // A playlist folder is prefixed to asset names. For example, folder
                            // "audio" and url "a.mp3" open "audio/a.mp3". A dialog restored before
                            // the playlist is back opens the asset root.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                file = playlist.folder + "/" + file;
                            }
                            // Opens the asset as a file descriptor. Any IOException, such as a
                            // missing asset, is handled below.
                            assetInfoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoLoader infoLoader = new RemoteInfoLoader(trackInfoCallback);

                        trackInfoTask = infoLoader;
                        infoLoader.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example after a restore with nothing to fetch, the
                // progress dialog is closed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentNavigator.isParentReachable(this, "material");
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires listeners and builds the service connections before any binding
     * starts in onStart. It then restores saved dialog and status state and obtains the playlist:
     * loaded or built now, or taken from the manager if it is already busy. Theme colors are
     * applied last.
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461599_activity_title);

        // NO_ID leaves the inflated root with the id from its own layout rather than the stub's.
        // The stub is hidden if inflation yields nothing.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check here and in several later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Each tick flips the current time label between visible and invisible. blinkVisible
        // tracks which comes next.
        blinkHelper = new BlinkTask(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // A position of -1 shows 0:00. The poller reposts itself every 1000 ms only while the
        // service reports playing, and refreshPlaybackUi restarts it.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getCurrentPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeCurrent(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeCurrent("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        // On connect it reads the service from the binder's serviceReference and refreshes the
        // controls. It then reconciles playlists: an empty service list receives this list, and a
        // matching one replaces the local field so both share one object. Pending autoplay runs
        // after that.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();

                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);

                        // The adapter is pointed at the service's instance, so the rows reflect
                        // the cursor the service moves.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A track index from the AutoPlayTrack extra wins over autoPlayFirst. Both are
                    // cleared, so autoplay runs once per intent.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                // Only the flag is cleared. The audioService reference stays until onDestroy.
                serviceBound = false;
            }
        };

        // On connect it selects the shared cache file and preloads this screen's own cache file,
        // in that order.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.preloadCache("Audio461599_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheHelper = null;
            }
        };

        // -1 marks the app name id as not yet looked up.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean restored;

        // restored ends up true when the info dialog was showing or a fetch was pending. onCreate
        // then asks the manager to load with an age limit of 0.
        if (savedState != null) {
            restored = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            lastTrackUrl = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                restored = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner request and refresh flags. onCreateOptionsMenu uses them when
            // the menu is rebuilt.
            refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, so no autoplay happens.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded through it, reported by
        // broadcast. Otherwise the list is built directly from the four resource arrays with the
        // stored modes, and shown at once.
        if (!Audio461599_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461599_track_types, R.array.Audio461599_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Example: on a fresh start with no info dialog the limit is 86,400,000 ms (one
                // day); after a restore it is 0.
                long maxAge = !showingTrackInfo && !restored ? 1000L * 60L * 60L * 24L : 0L;

                loadPlaylistWithMaxAge(maxAge);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio461599/playlist_888671_739462_461599";

                final Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio461599_track_files,
                        R.array.Audio461599_track_titles, R.array.Audio461599_track_descriptions,
                        R.array.Audio461599_track_types);

                trackExpander.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start the flags are derived from the resources, and
            // a running expansion shows the spinner.
            if (savedState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461599_track_types,
                                                                         R.array.Audio461599_track_files);
            }

            boolean expanding = Audio461599_PlaylistManager.isExpanding(this);

            if (expanding) {
                startRefreshAnimation();
            }

            // A recreated screen shows the list that the manager already holds until its broadcast.
            playlist = Audio461599_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                refreshPlaylistView();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        // A blink left running by a pause would hold the destroyed activity.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        boolean finish = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (id) {
            // Saves the scroll position and player state before re-expanding from resources, so
            // the list can be scrolled back after the new adapter data arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                break;

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle items are also passed on to the base handler.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                finish = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                finish = false;
                break;

            // With no playlist the repeat items change nothing and go to the base class.
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    finish = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    finish = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    finish = false;
                }
                break;

            // While the service is prepared, the share text is its now-playing text plus the URI
            // for remote items, even when it is playing another list. Otherwise the playlist's
            // current item is used, and the app name is the last fallback.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            default:
                finish = false;
                break;
        }

        return finish ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Audio461599_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            final Intent intent = new Intent("com.galrino.acc.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrino.acc.broadcast.STATE_CHANGED");

            filter.addAction("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.galrino.acc.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.galrino.acc.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.galrino.acc.Audio461599.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.galrino.acc.Audio461599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galrino.acc.Audio461599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galrino.acc.Audio461599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galrino.acc.Audio461599.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio461599_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int lightColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The primary color comes from the swatch, or from the toolbar theme's primary text when the
     * argument is -1. The secondary color is the theme's inactive color derived from it, or the
     * primary color when there is no theme. Primary tints the buttons and times; secondary tints
     * the shuffle and repeat indicators.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            final int themeRes = ThemeHelper.getAttrResourceId(this,
                                                             R.attr.toolbar_theme);

            if (themeRes != 0) {
                primaryColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.obtainTheme(this, themeRes));
            }
        } else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;

        final int themeRes = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            secondaryColor = ThemeHelper.getInactiveColor(ThemeHelper.obtainTheme(this, themeRes), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setRingtone. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-live track. A
     * ringtone also needs telephony, while notification and alarm sounds do not. The work goes to
     * SetRingtoneService with the item, the playlist folder and the type; each failed check shows
     * its own toast.
     */
    private void setRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item;

                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        final String message;

                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message;

            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this one, unlike the title
     * and seek bar.
     */
    private void setTimeCurrent(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(final String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives for saving even when the
     * view is absent.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. It first installs
     * the expander's list with the current modes as the manager's current playlist, then sends the
     * resource ids and asks for a save afterwards. The spinner runs until the EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galrino.acc.Audio461599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461599_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio461599/playlist_888671_739462_461599";
        expander.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio461599_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461599_track_files);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461599_track_titles);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461599_track_descriptions);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461599_track_types);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461599_playlist.json");
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current list, then
     * restores the saved scroll row. If the service is bound, pending autoplay plays only when the
     * service is preparing or is paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461599));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with the service paused on another list plays track 2. If
            // the service is already playing this list, nothing starts. Either way the index is
            // cleared.
            if (autoPlayTrack >= 0) {
                boolean serviceInUse = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !serviceInUse)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean serviceInUse = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !serviceInUse)) {
                    playTrack(0);
                }
            } else {
                // Without any autoplay request it returns here, leaving autoPlayFirst untouched.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf does not return null, so the playlist or
     * service fallback applies only when getPrefs returns null. A stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 if none, in the activity's own preferences, plus
     * the playlist's player state and current index. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each for SHUFFLE.
     * The service list is not reshuffled when hasSameTrackOrder reports it matches the local list.
     * The mode is stored under PLAYLIST_MODE and the indicator updated.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTrackOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the local list, updates the indicator
     * and stores it under REPEAT_MODE. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the primary color. Other modes restore the
     * shuffle icon in the dimmer secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with the primary color, ONE_TRACK with its own icon. OFF
     * and any other value show the plain repeat icon in the secondary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private preferences used by
     * savePlaybackState. It holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrino.acc.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);

        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();

            if (submenu != null) {
                MenuItem setting = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (setting != null) {
                    setting.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);

        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem setting = submenu.findItem(id);

                if (setting != null) {
                    setting.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * The pause button is shown only when playing and the service holds this list. Exactly one of
     * the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False while unbound, with no playlist, or when the service holds a different list.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item the request is remembered in refreshAnimating and saved with the
     * state. onCreateOptionsMenu applies it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up fresh on each call. When the service holds this list it enables
     * seeking, shows duration, position and title, and starts the poller while playing. Otherwise
     * it resets everything to zero, shows no_track and stops blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            final boolean show = audioService != null && isPlayingCurrentPlaylist();

            if (show) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status is known, or the status is the no_track placeholder. A custom message
                    // such as an error is kept otherwise.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    final String current;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setTimeCurrent(current);

                    final int duration = audioService.getDuration();
                    String total = "0:00";

                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }

                    setTimeTotal(total);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags made by the user seek, so the poller's own progress updates
                        // do not feed back into the service. A drag on another list's bar only
                        // moves the time label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes this list the manager's current playlist, then asks the manager to write it to the
     * JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galrino.acc.Audio461599.PlaylistManager.action.SAVE", null, this, Audio461599_PlaylistManager.class);

        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461599_playlist.json");
        Audio461599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the time view to be known. It forces the label visible, so a blink stopped mid-cycle
     * does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles cache records with the playlist in the background and returns whether any record
     * changed; onPostExecute redraws the list when one did. The loop checks isCancelled, so the
     * cancel in onStop ends it between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461599 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheAllowed = CachePreferences.isAllowed();
                final boolean downloadQueueAllowed = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem;

                    if (isPlayingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, isCurrent is never consulted, since
                        // both later uses of it also require isPlayingList.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int track = 0; track < count && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // A record marked downloaded loses its flag when caching is
                                // disallowed or its file name is empty or missing on disk.
                                if (cacheItem.downloaded) {
                                    boolean stillCached = cacheAllowed;

                                    if (stillCached) {
                                        stillCached = activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (!stillCached) {
                                        activity.audioCacheService.setDownloadFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean stillCached = cacheAllowed;

                                    if (stillCached) {
                                        stillCached = activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (stillCached) {
                                        activity.audioCacheService.setDownloadFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued tracks start downloading when auto-download is enabled,
                                // but only if they are cacheable and not live.
                                if (downloadQueueAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isPlayingList || !isCurrent) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is skipped
                            // with continue.
                            if (isPlayingList && isCurrent) {
                                CacheItem.Status status;

                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(key, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded-file checks run, since
                    // there is no playback state to copy.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.downloaded) {
                                    boolean stillCached = cacheAllowed;

                                    if (stillCached) {
                                        stillCached = activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (!stillCached) {
                                        activity.audioCacheService.setDownloadFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean stillCached = cacheAllowed;

                                    if (stillCached) {
                                        stillCached = activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (stillCached) {
                                        activity.audioCacheService.setDownloadFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // still exists.
            Boolean changed = (Boolean) arg;

            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
