/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file with an optional age limit, expanding the last playlist with tracks from four
 * string-array resources, and saving it. Each job records its progress through setStatus, which
 * keeps the status both in a field and in private shared preferences, so the static isXxx helpers
 * can read it from any context. Results go out as local broadcasts carrying the filename, the
 * playlist id or a status name. A static lastPlaylist links the steps: a successful load or expand
 * stores it, and expand and save read it. Cancel requests act in onStartCommand on the calling
 * thread, setting volatile flags that the worker checks.
 */
package com.galrino.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461608_PlaylistManager extends IntentService {
    /**
     * The four ACTION names select the job in onHandleIntent; in this class only LOAD has a
     * factory method.
     */
    private static final String ACTION_CANCEL = "com.galrino.acc.Audio461608.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.galrino.acc.Audio461608.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.galrino.acc.Audio461608.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.galrino.acc.Audio461608.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * the same process get them; each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR = "com.galrino.acc.Audio461608.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.galrino.acc.Audio461608.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrino.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.galrino.acc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.galrino.acc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrino.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers can
     * turn it back into the enum with valueOf.
     */
    static final String EXTRA_STATUS = "com.galrino.acc.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.galrino.acc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrino.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file holding the last status under STATUS_KEY; it outlives the service instance,
     * so queries made after the service stops return the final status of the last job.
     */
    private static final String PREFERENCES_NAME = "com.galrino.acc.Audio461608.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * handled by a later instance in the same process.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Used when a LOAD intent lacks the max-age extra; one day is 86,400,000 ms.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio461608_PlaylistManager() {
        super("Audio461608_PlaylistManager");
    }
    /**
     * Passes a max age of 0, which load treats as no age limit, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461608_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the load is cancelled, the loader failed, the file is stale or missing, or
     * an I/O error occurs. After a cancel the status stays LOADING; a reported failure sets
     * ERROR_LOADING.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist playlist = null;
        // The loader is kept in the field before reading, so a cancel from onStartCommand or
        // onDestroy can reach it during the read.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) { return playlist; }
        try {
            // The time is taken before readFile() so that the age counts from when the request
            // started.
            long start = System.currentTimeMillis();
            playlistLoader.readFile(this, filename);
            // A cancelled read returns null without setting a status here; onHandleIntent then
            // sees the cancel through isCancelled.
            if (!playlistLoader.isCancelled()) {
                if (playlistLoader.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return playlist; }
                long age = start - playlistLoader.timestamp;
                // Staleness applies only when maxAge is above 0. With the one-day default, start
                // 100,000,000 and timestamp 10,000,000 give age 90,000,000, above 86,400,000, so
                // the result is STALE; a timestamp later than start gives a negative age and is
                // also STALE.
                if ( maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks its cancel
                // flags, so it is told even when the job is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            return playlist;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }
    /**
     * Reads the status written by setStatus, or UNKNOWN when nothing has been stored yet; the
     * stored text must be a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * The ACTION_ and BROADCAST_ names begin with this prefix; the EXTRA_ keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.galrino.acc.Audio461608.PlaylistManager.";
    }
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    /**
     * A missing playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast, and nothing is written.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets onDestroy see the writer; its SAVING check then leaves the
        // write running instead of cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.writeFile(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling isSavingOrExpanding
                // already sees the save as finished.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Updates the field and writes the name with commit(), which returns only after the write
     * completes, so the stored status is current before the job moves on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Always carries the current status name so receivers can tell which step failed; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null ) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null ) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    /**
     * These checks read only the stored status, so they work from any context without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because IntentService calls onCreate before any onHandleIntent, and every
        // broadcast sent by this class relies on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save under way is not cancelled, so a file write is not cut off when the service
        // stops.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent may be handed a null intent, which is ignored.
        if (intent == null) { return; }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored even before the filename is checked; a null or empty name turns it
            // into ERROR_LOADING below.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to the one-day default; createLoadIntent always sets 0
            // instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = load(filename, maxAgeMillis);
                // Cancel is checked before the result, so a cancel flag seen after load returned
                // still yields CANCELLED_LOADING, and lastPlaylist is not replaced.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null ) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Kept for later EXPAND and SAVE intents, which read it through
                        // getLastPlaylist.
                        setLastPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expanding needs a playlist from an earlier load or expand in this process; without
            // one the job ends as ERROR_EXPANDING.
            Playlist lastPlaylist = getLastPlaylist();
            String playlistId = null;
            if (lastPlaylist != null) {
                playlistId = lastPlaylist.id;
                // All four resource ids must name string arrays; a missing extra gives 0, which
                // getStringArray does not accept.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, and save then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before expanding starts ends the job here, with the last
                // playlist's id in the error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                }
                else if (lastPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the id and title of the last playlist.
                        playlistExpander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source, info, extras and options
                            // of the last playlist. Only its tracks come from the four arrays.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.source = lastPlaylist.source;
                            expander.info = lastPlaylist.info;
                            expander.extras = lastPlaylist.extras;
                            expander.options = lastPlaylist.options;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander's own cancel flag is checked first, so a cancel during the expand
                // outranks any playlist it returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The save that follows writes this expanded playlist, and its SAVED broadcast
                    // comes after PLAYLIST_EXPANDED.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setLastPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        save(playlist, filename);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever getLastPlaylist holds; if no load or expand has stored one, save
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = getLastPlaylist();
            save(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the job in progress.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf leads to onDestroy, which cancels a pending or running loader or expander
            // again unless a save is under way.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
