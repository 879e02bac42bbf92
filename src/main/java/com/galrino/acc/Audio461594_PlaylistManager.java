/*
 * Runs playlist jobs (load, expand and save) one at a time on the IntentService worker thread,
 * keeps the current playlist in a static field that callers read, and reports each outcome as a
 * local broadcast. Every status change is also written to private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can query it from any ContextWrapper. LOAD reads a
 * file through PlaylistLoader and publishes the result. EXPAND needs loadedPlaylist to be set
 * first, by a LOAD or by setLoadedPlaylist; it builds a new playlist from four string-array
 * resources and can then save it. CANCEL is caught in onStartCommand on the main thread and sets
 * flags that the worker checks after each step.
 */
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

public class Audio461594_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a service instance. It is replaced only after a successful load or
   * expansion, or through setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel the current job.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Only a CANCEL intent sets this, and nothing in this instance resets it. Once set, any later
   * LOAD or EXPAND handled by the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy used to fill error broadcasts; setStatus also persists it for the static
   * readers.
   */
  private volatile PlaylistStatus status;
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.galrino.acc.Audio461594.PlaylistManager", Context.MODE_PRIVATE);
    // A missing key yields UNKNOWN. valueOf throws if the stored text is not a constant name, but
    // setStatus only ever writes name() values.
    return (preferences == null) || (!preferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  
  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.galrino.acc.Audio461594.PlaylistManager.action.LOAD", null, context, Audio461594_PlaylistManager.class);
    intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 turns off the age check in loadPlaylist, whereas an intent without this
    // extra gets one day (see onHandleIntent).
    intent.putExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public Audio461594_PlaylistManager()
  {
    super("Audio461594_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  public static String getPrefix()
  {
    return "com.galrino.acc.Audio461594.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    // EXPANDING counts as loading, and isSaving below also counts it as saving, because an
    // expansion may end in a save.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status name so receivers can tell which failure occurred, for example NOT_FOUND
    // versus CANCELLED_LOADING.
    intent.putExtra("com.galrino.acc.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // Stored in the field before the read starts, so a CANCEL arriving in onStartCommand can stop
    // this read partway through.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before the read, so age is measured from the start of loading. For
        // example, with maxAge 86400000 and a file stamped two days earlier, age is 172800000,
        // which exceeds maxAge, so the result is STALE and null.
        long now = System.currentTimeMillis();
        this.loader.readFile(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled read returns null without a new status; the caller's cancel check then
        // decides what is broadcast. A failed read sets ERROR_LOADING.
        if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Both exception paths end here with playlist still null, so the caller sends
      // PLAYLIST_NOT_LOADED with this status.
      setStatus(failure);
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty name skips the write and falls through to ERROR_SAVING
    // with an error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field, so onDestroy sees this writer. It does not cancel it, because status
      // is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.writeFile(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        // Falls through to ERROR_SAVING below.
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // commit writes synchronously, so static readers see the new status as soon as this returns.
    SharedPreferences preferences = getSharedPreferences("com.galrino.acc.Audio461594.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, because every result is sent through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is left alone while saving, so destroying the service does not cut off a write.
    // Pending or running loads and expansions are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.galrino.acc.Audio461594.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the name is checked, so isLoading reports true for the whole job.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation is checked after loading and overrides whatever loadPlaylist returned. Any
        // of the three flags counts.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        if (playlist == null)
        {
          Intent result = new Intent();
          result.setAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          result.addCategory(Intent.CATEGORY_DEFAULT);
          result.putExtra("com.galrino.acc.PlaylistManager.extra.STATUS", this.status.name());
          result.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(result);
          return;
        }
        if (playlist != null)
        {
          Intent result = new Intent();
          result.setAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_LOADED");
          result.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast, so receivers calling getLoadedPlaylist get the new
          // playlist.
          loadedPlaylist = playlist;
          result.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", fileName);
          result.putExtra("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(result);
        }
        return;
      }
      if ("com.galrino.acc.Audio461594.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // The four ids default to 0. getStringArray throws Resources.NotFoundException for an id
        // that does not name a string array, so a caller must supply all four.
        int filesResId = intent.getIntExtra("com.galrino.acc.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.galrino.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.galrino.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.galrino.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME");
        // A null name passes this test. The later save then ends in ERROR_SAVING through
        // savePlaylist's null check.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.galrino.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A cancel that arrived before expansion starts skips the expansion entirely.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander currentExpander = this.expander;
              // Only id and title go through the constructor, so source, info, extras and options
              // are copied across to keep them in the expanded playlist.
              currentExpander.source = playlist.source;
              currentExpander.info = playlist.info;
              currentExpander.extras = playlist.extras;
              currentExpander.options = playlist.options;
              expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel during expand overrides a built result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent result = new Intent();
            result.setAction("com.galrino.acc.Audio461594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, as in the LOAD branch.
            loadedPlaylist = expandedPlaylist;
            result.putExtra("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(result);
          }
          // The save runs after PLAYLIST_EXPANDED is sent, so receivers get that first and then
          // PLAYLIST_SAVED or an error.
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.galrino.acc.Audio461594.PlaylistManager.action.SAVE".equals(action))
      {
        // If loadedPlaylist is null, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.galrino.acc.Audio461594.PlaylistManager.action.CANCEL".equals(action)) {
        return;
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread while onHandleIntent may be busy, so a CANCEL takes effect at once
    // instead of waiting in the queue behind the current job.
    if ((intent != null) && ("com.galrino.acc.Audio461594.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // Every intent, CANCEL included, still goes to the superclass for queuing; onHandleIntent
    // returns at once for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
