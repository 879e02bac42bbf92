package com.galrino.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio461547_PlaylistManager extends IntentService {
    /**
     * Kept both in this field and in shared preferences; volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by CANCEL and never reset, so later LOAD and EXPAND requests in this
     * instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Volatile so onStartCommand and onDestroy on the main thread see the loader and expander that
     * the worker thread last created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Audio461547_PlaylistManager() {
        super("Audio461547_PlaylistManager");
    }

    /**
     * The trailing dot matters: dropping it gives the shared preferences file name used by
     * readStatus and setStatus.
     */
    public static String getActionPrefix() {
        return "com.galrino.acc.Audio461547.PlaylistManager.";
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context The Context to create the intent from
     * @param filename The playlist file name
     * @return The intent that loads the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.galrino.acc.Audio461547.PlaylistManager.action.LOAD", null,
                context, Audio461547_PlaylistManager.class);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", filename);
        // Zero accepts a playlist file of any age.
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist The playlist to set as currently loaded
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the currently loaded playlist.
     *
     * @return The currently loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads shared preferences and determines if the saved value matches expanding status
     *
     * @param context The Context to read shared prefs from
     * @return True if playlist manager is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads shared preferences and determines if the saved value matches loading or expanding status
     *
     * @param context The Context to read shared prefs from
     * @return True if playlist manager is loading or expanding, false otherwise
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads shared preferences and determines if the saved value matches saving or expanding status
     *
     * @param context The Context to read shared prefs from
     * @return True if playlist manager is saving or expanding, false otherwise
     */
    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the last saved status from shared preferences.
     *
     * @param context The Context to read shared prefs from
     * @return Status from shared prefs
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        // A stored value that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException; a missing key gives UNKNOWN.
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }


    /**
     * Loads a playlist from a file, unless it is older than the given maximum age.
     *
     * @param filename the playlist file name.
     * @param maxAge maximum age in milliseconds; zero or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the file's age leaves out how long the read
                // itself takes.
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A cancelled read returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = now - loader.timestamp;
                // Example: a file saved 3,600,000 ms ago with maxAge 86,400,000 is FRESH; a future
                // timestamp gives a negative age and is STALE unless maxAge is zero or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file and broadcasts the result.
     *
     * @param playlist The playlist to save
     * @param filename The file name to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the write keeps onDestroy from cancelling the loader partway
        // through writing.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.galrino.acc.Audio461547.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Same file and STATUS key that readStatus reads; commit is synchronous, so the value is
        // stored before this method returns.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
                editor.putString("STATUS", status.name()).commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galrino.acc.Audio461547.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so setStatus must be called before an error is reported.
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Expands the given playlist with the tracks from the given string array resources,
     * broadcasts the result and optionally saves the expanded playlist.
     */
    private void expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean shouldSave, String filename){
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        Playlist newPlaylist = null;

        // A CANCEL that arrived before this point skips the expansion and reports
        // CANCELLED_EXPANDING.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources resources = getResources();
            if(resources != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    // Each array comes from a resource id in the intent; a missing extra gives id
                    // 0, which getStringArray rejects with Resources.NotFoundException.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.source = playlist.source;
                    expander.options = playlist.options;
                    expander.info = playlist.info;
                    expander.extras = playlist.extras;
                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // Checked after expanding as well, since a CANCEL or onDestroy can stop the expander while
        // it runs.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        }

        if(newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null) {
                Intent intent = new Intent();
                intent.setAction("com.galrino.acc.Audio461547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the PLAYLIST_EXPANDED intent is built and passed on, so
                // getLoadedPlaylist already returns the expanded playlist.
                loadedPlaylist = newPlaylist;
                intent.putExtra("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(intent);
            }

            if(shouldSave){
                savePlaylist(newPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a read, or a write outside SAVING status, is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrino.acc.Audio461547.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so isLoading is already true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit.
                final long maxAge = intent.getLongExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over a result: even a loaded playlist is
                    // neither stored nor announced, and CANCELLED_LOADING is reported.
                    if(cancelled
                            || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if(newPlaylist != null){
                        if (newPlaylist != null) {
                            Intent intentComplete = new Intent();
                            intentComplete.setAction("com.galrino.acc.Audio461547.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            intentComplete.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", filename);
                            intentComplete.putExtra("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(intentComplete);
                        }
                    }else{
                        // Reached for NOT_FOUND, STALE or ERROR_LOADING; the status extra tells them
                        // apart.
                        Intent nullIntent = new Intent();
                        nullIntent.setAction("com.galrino.acc.Audio461547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        nullIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        nullIntent.putExtra("com.galrino.acc.PlaylistManager.extra.STATUS", status.name());
                        nullIntent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(nullIntent);
                    }
                }
            } else if ("com.galrino.acc.Audio461547.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before reading the extras so isExpanding, isLoading and isSaving all return
                // true during the expansion.
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = intent.getIntExtra("com.galrino.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.galrino.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.galrino.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.galrino.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME");
                // An empty filename never saves, but a missing one with the flag set reaches
                // savePlaylist and ends in ERROR_SAVING.
                boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.galrino.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                expandPlaylist(loadedPlaylist, filesResId, titlesResId,
                        descriptionsResId, trackTypesResId, shouldSave, filename);
            } else if ("com.galrino.acc.Audio461547.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.galrino.acc.Audio461547.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread as soon as the intent arrives rather than queuing behind the
        // current request like onHandleIntent, so a running load or expansion can be stopped.
        if(intent != null && "com.galrino.acc.Audio461547.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
