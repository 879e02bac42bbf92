/*
 * Runs an Android screen that shows an audio playlist and drives a bound playback service through
 * a music-controls bar. The user can play, pause, skip, shuffle, repeat and share, and long
 * presses offer track info and setting a track as ringtone, notification or alarm sound. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by a playlist manager service; that service answers with local broadcasts, which
 * PlaylistManagerReceiver turns into list refreshes and service syncs. Playback state flows the
 * other way: the service broadcasts state, position and now-playing text to AudioServiceReceiver,
 * which updates the seek bar, time texts, buttons and blinking. Receivers and the service binding
 * are set up in onStart and torn down in onStop, so broadcasts reach this screen only between
 * those two calls.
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
 * The activity listens to its own control buttons through onClick, to PlaylistAdapter row taps
 * through onItemClick and to row long presses through onCreateContextMenu. Every user action
 * therefore lands in this class and becomes either a service intent, a manager intent or a change
 * to the local playlist. Most state here is plain fields read and written on the main thread; only
 * lastBadHtml is declared volatile.
 */
public class Audio461608 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One static checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether the title may be replaced by the service's now-playing
     * text or blanked on stop.
     */
    private String statusText;
    /**
     * Set only for an expandable playlist. onCreateOptionsMenu keeps the refresh item when it is
     * true and removes the item otherwise, and the value is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onStop asks the manager to save the list and whether onRestart reloads or
     * re-expands it; a list built from resources skips both.
     */
    private boolean playlistIsExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainingInstance;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it only when the field is null, and onStop unregisters it and clears the
     * field, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The light swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls bar; it stays 0 until a non-missing colour arrives.
     */
    private int toolbarColor;
    /**
     * A value of -1 means the app name id has not been fetched yet. onCreate fills it in once.
     */
    int appNameId = -1;
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list this screen shows. It can be replaced by the manager's last playlist or by the
     * service's own instance when both are the same list, so any other reference to the old object
     * no longer sees changes.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView blinkingView;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Created once and reused, so a new message replaces the text already on screen instead of
     * queueing a second toast behind it.
     */
    private Toast toast = null;
    /**
     * Both icon colours start at the same fixed value and are replaced by applyThemeColors when a
     * colour is given or the toolbar theme supplies one. The selected colour tints the active
     * controls and texts; the unselected one tints shuffle and repeat while they are off.
     */
    private int selectedIconColor = -536870913;
    private int unselectedIconColor = -536870913;

    /**
     * Track position to start once both the playlist and the service are ready, read from the
     * AutoPlayTrack intent extra; -1 means none. Whichever of onServiceConnected or refreshAdapter
     * reaches it first uses it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Cancelled and cleared in onStop so no background pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;

    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Null until the options menu is created, and null again when the refresh action is removed;
     * startRefreshSpinner uses it to choose between spinning now and spinning later.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner was requested while no refresh item existed yet; onCreateOptionsMenu
     * starts it when it finds this set, and stopRefreshSpinner clears it. It is saved in instance
     * state so a request survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * True while the track info dialog (id 2) is on screen. It is saved in instance state and
     * cleared by the dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in dialog 2, filled by fillTrackInfo or restored from instance state.
     * onPrepareDialog hides any section whose text is null or empty, so an empty string is how a
     * section is switched off.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of dialog 2, read from its scroll view in onSaveInstanceState and
     * reapplied after the description is set; each new fill resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running background loader for track info, or null when none runs. It is cancelled when
     * the progress dialog is cancelled and in onDestroy, and cleared once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. It is saved in instance state only while non-null, so
     * a recreated activity knows which track dialog 3 should load when it is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with a track URI by isDifferentFromLastHtml; a live stream whose URI equals it gets
     * an empty result instead of a new load. It is saved and restored with instance state, and
     * being volatile, a write from any thread is seen by later reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * views; it stays null until dialog 2 is first created.
     */
    private View trackInfoView;

    /**
     * Builds the two managed dialogs: id 2 shows the track details and id 3 is an indeterminate
     * progress dialog shown while they load. The framework caches each built dialog, so this runs
     * once per id until removeDialog discards it, while onPrepareDialog runs before every showing.
     * Other ids fall through to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog takes it as its content view;
                // the same view object is then refilled by onPrepareDialog on each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag so onSaveInstanceState stops recording
                        // the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog pd =
                        new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a loader runs interrupts it, drops the pending item so
                        // instance state no longer carries it, and removes the dialog so the next
                        // showDialog(3) builds and prepares a fresh one. Cancelling when no loader
                        // is tracked leaves everything as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the trackInfo fields into
     * the view; for id 3 it starts the right loader for the pending track, so calling
     * showDialog(3) is what begins a fetch. Each loader's listener later calls
     * showTrackInfoDialog, which swaps dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when showingTrackInfo is false or the view has not been inflated
            // yet.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title falls back to the track_has_no_title text, while each
                    // section below is hidden entirely when its text is empty.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section has a heading, a divider line and a text view; all three
                // are shown or hidden together so no stray heading remains. The same pattern
                // repeats for album, year, shoutcast and description, and any of the three views
                // may be absent from the layout, hence the null checks.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable because the ScrollView has
                        // not laid out the new description yet, and scrolling at once would be
                        // clamped to the old content height. The offset comes from
                        // trackInfoScrollY, which is 0 for a fresh fill and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The track set by onContextItemSelected or restored from instance state; when it is
            // null the bottom branch shows an empty info dialog instead of loading anything.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams go to the metadata loader unless their URI equals lastBadHtml, in
                // which case the dialog is shown at once with an empty result.
                if (item.trackType.isLiveStream()) {
                    final String straightUrl = item.uri;
                    if (isDifferentFromLastHtml(straightUrl)) {
                        pendingTrackInfoItem = item;
                        // Remembering the failing URL stops repeated requests to a stream that
                        // just failed. It is also saved in the instance state. The loader then
                        // delivers LoadResult.empty() to onResult.
                        MetadataLoader.ResultListener listener = new Audio461608_ResultListener(this, item);
                        MetadataLoader metadataLoader = new MetadataLoader(listener);
                        trackInfoTask = metadataLoader;
                        // Only one loader at a time is tracked in trackInfoTask, and the return
                        // keeps the file and remote loaders below from also starting.
                        metadataLoader.execute(new String[]{straightUrl});
                        return;
                    }
                    showTrackInfoDialog(item, LoadResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Shows the file's artist, album and year in dialog 2.
                TrackInfoCallback listener = new Audio461608_TrackInfoCallback(this, item);
                // Asset tracks are read from the app's packaged assets through a file descriptor.
                // Any track that is neither a live stream nor an asset reaches the remote loader
                // below with its URI.
                if (item.isAsset()) {
                    AssetInfoLoader fileInfoLoader = new AssetInfoLoader(listener);
                    trackInfoTask = fileInfoLoader;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it has one. For
                        // example, folder "tracks" with uri "a.mp3" opens "tracks/a.mp3", while a
                        // null or empty folder, or no playlist yet (a dialog restored before it is
                        // back), opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        fileInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                            uiHandler.post(r);
                        }
                        return;
                    }
                }
                // Remote tracks are read by URI in the background; the listener built above
                // receives the result just as it does for assets.
                RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
                trackInfoTask = remoteLoader;
                remoteLoader.execute(new String[]{item.uri});
                return;
            }
            // With no pending item every field is cleared, so dialog 2 shows only the no-title
            // text and hides all other sections.
            if (uiHandler != null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        trackInfoTitle = trackInfoArtist = trackInfoAlbum =
                                trackInfoYear = trackInfoShoutcast =
                                trackInfoDescription = "";
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        removeDialog(3);
                        showDialog(2);
                    }
                };
                uiHandler.post(r);
            }
        }
    }

    /**
     * Called by the loader listeners with the result. It clears the task state at once, then posts
     * the dialog swap through uiHandler; since that handler was created on the activity's thread,
     * fillTrackInfo and showDialog run there whichever thread delivers the result.
     */
    void showTrackInfoDialog(final AudioItem item,
                                     final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            };
            uiHandler.post(r);
        }
    }

    /**
     * Fills the dialog fields from the track and an optional stream result. A usable result joins
     * the item title and the song title with a blank line, for example title Radio and song Night
     * gives Radio, an empty line, then Night, and builds the shoutcast block. Null or the object
     * LoadResult.empty() returns leaves only title and description. An empty song title keeps just
     * the item title.
     */
    private void fillTrackInfo(AudioItem item, LoadResult loadResult) {
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String separator = System.getProperty(
                    "line.separator");
            trackInfoTitle = (loadResult.getSongTitle().length() > 0)
                ? (item.title + separator + separator
                    + loadResult.getSongTitle())
                : item.title;

            // The shoutcast section has five lines: online or offline (a streamStatus of 0 means
            // offline), current and unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast =
                getString(loadResult.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners,
                    loadResult.currentListeners, loadResult.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners,
                    loadResult.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners,
                    loadResult.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate,
                    loadResult.bitrate)
            ;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every fill, so dialog 2 hides those three sections
        // whenever it is filled by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Group ids for the long-press menu. Each menu entry carries one of these as its group and the
     * track position as its item id, and onContextItemSelected switches on the group.
     */
    private static final int TRACKINFO_CONTEXT = 6;
    private static final int RINGTONE_CONTEXT = 1;
    private static final int NOTIFICATION_CONTEXT = 2;
    private static final int ALARM_CONTEXT = 3;
    private static final int SHARE_CONTEXT = 4;
    private static final int CACHE_AND_PLAY_CONTEXT = 11;
    private static final int CACHE_CONTEXT = 12;
    private static final int UNCACHE_CONTEXT = 13;
    private static final int RESET_POSITION_CONTEXT = 18;
    private static final int DELETE_CACHE_CONTEXT = 19;
    private static final int PLAY_CONTEXT = 14;
    private static final int PLAY_SELECTED_CONTEXT = 15;
    private static final int PAUSE_CONTEXT = 16;
    private static final int STOP_CONTEXT = 17;

    /**
     * Request codes, one per sound type. They are passed to requestPermissions, stored in
     * pendingPermissionRequest and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Second step of setting a sound, reached once write-settings access is known. With storage
     * write permission already granted it sets the sound at once; otherwise it either shows a
     * rationale first or asks the system directly, and onRequestPermissionsResult finishes the job
     * with the stored track index.
     */
    private void requestStoragePermissionForRingtone(int ringtoneType,
                                                     int trackIndex) {
        // pendingPermissionRequest holds the request code (1 to 3, one per sound type) and
        // pendingTrackIndex holds the track index. Both are -1 when nothing is pending. They
        // must be set before any prompt, because the permission result and the settings result
        // read them back.
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks the system only after OK, using the stored request code;
            // Cancel, back and any other button clear the pending pair so a later result has
            // nothing to act on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio461608.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the request code back to a RingtoneManager type. An unknown code sets nothing,
            // but the pending pair is still cleared below.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneFromTrack(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage, playlist, index, stream and telephony in that order and shows a toast for
     * the first failure. Otherwise it hands the work to SetRingtoneService with the item, the
     * playlist folder and the type; the service's outcome comes back by local broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // The literal is the value of Environment.MEDIA_MOUNTED, so only writable mounted storage
        // passes; any other state shows the no-external-storage toast with the type's name.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An index the playlist rejects yields a null item and the could-not-get toast
                // rather than an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused for every sound type, and the toast names the type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on a device without a phone radio.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the folder and the type travel as intent extras, so the service
                    // needs no reference to this activity.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finishes a storage-permission request. A grant sets the sound for pendingTrackIndex; a
     * denial or an empty result, which Android delivers for an interrupted request, does nothing.
     * Codes other than 1 to 3 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // Cleared after the switch, so a result for any code, including a foreign one, also drops
        // a stale pending request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Returns from the system write-settings screen. The decision uses canWriteSettings rather
     * than resultCode: with access granted and a request pending, the flow continues into the
     * storage-permission step with the same type and track; without access the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (
                        pendingTrackIndex != -1)) {
                    requestStoragePermissionForRingtone(
                            pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looked up from the layout, refreshed by every updatePlaybackUi call and cleared in onStop.
     */
    private SeekBar seekBar;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean textBlinkOn = false;

    // Toggles the current time text on each tick, so it blinks while paused.
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (blinkingView != null) {
                blinkingView.setVisibility(
                        textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Formats the share line for a track. The title is followed by the non-empty album, artist and
     * year in that order, comma separated in parentheses, and remote items add their URI after a
     * space. For example title Song with artist Band and year 1999 gives Song (Band, 1999). With
     * no title only the URI is used. The text always passes through the listening_to format
     * string, even for a null item.
     */
    private String buildListeningText(AudioItem item) {
        String listening = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null
                    && year.length() > 0);
                // The parenthesis is added only when at least one of the three parts is present,
                // so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            itemTitle += artist;
                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle += year;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                listening = itemTitle;
                // The URI is appended only for remote items, so local tracks never expose a path
                // in the shared text.
                if (item.isRemote()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listening = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listening);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws, and the callers here
     * pass only the three types used above.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Picks the icon colours and applies them to the control bar. The unselected colour starts
     * equal to the selected one and, when a toolbar theme exists, becomes the theme's inactive
     * variant of it. Shuffle and repeat use the unselected colour here; every other control uses
     * the selected one. Each view may be absent, so all lookups are null checked.
     */
    private void applyThemeColors(int color) {
        // A colour of -1 means none was given. The icon colour is then the toolbar theme's primary
        // text colour, and it stays unchanged if the theme attribute is missing.
        if (color == -1) {
            int toolbarTheme =
                ThemeHelper.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor =
                    ThemeHelper.getPrimaryTextColor(
                        ThemeHelper.obtainTheme(this, toolbarTheme));
                selectedIconColor = themeColor;
            }

        } else {
            selectedIconColor = color;
        }
        // Without a toolbar theme both colours stay equal, so shuffle and repeat look the same
        // whether on or off.
        unselectedIconColor = selectedIconColor;
        int toolbarTheme =
            ThemeHelper.getAttrResourceId(this,
                R.attr.toolbar_theme);
        // The toolbar theme is looked up a second time because the first lookup happens only when
        // no colour was given.
        if (toolbarTheme != 0) {
            int sameTransparencyColor =
                ThemeHelper.getInactiveColor(ThemeHelper.obtainTheme(this, toolbarTheme),
                    selectedIconColor);
            unselectedIconColor = sameTransparencyColor;
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(selectedIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(selectedIconColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(selectedIconColor);
        }
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Name of the file the playlist manager loads from and saves to, sent with every load, expand
     * and save intent.
     */
    private static final String FILENAME = "Audio461608_playlist.json";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461608_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Produces audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives a light and a dark colour for the toolbar, where -1 marks a missing one. The light
     * colour becomes the control bar background when present, and the dark one goes to
     * applyThemeColors, where -1 means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int lightColor,
                                        final int darkColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout musicControlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the max age with ordinary loads.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Asks the playlist manager service to load the saved file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers a full expand in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.galrino.acc.Audio461608.PlaylistManager.action.LOAD", null,
                this, Audio461608_PlaylistManager.class);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Wires the controls, restores dialog and menu state, and obtains a playlist in one of three
     * ways: a load from the manager when the list is expandable, a direct build from resource
     * arrays when it is not, or the manager's last playlist while the manager is already busy. The
     * playback service is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461608_activity_title);
        // The stub is swapped for the music_controls layout; setInflatedId(NO_ID) lets the
        // inflated view keep the id from its own layout.
        ViewStub genericStub = (ViewStub) findViewById(R.id.music_controls);
        if (genericStub != null) {
            genericStub.setLayoutResource(R.layout.music_controls);
            genericStub.setInflatedId(View.NO_ID);
            View inflated = genericStub.inflate();
            if (inflated == null) {
                genericStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet set, the same lazy pattern
        // updatePlayPauseButtons uses.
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.stop);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        // recyclerView must exist in audio_main; it is used without a null check here and in
        // several handlers below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        // Restores the track-info state. A saved pending item means a fetch was running, which
        // counts as getting track info even when the dialog flag was false.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(
                    KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    KEY_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                    KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                    KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                    KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(
                        KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(
                    KEY_STATUS_TEXT);
            // The restored title is shown at once so the bar is not blank before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(
                    KEY_START_REFRESH_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(
                    KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the playlist and the service are both
            // ready; -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle this screen picks the source itself; when it is already loading
        // or expanding, the screen waits for that broadcast instead of starting another request.
        if (!Audio461608_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio461608_track_types,
                    R.array.Audio461608_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // For example a fresh start passes 86,400,000, while recreating with dialog 2 open
                // or a fetch pending passes 0.
                long maxAgeMillis = (!showingTrackInfo
                    && !gettingTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS
                    : 0L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved shuffle and repeat modes, using the same id string that expandPlaylist
                // uses.
                Playlist.PlaylistExpander pe =
                        new Playlist.PlaylistExpander(this);
                pe.id = "Audio461608/playlist_888671_739462_461608";
                Playlist.PlaylistExpander loaded = pe
                        .fromResources(this, R.array.Audio461608_track_files,
                                R.array.Audio461608_track_titles,
                                R.array.Audio461608_track_descriptions,
                                R.array.Audio461608_track_types);
                loaded.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshAdapter();
            }
        } else {
            // On a first start during a manager run the expandability is worked out again; on
            // recreation the saved flags already hold it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio461608_track_types,
                            R.array.Audio461608_track_files);
            }
            // Shows the spinner for an expand that began before this instance existed; if the menu
            // is not ready yet, the request is kept for onCreateOptionsMenu.
            if (Audio461608_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
            // A recreated screen shows the list that the manager already holds until its broadcast.
            playlist = Audio461608_PlaylistManager.getLastPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));
        // The window service is cast without a check; only the returned display is null checked.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme colour until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * False for a null URL or one equal to lastBadHtml; while lastBadHtml is null every non-null
     * URL passes.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Cancels a running info loader, forgets the pending item and drops the service reference
     * before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // A blink left running by a pause would hold the destroyed activity.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    /**
     * Lazily finds time_current and caches it as blinkingView, so blinking has no effect until the
     * time text has been set once.
     */
    private void setCurrentTimeText(String time) {
        if (blinkingView == null) {
            blinkingView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkingView != null) {
            blinkingView.setText(time);
        }
    }

    /**
     * Same lazy lookup for the total time text.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Keys shared by onSaveInstanceState and onCreate; each put and its matching get must use the
     * same constant.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    /**
     * The pending track-info item is stored under the key GettingTrackInfo.
     */
    private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_START_REFRESH_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Saves the dialog and menu flags and every trackInfo text. The pending item is stored only
     * while a fetch runs, and the scroll offset only while dialog 2 shows with its scroll view, so
     * onCreate reads 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A missing key restores as null, which onCreate reads as no fetch in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position is read here because trackInfoScrollY is otherwise updated only
        // when the dialog is filled.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_REFRESH_WHEN_ACTION_READY,
                refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION,
                needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
                playlistIsExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track when
     * a list exists, in this activity's private preferences; refreshAdapter later scrolls back to
     * listIndex. commit writes synchronously on the calling thread.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or one taller row, and
            // is saved as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Binds the playback service with a START intent, registers the three local receivers, then
     * redraws the controls. The two service flags stop a second bind while one is pending or
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // serviceStarted is set as soon as the bind is requested; serviceBound only once
        // onServiceConnected runs.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent i = new Intent(
                    "com.galrino.acc.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent here and with the play intents below.
            i.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
            bindService(i, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists the five service broadcasts AudioServiceReceiver tells apart by action.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrino.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrino.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrino.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrino.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrino.acc.Audio461608.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // With no service connected yet, this shows a disabled seek bar and the no_track title;
        // onServiceConnected redraws once the service arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids a second write racing its own save or
        // expand.
        if (playlistIsExpandable) {
            if (!Audio461608_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) lets the running pass stop at its next isCancelled check and suppresses its
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again with a fresh START intent. A
        // bind still waiting for its connection, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceStarted) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next lookups find them again in the current
        // layout.
        trackTitleText = null;
        seekBar = null;

        // Clearing the spinner state here means a restart shows no spinner until an expand starts
        // again.
        stopRefreshSpinner();
    }

    /**
     * serviceBound tracks a live connection; serviceStarted tracks a requested bind, connected or
     * not.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * On connect it takes the service from the binder, redraws the controls and reconciles
     * playlists: a same list in the service replaces the local object so both share one instance,
     * an empty or missing service list receives the local one, and a different non-empty list is
     * left playing untouched. Pending auto-play then runs. With no local playlist yet,
     * reconciliation and auto-play wait for refreshAdapter.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // get() on the binder's reference may give null; later uses check audioService before
            // calling it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            isSeekTraceEnabled();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                blinkWhilePaused();
            }
            // Reconciling needs both lists; the mode icons are updated below either way.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over to the service resets focusResumeState to 0 and passes
                        // false for resume on focus gain.
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(shouldAutoResume());
                        shouldAutoResume();
                        PlaylistAdapter pa =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so this screen's list becomes its list.
                    audioService.setPlaylist(playlist);
                    audioService.focusResumeState = 0;
                    audioService.setResumeOnFocusGain(shouldAutoResume());
                }
                shouldAutoResume();
                // An explicit index wins over autoPlayPending, and both are cleared once used so a
                // reconnect does not replay.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects and preloads the named cache files; on disconnect it clears the bound
     * flag and the stored controller.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio461608_cache.dat");
            shouldAutoResume();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceConnectionState = null;
            shouldAutoResume();
        }
    };

    /**
     * Consumed together with autoPlayTrackIndex; when set with no index, track 0 is played once
     * both list and service are ready.
     */
    private boolean autoPlayPending;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheServiceConnectionState;

    /**
     * Switches for the long-press sound entries; the ringtone entry also requires telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    // Constant trace switches that the playback and cache code consults.
    private static boolean isPlaybackTraceEnabled() {
        return true;
    }

    private static boolean isNowPlayingTraceEnabled() {
        return true;
    }

    private static boolean isSeekTraceEnabled() {
        return false;
    }

    /**
     * Always false, so every setResumeOnFocusGain(shouldAutoResume()) call passes false.
     */
    private static boolean shouldAutoResume() {
        return false;
    }

    /**
     * Formats a position in milliseconds for the time texts.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * False for a missing cache service or an empty name; otherwise checks whether the file exists
     * at the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns the seek bar and current time to zero without touching the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the blink task, which toggles the current time on each tick.
     */
    private void blinkWhilePaused() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Reads the modes from preferences rather than from the playlist, so the icons follow the last
     * choice saved by setShuffleMode or setRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; a service with no list simply receives the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.now();
                // If the service still plays the list on screen, only its player state is copied
                // across. Otherwise the new list must be the same list as the service's, or the
                // method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the new playlist's item at that
                    // index matches what the service reports as current. Otherwise the track is searched for in
                    // the new playlist, first as the same item and then by URI alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When the search finds nothing the index is -1 and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list reports the same player state as the service before it is handed
                // over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.focusResumeState = 0;
        }
    }

    /**
     * Context menu items use the group id for the action and the item id for the track position,
     * as added in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no track and goes straight to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case RINGTONE_CONTEXT:
                    if (ringtoneEnabled) {
                        // Setting a sound takes two permission steps in order: write-settings
                        // access first, through the system screen when missing, then storage
                        // permission. Notification and alarm follow the same shape with their own
                        // request codes.
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(
                                    PERMISSION_REQUEST_RINGTONE,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_RINGTONE,
                                    itemId);
                        }
                        return true;
                    }
                    break;
                case NOTIFICATION_CONTEXT:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(
                                    PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                    itemId);
                        }
                        return true;
                    }
                    break;
                case ALARM_CONTEXT:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(
                                    PERMISSION_REQUEST_ALARM_SOUND,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_ALARM_SOUND,
                                    itemId);
                        }
                        return true;
                    }
                    break;
                // Shares the track's listening text as plain text; when that text is empty the app
                // name is used instead.
                case SHARE_CONTEXT:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist
                                    .getItem(itemId);
                            if (audioItem != null) {
                                String listening = buildListeningText(audioItem);
                                String toShare =
                                    ((listening.length() == 0) ?
                                        getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameId))
                                        : listening);

                                intent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        toShare);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACKINFO_CONTEXT:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            ai.trackType.isLiveStream();
                            // Showing dialog 3 runs onPrepareDialog, which starts the loader for
                            // this item.
                            pendingTrackInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                // Both play entries start the given position through playTrackAt.
                case PLAY_CONTEXT:
                case PLAY_SELECTED_CONTEXT:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_CONTEXT:
                    // Pause and stop act only on the track now playing from this list; on any
                    // other row they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);
                        intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_CONTEXT:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.focusResumeState = 0;
                        audioService.setResumeOnFocusGain(false);
                        intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Queues a download that plays the track when finished. The play intent, carrying
                // the list id, the manager's action prefix, the title and a second PendingIntent
                // for the manager's load intent, is wrapped in a PendingIntent for the service.
                // Live streams and tracks that are not cacheable are skipped.
                case CACHE_AND_PLAY_CONTEXT:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isCacheable() && !ai.trackType.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator; two
                            // PendingIntents with the same request code and matching intents would
                            // be treated as one.
                            int requestCode = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String title = ai.title;
                            intent = new Intent("com.galrino.acc.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.galrino.acc.extra.TRACK_INDEX",
                                    itemId);
                            intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                intent.putExtra("com.galrino.acc.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            }
                            intent.putExtra("com.galrino.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio461608_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.galrino.acc.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio461608_PlaylistManager.createLoadIntent(
                                    this, FILENAME);
                            intent.putExtra(
                                    "com.galrino.acc.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode,
                                            intent, 0);
                            if (pendingIntent != null) {
                                // Without a connected cache service the same request is sent as a
                                // DOWNLOAD intent carrying the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(
                                            ai.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.galrino.acc.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.galrino.acc.extra.FROM_URI",
                                            ai.uri);
                                    downloadIntent.putExtra(
                                            "com.galrino.acc.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.galrino.acc.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                // A null PendingIntent ends here with a toast and no download.
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Downloads without autoplay, through the connected service or a DOWNLOAD intent.
                case CACHE_CONTEXT:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isCacheable() && !ai.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri);
                            } else {
                                intent = new Intent(
                                        "com.galrino.acc.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galrino.acc.extra.FROM_URI",
                                        ai.uri);
                                intent.putExtra("com.galrino.acc.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the connected cache service; without it nothing happens.
                case UNCACHE_CONTEXT:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Resets the saved position to 0. For the track playing from this list it also
                // seeks the player to 0; the cache service's stored progress is cleared whenever
                // that service is connected. The list is redrawn only when one of these ran.
                case RESET_POSITION_CONTEXT:
                    if (audioService != null && playlist != null) {
                        boolean draw = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.focusResumeState = 0;
                            audioService.setResumeOnFocusGain(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            draw = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            draw = true;
                        }
                        if (draw) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the connected service, or with a DELETE intent
                // when none is connected.
                case DELETE_CACHE_CONTEXT:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(ai.uri);
                            } else {
                                intent = new Intent(
                                        "com.galrino.acc.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galrino.acc.extra.FROM_URI",
                                        ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true, even when a guard skipped its action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem ai = playlist.getItem(position);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(TRACKINFO_CONTEXT, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is hidden on devices without telephony, matching the check in
        // setRingtoneFromTrack.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_CONTEXT, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(NOTIFICATION_CONTEXT, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ALARM_CONTEXT, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_CONTEXT, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it reports
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending pair, then asks the user; OK opens the system write-settings screen for
     * this package, and its return is handled by onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType,
                                                int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                i.setData(
                                        Uri.parse("package:com.galrino.acc"));
                                startActivityForResult(i,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Puts the progress view on the refresh item when it exists; otherwise records that the
     * spinner should start when onCreateOptionsMenu finds the item.
     */
    private void startRefreshSpinner() {
        boolean startWhenActionReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startWhenActionReady = false;
        } else {
            startWhenActionReady = true;
        }
        refreshSpinning = startWhenActionReady;
    }

    /**
     * Restores the plain refresh icon and clears any waiting request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Inflates the menu, pins the share action when enabled, and keeps the refresh item only for
     * an expandable list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing off the share item is removed entirely rather than hidden.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set or cleared here, which later spinner calls depend on.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner requested before the menu existed, for example by onCreate during a
            // running expand.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the menu actions. matched false sends the item on to the superclass, which happens
     * for the shuffle items and for the repeat items when no playlist exists; the method returns
     * false only when neither handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean matched = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                matched = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                matched = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                // Prefers the service's now-playing text when a track is prepared, adding the URI
                // for remote items; then the current track of this list; and the app name as the
                // last resort.
                String toShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String stream = audioService.getNowPlayingText();
                    if (stream != null && stream.length() > 0 && !stream.equals(
                            getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, stream);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += audioItem.uri;
                    }
                } else if (playlist != null && playlist
                        .getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    toShare = buildListeningText(currentItem);
                }
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                matched = false;
                break;
        }
        // Handled items return true without consulting the superclass.
        if (!matched && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so the ticks
     * follow changes made by the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One file holds both saved modes; any code that opens this name reads the same values.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.galrino.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored name that is not a constant
     * makes valueOf throw. The fallbacks below apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String state = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(state);
        }
        // Falls back to the local list, then the service, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String state = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(state);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the unselected colour; SHUFFLE
     * keeps the current image and uses the selected colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = unselectedIconColor;
                    break;
                case SHUFFLE:
                    color = selectedIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, saves it and updates the icon.
     * Turning shuffle on shuffles the local list and shuffles the service's list too unless it
     * already has the same track order, so one object shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Turning shuffle off only changes the mode flag; neither list is reordered here.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null
                        && servicePlaylist.hasSameTrackOrder(playlist);
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE",
                        mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the unselected colour, ONE_TRACK the repeat-one icon in
     * the selected colour, and ALL_TRACKS the plain icon ending with the selected colour from the
     * SRC_IN call after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = unselectedIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = selectedIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeHelper.getAttrColor(this,
                                    R.attr.colorPrimary));
                    color = selectedIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedIconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, saves it and shows the
     * optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE",
                        mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Handles the playback service's broadcasts. STATE_CHANGED maps the player state to buttons,
     * blinking and title; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds a different list, so another
            // screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galrino.acc.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName =
                    intent.getStringExtra(
                            "com.galrino.acc.extra.STATE");
                intent.getIntExtra(
                        "com.galrino.acc.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlayerState.valueOf(
                        stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // On stop the title is cleared unless it already reads no_track.
                        if (statusText != null
                            && !statusText.equals(
                                    getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackTraceEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // A pause keeps the last position and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkWhilePaused();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their play markers follow the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galrino.acc.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Without a seek bar the position is dropped.
                if (seekBar != null) {
                    int seekPos = intent
                        .getIntExtra("com.galrino.acc.extra.SEEK_POSITION",
                                0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(formatTime(seekPos));
                    return;
                }
                isSeekTraceEnabled();
                return;
            }
            if ("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                isNowPlayingTraceEnabled();
                String newText = intent
                        .getStringExtra("com.galrino.acc.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text is blanked while the player is
                // stopped and the title is not already no_track, matching the Stopped branch.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(
                                getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
                return;
            }
            // TRACK_CHANGED is registered but needs nothing here; only ERROR changes the title.
            if (!"com.galrino.acc.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrino.acc.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra(
                                "com.galrino.acc.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldAutoResume();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galrino.acc.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.galrino.acc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager results into screen updates. LOADED and EXPANDED both adopt the manager's last
     * playlist with the saved modes, sync the service and refresh the list; LOADED also saves it
     * back and EXPANDED stops the spinner. NOT_LOADED starts an expand, so a failed load ends in
     * EXPANDED or an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;

            if ("com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // syncService stays true only when a service exists and either has no list or
                // holds the same list shown before this broadcast; the check runs before playlist
                // is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio461608_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    // After syncServicePlaylist the list is handed over again with
                    // focusResumeState reset; a service playing another list is left alone.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.focusResumeState = 0;
                    }
                    isPlaybackTraceEnabled();
                    updatePlaybackUi();
                    isSeekTraceEnabled();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        blinkWhilePaused();
                    }
                    shouldAutoResume();
                }
            } else if ("com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to building the list afresh.
                expandPlaylist();
            } else if ("com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio461608_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.focusResumeState = 0;
                    }
                    shouldAutoResume();
                }
                stopRefreshSpinner();
            } else if (!"com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.galrino.acc.Audio461608.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING needs action, because the spinner started by expandPlaylist
                // would otherwise keep running; an unknown status name makes valueOf throw.
                String result = intent
                        .getStringExtra("com.galrino.acc.PlaylistManager.extra.STATUS");
                if (result != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records statusText even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Moves the local current index, then, when the adapter has that item and a service exists,
     * gives the service this list and sends a play intent for the index. If the service is not
     * bound the same intent also binds it; otherwise the controls are redrawn at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter pa =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                pa != null ? pa.getItem(trackIndex)
                        : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.focusResumeState = 0;
            audioService.setResumeOnFocusGain(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forgetting the title view makes updatePlaybackUi treat the title as unset and take
            // the service's now-playing text.
            trackTitleText = null;
            // The redraw is left to onServiceConnected when a new bind is made.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrino.acc.Audio461608.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461608_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461608/playlist_888671_739462_461608";
        expander.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        // A bare list with the same id and modes is stored as the manager's last playlist before
        // the expand intent is sent.
        Audio461608_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra(
                "com.galrino.acc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461608_track_files);
        intent.putExtra(
                "com.galrino.acc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461608_track_titles);
        intent.putExtra(
                "com.galrino.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461608_track_descriptions);
        intent.putExtra(
                "com.galrino.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461608_track_types);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", FILENAME);

        intent.putExtra("com.galrino.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, restores the saved
     * scroll row, then runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter a = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio461608);
            recyclerView.setAdapter(a);
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // An auto-play starts only if the service is stopped, or paused on another list; a pending
        // index is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * True when the service holds the same list as this screen, whatever its player state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Redraws the seek bar, times, title and buttons from the service. With the service absent or
     * on another list, everything is reset to zero and no_track. While playing it posts
     * progressUpdater one second later, which keeps rescheduling itself as long as playback
     * continues.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration serves as the seek bar maximum and, formatted, as the total
                    // time.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null || statusText == null
                        || statusText.equals(
                                getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int length = audioService.getDuration();
                    time = "0:00";
                    if (length != -1) {
                        time = TimeFormatter.format(length);
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each redraw. Only user drags seek, and only while
                // the service holds this list, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(
                                            formatTime(progress));
                                    }
                                }
                            }
                        });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause only when playing is true and the service holds
     * this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hands the current list to the manager as its last playlist, then asks it to write FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrino.acc.Audio461608.PlaylistManager.action.SAVE", null,
                this, Audio461608_PlaylistManager.class);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", FILENAME);
        Audio461608_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops any blink and makes the time text visible again.
     */
    private void startBlinking() {
        if (blinkTask != null && blinkingView != null) {
            blinkTask.stop();
            blinkingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Refreshes the seek bar and time once a second while playing; a position of -1 shows 0:00. It
     * stops rescheduling when playback ends or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = formatTime(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekTraceEnabled();
            }
        }
    };

    /**
     * Play gives the service this list and plays its current index, or 0 without a list. Prev and
     * next go to the service when it holds this list and otherwise only move this list's
     * selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.focusResumeState = 0;
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        // The index comes from the local list.
                        int trackIndex = playlist != null ? playlist
                                .getCurrentIndex() : 0;
                        intent.putExtra(
                                "com.galrino.acc.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE",
                                0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Without service playback only the highlighted row moves, and the list is
                        // redrawn to show it.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(
                                audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE with a toast for the new mode.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode =
                        getSavedShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode =
                            getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set in onCreate and used by most handlers without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back from the stopped state, an expandable list is refreshed by the route matching the
     * manager's stored status: expanding again after an expand, or reloading with the one-day max
     * age after a save. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio461608_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Reloads the content ad into its layout when the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Reconciles the cache entries of the playlist with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * activity must be set before execute; doInBackground reads its fields on a worker thread.
         */
        Audio461608 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a playback service it also matches cache statuses to the player; without one it
            // only fixes download flags.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isAllowed();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            // currentItem is AudioItem.empty() when the service plays another
                            // list, so no row counts as current then.
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A row marked downloaded whose file is gone, or whose storage is
                                // not allowed, loses the flag. A row with DOWNLOADED status but no
                                // flag gets the flag when its file exists, otherwise its status
                                // drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued rows start downloading when auto-download is on; a row
                                // still marked PLAYING or STREAMING that is no longer the
                                // service's current track becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are checked, using the same rules
                    // as the branch above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed tells onPostExecute whether to redraw the list.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
