/*
 * Runs queued playlist load, expand, save and cancel requests on one worker thread, records each
 * step's status in shared preferences and reports outcomes through local broadcasts.
 * onHandleIntent dispatches on the action to loadPlaylist, the expand branch or savePlaylist, and
 * each path calls setStatus before it broadcasts, so receivers see the matching status. The
 * current playlist lives in a static field: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it out. Cancel requests are caught in onStartCommand on the main thread, where they set a
 * volatile flag and signal the active loader or expander. Other components read the persisted
 * status through the static helpers.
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

/**
 * The Class Audio461602_PlaylistManager.
 */
public class Audio461602_PlaylistManager extends IntentService {
	/**
	 * Instantiates a new audio playlist manager.
	 */
	public Audio461602_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio461602_PlaylistManager");
	}

	/** The status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The broadcast manager. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	/** The loaded playlist. */
	private static Playlist loadedPlaylist;

	/** The loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** The expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** The cancelled. */
	private volatile boolean cancelled;

	/**
	 * Gets the action prefix.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name is this prefix plus a suffix, so senders and receivers
		// must build names the same way.
		return "com.galrino.acc.Audio461602.PlaylistManager.";
	}

	/**
	 * Build load intent.
	 *
	 * @param aContext the a context
	 * @param aFilename the a filename
	 * @return the intent
	 */
	static Intent buildLoadIntent(final Context aContext, final String aFilename) {
		// The explicit component sends the intent to this service, where onHandleIntent matches
		// the LOAD action.
		Intent intent = new Intent
				(getActionPrefix() + "action.LOAD", null, aContext, Audio461602_PlaylistManager.class);
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", aFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above
		// zero. A request without this extra gets one day instead.
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Load playlist.
	 *
	 * @param aFilename the a filename
	 * @param aMaxAgeMillis the a max age millis
	 * @return the playlist
	 */
	private Playlist loadPlaylist(final String aFilename, final long aMaxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taking the time before the read means the read's own duration does not count toward
			// the file's age.
			final long now = System.currentTimeMillis();
			loader.readFile(this, aFilename);
			// A cancelled load returns null without changing the status, so it stays LOADING as the
			// caller set it; a failed one sets ERROR_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			final long lastModified = loader.timestamp;
			// For example, with a one-day max of 86,400,000 ms and a file written 90,000,000 ms
			// before now, the age exceeds the limit and the result is STALE. A negative age,
			// meaning a timestamp after now, is also treated as stale.
			final long lastModifiedAge = now - lastModified;
			if ((aMaxAgeMillis > 0) && ((lastModifiedAge < 0) || (lastModifiedAge > aMaxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				playlist = null;
				return playlist;
			}
			// The playlist is built only after the freshness check passes. AudioService is told
			// before this returns, and onHandleIntent then stores the playlist in loadedPlaylist.
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (final FileNotFoundException e) {
			// This catch must come before the IOException one because FileNotFoundException is its
			// subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
			return playlist;
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
			return playlist;
		}
	}

	/**
	 * Gets the status.
	 *
	 * @param aContextWrapper the a context wrapper
	 * @return the status
	 */
	static PlaylistStatus getStatus(final ContextWrapper aContextWrapper) {
		// Reads the persisted value, so it works even when no service instance is running. A
		// missing key gives UNKNOWN, and valueOf accepts only a constant name, which is what
		// setStatus writes.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				aContextWrapper.getSharedPreferences("com.galrino.acc.Audio461602.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the loaded playlist.
	 *
	 * @param aPlaylist the new loaded playlist
	 */
	static void setLoadedPlaylist(final Playlist aPlaylist) {
		// Replaces the shared playlist directly, with no status change and no broadcast.
		loadedPlaylist = aPlaylist;
	}

	/**
	 * Save playlist.
	 *
	 * @param aPlaylist the a playlist
	 * @param aFilename the a filename
	 */
	private void savePlaylist(final Playlist aPlaylist, final String aFilename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING. broadcastError
		// leaves out the filename extra when it is null.
		if ((aPlaylist == null) ||
			(aFilename == null) ||
			("".equals(aFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}
		// SAVING is set before the write so that onDestroy sees it and does not cancel the loader
		// during the write.
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds the writer, so a cancel from onStartCommand is aimed at this
		// save.
		loader = new Playlist.PlaylistLoader(aPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.writeFile(this, aFilename);
			// SAVED is stored before the broadcast so a receiver that calls getStatus sees it.
			setStatus(PlaylistStatus.SAVED);
			final Intent playlistSavedBIntent = new Intent();
			playlistSavedBIntent.setAction
					(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			playlistSavedBIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedBIntent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", aFilename);
			broadcastManager.sendBroadcast(playlistSavedBIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}

	/**
	 * Sets the status.
	 *
	 * @param aStatus the new status
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		// The field feeds broadcast extras and onDestroy, while the preference is what getStatus
		// reads. commit writes synchronously, so the new value is readable as soon as this
		// returns.
		status = aStatus;
		final SharedPreferences sharedPreferences =
				getSharedPreferences("com.galrino.acc.Audio461602.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", aStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Broadcast error.
	 *
	 * @param aFilename the a filename
	 * @param aPlaylistId the a playlist id
	 */
	private void broadcastError(final String aFilename, final String aPlaylistId) {
		final Intent errorBIntent = new Intent();
		errorBIntent.setAction
				(getActionPrefix() + "broadcast.ERROR");
		errorBIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the error status first.
		errorBIntent.putExtra("com.galrino.acc.PlaylistManager.extra.STATUS", status.name());
		if (aFilename != null) {
			errorBIntent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", aFilename);
		}
		if (aPlaylistId != null) {
			errorBIntent.putExtra("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		}
		broadcastManager.sendBroadcast(errorBIntent);
	}

	/**
	 * Gets the loaded playlist.
	 *
	 * @return the loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		// Stays null until a load succeeds or setLoadedPlaylist is called.
		return loadedPlaylist;
	}

	/**
	 * Checks if is expanding.
	 *
	 * @param aContextWrapper the a context wrapper
	 * @return true, if is expanding
	 */
	static boolean isExpanding(final ContextWrapper aContextWrapper) {
		final PlaylistStatus playlistStatus = Audio461602_PlaylistManager.getStatus(aContextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if is loading or expanding.
	 *
	 * @param aContextWrapper the a context wrapper
	 * @return true, if is loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper aContextWrapper) {
		final PlaylistStatus playlistStatus = Audio461602_PlaylistManager.getStatus(aContextWrapper);
		// Reads the persisted status rather than a live instance.
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if is saving or expanding.
	 *
	 * @param aContextWrapper the a context wrapper
	 * @return true, if is saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper aContextWrapper) {
		final PlaylistStatus playlistStatus = Audio461602_PlaylistManager.getStatus(aContextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set by the time any
		// handler sends.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing its file, while loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles a queued request on the worker thread.
	 * @param aIntent the intent
	 */
	@Override
	protected void onHandleIntent(final Intent aIntent) {
		// Called once per queued intent on the worker thread, so requests never overlap. The
		// intent can be null, in which case nothing is done.
		if (aIntent != null) {
			final String action = aIntent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				Playlist playlist = null;
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = aIntent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis =
						aIntent.getLongExtra
						("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// loadPlaylist returns null on cancellation too, so the cancel sources are
					// checked before the null result. CANCELLED_LOADING then replaces whatever
					// status the load left.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent playlistLoadedBIntent = new Intent();
							playlistLoadedBIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							playlistLoadedBIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast so receivers calling
							// getLoadedPlaylist get this playlist.
							loadedPlaylist = playlist;
							playlistLoadedBIntent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", filename);
							playlistLoadedBIntent.putExtra("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedBIntent);
						}
					} else {
						final Intent playlistNotLoadedBIntent = new Intent();
						playlistNotLoadedBIntent.setAction
								(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedBIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedBIntent.putExtra("com.galrino.acc.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedBIntent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(playlistNotLoadedBIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is copied to a local so a concurrent setLoadedPlaylist cannot
				// change it during expansion.
				final Playlist localPlaylist = loadedPlaylist;
				if (localPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String broadcastFilename = null;
					String broadcastPlaylistId = localPlaylist.id;
					// The four resource IDs name string arrays that are passed to expand in the
					// order files, titles, descriptions, track types.
					final int filesResId =
							aIntent.getIntExtra("com.galrino.acc.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							aIntent.getIntExtra("com.galrino.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							aIntent.getIntExtra("com.galrino.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							aIntent.getIntExtra
							("com.galrino.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = aIntent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the flag set. For example, "" gives
					// false whatever the flag. A null filename passes the first test, so it
					// depends on the flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename));
					saveAfterExpanding =
							(saveAfterExpanding &&
							 aIntent.getBooleanExtra
							 ("com.galrino.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before this request ran ends it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, broadcastPlaylistId);
						return;
					} else if (localPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the loaded playlist's id and title and
							// copies its source, options, info and extras, so the expanded
							// playlist keeps them.
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.source = localPlaylist.source;
								expander.options = localPlaylist.options;
								expander.info = localPlaylist.info;
								expander.extras = localPlaylist.extras;
								expandedPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked even when expand returned a result, so a late cancel
					// still counts as cancelled.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, broadcastPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, and loadedPlaylist is then
							// replaced by it.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent playlistExpandedBIntent = new Intent();
								playlistExpandedBIntent.setAction
										(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								playlistExpandedBIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the static one before the
								// broadcast, so later SAVE requests write the expanded version.
								loadedPlaylist = expandedPlaylist;
								playlistExpandedBIntent.putExtra
										("com.galrino.acc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistExpandedBIntent);
							}
							if (saveAfterExpanding) {
								// The save runs inside this request, so SAVING and then SAVED or
								// ERROR_SAVING follow EXPANDED.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(broadcastFilename, broadcastPlaylistId);
						}
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves the current static playlist. A missing filename extra gives null and ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio461602_PlaylistManager.loadedPlaylist,
							 aIntent.getStringExtra("com.galrino.acc.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId) {
		// This runs on the main thread as the intent arrives, so a cancel takes effect at once
		// instead of waiting in the queue behind the work it is meant to stop. The flag stays set
		// for the rest of this instance.
		if ((aIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(aIntent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which also signals any loader or expander
			// still running.
			stopSelf();
		}
		// The superclass queues every intent, cancel included, for onHandleIntent, where the
		// CANCEL branch does nothing.
		return super.onStartCommand(aIntent, aFlags, aStartId);
	}

}
