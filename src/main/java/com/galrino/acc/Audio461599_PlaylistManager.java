package com.galrino.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages playlists. It handles loading, expanding and saving of playlists in a background thread. Loading
 * and expanding of playlists can be interrupted by a cancel command. Running loaders and expanders are cancelled when the
 * service is destroyed.
 * @see Playlist
 */

public class Audio461599_PlaylistManager extends IntentService
{
    // The playlist on which actions in this service are performed.
    private static Playlist currentPlaylist;
    // Local broadcast manager
    private LocalBroadcastManager broadcaster;
    // The loader that loads and saves playlists.
    private volatile Playlist.PlaylistLoader playlistLoader;
    // The expander that expands playlists.
    private volatile Playlist.PlaylistExpander playlistExpander;
    // Playlist manager status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // true if loading or expanding was cancelled, false otherwise.
    private volatile boolean cancelled;

    // A prefix for all actions used by PlaylistManager.
    private static final String ACTION_PREFIX = "com.galrino.acc.Audio461599.PlaylistManager.";
    // A prefix for all extras used by PlaylistManager.
    private static final String EXTRA_PREFIX = "com.galrino.acc.PlaylistManager.";

    // The service command to load a playlist.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // The service command to expand a playlist.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // The service command to cancel loading or expanding of a playlist.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // The service command to save an existing playlist.
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // The intent broadcast when an error occurred (loading, expanding or saving).
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // The intent broadcast when a playlist has been loaded.
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // The intent broadcast when a playlist could not be loaded.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // The intent broadcast when a playlist has been expanded.
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // The intent broadcast when a playlist has been saved.
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // The name of the SharedPreferences where persistent data is saved for use across sessions.
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.galrino.acc.Audio461599." + "PlaylistManager";
    // The name of the shared preference containing the status of the PlaylistManager.
    private static final String PLAYLIST_MANAGER_STORED_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /*
     * Default maximum age of a cached playlist in milliseconds. The value is set to 24 hours.
     */
    final private static long MAX_CACHE_AGE_MILLISECS = 24 * 3600 * 1000;

    /*
     * Creates an IntentService.
     */
    public Audio461599_PlaylistManager()
    {
        // The name labels the single worker thread; IntentService runs onHandleIntent there, so
        // commands are handled one at a time in arrival order.
        super("Audio461599_PlaylistManager");
    }

    /**
     * Creates an Intent for loading a playlist file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio461599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set explicitly because an intent without this extra falls back to
        // MAX_CACHE_AGE_MILLISECS (86,400,000 ms) in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        /*
         * 0 means that the age of the playlist is not checked.
         */
        return intent;
    }

    /*
     * Attempts to load the Playlist from a file. Returns the Playlist if the playlist was successfully loaded and the difference
     * between the current system time and the timestamp of the loaded file is within maxAgeMillisecs, or maxAgeMillisecs is 0.
     * The status is set to STALE, FRESH, NOT_FOUND or ERROR_LOADING accordingly.
     *
     * @param filename the name of the playlist file.
     * @param maxAgeMillisecs the maximum age in milliseconds of a cached playlist, 0 for no limit.
     * @return the Playlist if it was loaded and not too old, and null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist result = null;
    	// Kept in a volatile field so onStartCommand and onDestroy, on the main thread, can cancel
    	// the load running on the worker thread.
    	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) try
		{
			// The clock is read before loading, so the time spent reading the file does not add to
			// the playlist's age.
			long nowMillisecs = System.currentTimeMillis();
			playlistLoader.readFile(this, filename);
			// A cancelled load returns null and leaves the status as the caller set it (LOADING); a
			// failed one sets ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
			{
				//nothing (cancelled loading).
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else
			{
				//Is the playlist older than the maximum age?
				boolean tooLate;
				long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
				// A max age of 0 disables the check, and a timestamp in the future counts as
				// stale. Example: with a max age of 86,400,000 and a file saved 90,000,000 ms ago,
				// the status is STALE and null is returned.
				tooLate = maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
				if (tooLate)
				{
					// No playlist is returned, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED
					// with status STALE.
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// The audio service receives the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					result = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					//hand the playlist to the audio service.
					AudioService.onPlaylistLoaded(result);
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// Caught ahead of IOException, its superclass, so a missing file is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return result;
    }

    /**
     * Returns the last saved status of the manager, even if the PlaylistManager service is not
     * running. If no status was stored before, UNKNOWN is returned.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
    			Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STORED_STATUS))
    	{
    		// The stored value is an enum constant name written by setStatus; valueOf throws
    		// IllegalArgumentException for any other string.
    		result = PlaylistStatus.valueOf(preferences.getString(
    				PLAYLIST_MANAGER_STORED_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }

    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	// Static, so it outlives a service instance; the next EXPAND or SAVE command works on this
    	// playlist.
    	currentPlaylist = playlist;
    }

    /**
     * Saves playlist to the file with filename and sets the status accordingly.
     * @param playlist the playlist to save.
     * @param filename the name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean saved = false;
    	// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
    	// an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Set before the attempt; only an IOException clears it, so a successful save sends no
    		// error broadcast.
    		saved = true;
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) try
			{
				playlistLoader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast success
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				saved = false;
			}
    	}
    	if (!saved)
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }

    /**
     * Sets the status of the PlaylistManager and saves it to the SharedPreferences.
     */
    private void setStatus(PlaylistStatus status)
    {
    	// commit() writes before returning, so a static getStatus call sees the new value at once,
    	// even after the service has stopped.
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null)
    		{
    			editor.putString(PLAYLIST_MANAGER_STORED_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Broadcasts an intent to signal that a error happened (associated with either filename or playlistId) and that our status
     * has a certain value.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the error status before calling, so this extra carries the reason, for
		// example CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the Playlist that is currently being managed.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * Checks if the PlaylistManager is currently expanding its managed Playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	// Reads the persisted status, so it reports the last step written even when the service is
    	// not running.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is currently loading or expanding its managed Playlist.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is currently saving or expanding its managed Playlist.
     */
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Initializes the service.
     */
    @Override
    public void onCreate()
    {
    	// Obtained before any command is handled, since every result is sent through this local
    	// broadcaster.
    	super.onCreate();
    	//get the local broadcast manager
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Destroys the service.
     */
    @Override
    public void onDestroy()
    {
		//tell a busy loader to cancel, unless a playlist is being saved.
    	if (status != PlaylistStatus.SAVING)
    	{
    		if (playlistLoader != null)
    		{
    			if (playlistLoader.isPending() || playlistLoader.isRunning())
    			{
    				playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
    			}
    		}
    	}
    	//cancel a busy expander.
    	if (playlistExpander != null)
    	{
    		if (playlistExpander.isPending() || playlistExpander.isRunning())
    		{
    			playlistExpander.cancel();
    		}
    	}
    	// Cancellation is requested before super.onDestroy stops the worker thread's looper.
    	super.onDestroy();
	}

    /**
     * Handles and processes a command Intent to load, expand or save a playlist. A broadcast is sent
     * to signal the result of loading, expanding and saving.
     *
     * @param commandIntent the intent containing a command.
     */
    @Override
    protected void onHandleIntent(Intent commandIntent)
    {
        if (commandIntent != null)
        {
            final String action = commandIntent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	String filename;
            	//update our status.
            	setStatus(PlaylistStatus.LOADING);
            	filename = commandIntent.getStringExtra(EXTRA_FILENAME);
            	// An absent extra means a 24-hour limit; the 0 set by createLoadIntent means no
            	// limit.
            	long maxAgeMillisecs = commandIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			MAX_CACHE_AGE_MILLISECS);
            	if (filename == null || "".equals(filename))
            	{
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            	else
            	{
        			//load the playlist.
        			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        	        // cancelled is never cleared, so once a CANCEL arrives, every later load
        	        // handled by this service instance ends as CANCELLED_LOADING, even if the file
        	        // was read.
        	        if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
        	        		(playlistExpander == null || !playlistExpander.isCancelled()))
        			{
        	        	if (playlist != null)
        	        	{
        	    			if (playlist != null)
        	    			{
        	    				// broadcast success
        	        			Intent intent = new Intent();
        	        			intent.setAction(BROADCAST_PLAYLIST_LOADED);
        	        			intent.addCategory(Intent.CATEGORY_DEFAULT);
        	        			//make sure the current playlist is the one that was loaded.
        	        			currentPlaylist = playlist;
        	        			intent.putExtra(EXTRA_FILENAME, filename);
        	        			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	        			broadcaster.sendBroadcast(intent);
        	    			}
        	    		}
        	    		else
        	    		{
        	    			// broadcast failure
        	    			Intent intent = new Intent();
        	    			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
        	    			// Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
        	    			// loadPlaylist.
        	    			intent.putExtra(EXTRA_STATUS, status.name());
        	    			intent.putExtra(EXTRA_FILENAME, filename);
        	    			broadcaster.sendBroadcast(intent);
        	    		}
        	    	}
        			else
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			}
        		}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	String playlistId;
            	//update our status.
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expands whatever a previous load or setCurrentPlaylist left here; null leads to
            	// ERROR_EXPANDING with no playlist id.
            	Playlist playlist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	if (playlist != null)
            	{
            		//note the id of the playlist being expanded.
            		playlistId = playlist.id;
            		// All four resource ids are required: the default 0 is not a valid resource,
            		// and getStringArray throws Resources.NotFoundException for it.
            		int filesResId = commandIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = commandIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = commandIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = commandIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = commandIntent.getStringExtra(EXTRA_FILENAME);
                	boolean saveAfterExpanding = false;
                	// Only an empty filename is ruled out here. A null filename with
                	// EXTRA_SAVE_AFTER_EXPANDING set reaches savePlaylist, which reports
                	// ERROR_SAVING.
                	if (!"".equals(filename))
                	{
                		saveAfterExpanding = commandIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		}
            		else
    	    		{
            			//expand the playlist.
            			if (playlist != null)
            			{
	            			Resources resources = getResources();
	            	        if (resources != null)
	            	        {
	                	        // Stored in the field so onStartCommand and onDestroy can cancel
	                	        // it while expand runs.
	                	        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                	        if (playlistExpander != null)
	                	        {
		            	        	String[] files = resources.getStringArray(filesResId);
		            	        	String[] titles = resources.getStringArray(titlesResId);
		            	        	String[] descriptions = resources.getStringArray(descriptionsResId);
		            	        	String[] trackTypes = resources.getStringArray(trackTypesResId);
		            	        	//copy the details to the playlist expander.
		            	            Playlist.PlaylistExpander expander = playlistExpander;
		            	            // The expander is built from only id and title, so the
		            	            // remaining metadata is copied over before expanding.
		            	            expander.source = playlist.source;
		            	            expander.options = playlist.options;
		            	            expander.info = playlist.info;
		            	            expander.extras = playlist.extras;
		            	            //expand the playlist.
		            	            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                	        }
	            	        }
            			}
    	    		}
            		//the expansion was cancelled.
            		if (playlistExpander != null && playlistExpander.isCancelled())
            		{
            			// Cancellation is checked before the result, so a cancelled expansion
            			// never replaces currentPlaylist, even if it produced a playlist.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            		else
            		{
            			if (expandedPlaylist != null)
            			{
            				setStatus(PlaylistStatus.EXPANDED);
        		    		AudioService.onPlaylistExpanded(expandedPlaylist);
    		    			if (expandedPlaylist != null)
    		    			{
    		    				// broadcast success
    		    				Intent intent = new Intent();
    		    				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    		    				//set currentPlaylist to the expanded version.
    		    				currentPlaylist = expandedPlaylist;
    		    				intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    		    				broadcaster.sendBroadcast(intent);
    		    			}
            				// Saving follows the EXPANDED broadcast, so the status moves from
            				// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            				if (saveAfterExpanding)
            				{
            					savePlaylist(expandedPlaylist, filename);
            				}
        	    		}
        	    		else
        	    		{
        	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        	    			broadcastError(null, playlist.id);
        	    		}
            		}
                }
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	//update our status.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = commandIntent.getStringExtra(EXTRA_FILENAME);
            	// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	//cancelling is handled in onStartCommand.
            }
        }
    }
    
    /*
     * Handles the cancel command as soon as it arrives; all commands are then passed on to onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent commandIntent, int flags, int startId)
    {
        // Runs on the main thread, ahead of queued commands, so the cancel reaches a load or
        // expansion already running on the worker thread.
        if (commandIntent != null && ACTION_CANCEL.equals(commandIntent.getAction()))
        {
        	//user intends to cancel loading/expanding and close the playlist manager.
        	cancelled = true;
    		if (playlistLoader != null)
    		{
    			playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
    		}
    		if (playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}
    		// stopSelf without a start id ends the service even if other commands are still
    		// queued.
    		stopSelf();
        }
    	// Every intent, CANCEL included, is still passed on, so IntentService queues it and tracks
    	// its start id.
    	return super.onStartCommand(commandIntent, flags, startId);
    }
}
