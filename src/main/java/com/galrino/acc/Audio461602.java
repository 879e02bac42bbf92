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
 * The activity is its own click, item-click and context-menu listener: onCreate sets it on every
 * control button and setupRecyclerView passes it to PlaylistAdapter for both adapter callbacks.
 */
public class Audio461602 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
	private static boolean flagEnabled = true;
	/**
	 * Shared by all instances; isParentReachable delegates to it with the "material" key.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Set only by onToolbarSwatchReady when a dominant color arrives, and used as the control bar
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view cannot be found; it is saved
	 * in instance state and compared with the no_track string to decide whether the title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Filled by playerConnection and cleared in onDestroy; null until the first bind completes, so
	 * nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; cache menu actions call it directly when it is non-null and fall
	 * back to intents for AudioCacheService otherwise.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by fillStreamTrackInfo or the tag callback in
	 * onPrepareDialog, read by onPrepareDialog for dialog 2, and saved and restored across
	 * recreation under matching keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3), saved as "GettingTrackInfo" so a
	 * recreated screen reruns the lookup, and cleared as soon as a result or failure arrives.
	 */
	AudioItem pendingItem;
	/**
	 * Running info loader; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask pendingTask;
	volatile String lastBadHtml; // uri of the last track whose info could not be loaded
	/**
	 * True when the track arrays need expanding by the playlist manager; then loads, saves and the
	 * refresh menu item are all enabled.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or setupRecyclerView call with a service and playlist
	 * starts track 0 and clears it.
	 */
	private boolean reloadPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when refresh was removed; the
	 * spinner helpers swap its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * True means a spinner is owed but the menu item did not exist yet; onCreateOptionsMenu starts
	 * it and the flag survives recreation as StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is up; onCreate reads the restored value to load the saved playlist with
	 * a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows; it can be replaced by the manager's shared list or by the
	 * service's own instance when they are the same list.
	 */
	private Playlist playlist;
	private AudioCacheController cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read once in onCreate and used to build the default share text from the app name.
	 */
	int appNameId = -1;
	/**
	 * Context menu sound type (1 to 3) and track position waiting on a permission; -1 means
	 * nothing pending, and every exit from the permission flow resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlaybackType playerType = PlaybackType.STREAM;
	/**
	 * Created once and reused, so later messages only change its text.
	 */
	private Toast toast = null;
	/**
	 * iconColor paints the active controls and iconTintColor the inactive mode indicators;
	 * applyThemeColors replaces both.
	 */
	private int iconColor = 0xdfffffff;
	private int iconTintColor = 0xdfffffff;
	private boolean serviceBound = false; // music service is bound
	private boolean serviceBinding = false; // music service bind has been requested
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionShown = true;
	/**
	 * Phase of the paused-time blink; each titleBlinker run flips it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from loader
	 * callbacks run on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotationUnused = -1;
	private int autoPlayTrack = -1; // if >= 0 play this track once the service is bound

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose serviceReference holds the service; it is
			// read through the reference and cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// The seek bar, times and buttons are refreshed from the service before the playlist
			// is reconciled below.
			refreshPlaybackUi();
			// Paused playback of this list restarts the blinking current time after a rebind.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that isSameAs the local one replaces the local instance
				// so both share index and state; an empty or missing service list is filled with
				// the local list; a different non-empty list in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.focusResumeState = 0;
						audioService.setResumeOnFocusGain(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.focusResumeState = 0;
					audioService.setResumeOnFocusGain(false);
				}
				// An auto-play track from the launch intent wins over reloadPending, and both are
				// consumed here so a later rebind does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					playTrackAt(0);
					reloadPending = false;
				}
			}
			// Indicators are redrawn last because getShuffleMode and getRepeatMode may fall back
			// to the just-reconciled playlist.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops; audioService keeps its reference and serviceBinding is
			// untouched, so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Selects the working cache file and then asks the service to preload the one for this
			// screen.
			cacheService.selectCache("audio_cache.dat");
			cacheService.preloadCache("Audio461602_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTask titleBlinker = new BlinkTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each run shows the time when the flag is on and hides it otherwise, then flips
				// the flag, so successive runs alternate; stopTitleBlink forces the view visible
				// at the end.
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// The service reports -1 when it has no position; the text then shows 0:00
					// instead of a formatted time.
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself every second only while the service plays; after a pause
					// or stop the chain ends, and refreshPlaybackUi (also run on a Playing
					// broadcast) starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", no album, year "2020" gives "Song (A, 2020)". A shareable
	 * uri is then appended after a space. An item without a title falls back to its uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts are joined with ", " in artist, album, year order; for example
				// album "B" and year "2020" without an artist give "Song (B, 2020)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						title += year;
					}
					title += ")";
				}
				// Only items whose isRemote is true get the uri added; for example a remote "Song"
				// at uri U gives "Song U".
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to format string, even when it stays empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second permission step, after write-settings: the storage permission is requested with the
	 * sound type itself as request code, so onRequestPermissionsResult can map codes 1 to 3 back
	 * to setSound.
	 */
	private void setSoundWithPermission(int type, int position) {
		// Stored before any dialog so the asynchronous permission result still knows which track
		// and type to apply.
		pendingPermissionType = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a confirm dialog comes first; OK requests the
			// permission, while Cancel or a back press clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio461602.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								return;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the system dialog opens at once; its result arrives in
			// onRequestPermissionsResult, which also clears the pending pair.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// With the permission held, context types map to setSound types, 3 becoming 4 for the
		// alarm; for example type 3 on track 5 calls setSound(5, 4).
		switch (type) {
			case 1:
				setSound(position, 1);
				break;
			case 2:
				setSound(position, 2);
				break;
			case 3:
				setSound(position, 4);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, the latter falling back
	 * to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.galrino.acc.Audio461602.PlaylistManager.action.LOAD", null, this,
				Audio461602_PlaylistManager.class);
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461602_playlist.json");
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream, or for any item without tags: with metadata the
	 * title gains the current song and the stream details go into one multi-line field; artist,
	 * album and year are blanked so onPrepareDialog hides their sections.
	 */
	private void fillStreamTrackInfo(AudioItem item, LoadResult metadata) {
		String details;
		// LoadResult.empty() serves as the no-metadata marker and is compared by identity.
		if (metadata != null && metadata != LoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			// For example item title "Radio" and song "Tune" give "Radio", two line separators,
			// then "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// A nonzero streamStatus reads as online; the lines then list current and unique
			// listeners, peak, maximum and bitrate, one per line.
			details = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)) + separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending lookup at once, then on the handler's thread removes progress dialog 3,
	 * fills the fields and opens info dialog 2 scrolled to the top.
	 */
	void showTrackInfoDialog(final AudioItem item, final LoadResult metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon with the dim tint and SHUFFLE with the full icon color;
	 * any other mode falls back to the dim look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconTintColor;
					break;
				case SHUFFLE:
					color = iconColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local list is updated first. The service's list is reshuffled only when hasSameTrackOrder
	 * reports that it does not share order with the local one, which was just shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTrackOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored under PLAYLIST_MODE as the enum name, which getShuffleMode parses back with
		// valueOf.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full color,
	 * ALL_TRACKS the plain icon in full color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconTintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then the local list; the mode is stored under REPEAT_MODE
	 * for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); a back press goes to onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service holds
	 * this list; both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentItemPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentItemPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentItemPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is connected, the file name is non-empty and the file at
	 * the service's path exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * A null uri gives false, so onPrepareDialog opens the empty info dialog for it instead of
	 * fetching.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * First permission step on API 23 and up, when canWriteSettings is false: OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.galrino.acc"));
							startActivityForResult(intent, 50);
							return;
						}
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands a newly loaded playlist to the service, keeping the current track when the service plays the same list.
	private void mergePlaylistIntoService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.now();
				// When the service's list still matches the local one, the block is skipped and
				// the service simply gets the new list; otherwise the new list must be isSameAs
				// the service's list, else the method returns and the service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 3, but item 3 of the new list is not the
					// playing item. The item is looked up in the new list by identity and then by
					// uri. If neither finds it, the index stays -1 and the new list keeps its own
					// current index.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state, which savePlaylistState
				// later stores.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Also reached when the service had no list at all; the new list is then just handed
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.focusResumeState = 0;
		}
	}

	/**
	 * Empty or null messages show nothing.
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
	 * A color of -1 means use the toolbar theme's primary text color; without that theme attribute
	 * iconColor keeps its earlier value.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeHelper.getPrimaryTextColor(ThemeHelper.obtainTheme(this, toolbarTheme));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		// The tint starts equal to the icon color and is dimmed with getInactiveColor only when
		// the toolbar theme exists.
		iconTintColor = iconColor;
		int toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTintColor = ThemeHelper.getInactiveColor(ThemeHelper.obtainTheme(this, toolbarTheme), iconColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(iconColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(iconColor);
		}
	}

	// type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private void setSound(int position, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and for ringtones a phone radio; each failure shows a long toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work is done by SetRingtoneService, whose RINGTONE_SET and ERROR
					// broadcasts SetRingtoneReceiver is registered for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galrino.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the local cursor first, then, if the adapter has an item at that position and the
	 * service exists, hands the list to the service and sends the play action with the index;
	 * recyclerView must already be set by onCreate.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.focusResumeState = 0;
			audioService.setResumeOnFocusGain(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null; // force new query from updated track
			// A dropped connection is rebound with the same play intent and the UI is refreshed in
			// onServiceConnected; with a live connection it refreshes at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Lower-cases the literal, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps setSound types 1, 2 and 4 to their labels and throws IllegalArgumentException for
	 * anything else, so context types (where 3 is the alarm) must be converted before calling it.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when no title view is found, so it is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the list from the resource arrays through the manager service: a builder with id,
	 * update policy, current shuffle and repeat modes and owner class is stored as the manager's
	 * loaded playlist, then the intent names the four arrays and asks for a save afterwards;
	 * PLAYLIST_EXPANDED or an expanding error stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galrino.acc.Audio461602.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio461602_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio461602/playlist_888671_739462_461602";
		builder.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio461602_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461602_track_files);
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461602_track_titles);
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461602_track_descriptions);
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461602_track_types);
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461602_playlist.json");
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call or swaps in the current list, scrolls to the listIndex
	 * saved by savePlaylistState, and may then start playback.
	 */
	private void setupRecyclerView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461602));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// An auto-play track, or track 0 for reloadPending, starts only when the service is
			// stopped, or paused on another list; a playing service or a paused same list is left
			// alone, and the request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without either request the method ends here, leaving reloadPending false.
				if (!reloadPending) {
					return;
				}
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
					playTrackAt(0);
				}
			}
			reloadPending = false;
		}
	}

	/**
	 * A named file, so other activities using the same name see these modes, unlike getPreferences
	 * in savePlaylistState, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galrino.acc.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is parsed with valueOf and defaults to OFF; valueOf throws on a name outside
	 * the enum, and the playlist and service fallbacks run only when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when none), and with a playlist also its player state
	 * name and current index, committing synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True whenever the service holds a list isSameAs this one, whatever the player state; no
	 * service or no local list gives false.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime grant for system settings, so it returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, the progress layout replaces its action view and nothing stays
	 * owed; otherwise refreshSpinning records that onCreateOptionsMenu must start it.
	 */
	private void startRefreshAnimation() {
		boolean spinning;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			spinning = false;
		} else {
			// start once the menu item exists
			spinning = true;
		}
		refreshSpinning = spinning;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}

	private void refreshPlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service holds this list the bar is enabled and, once prepared, gets the
			// duration as max, the position, both time texts and the one-second updater; a fresh
			// seek listener is installed on each call.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached yet, no text was set,
					// or the no_track placeholder shows, so an error or blank title survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getCurrentPosition();
					String formattedPos;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						formattedPos = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
						formattedPos = "0:00";
					}
					setCurrentTimeText(formattedPos);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this list; the
						// current-time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// No service or another list playing: everything resets to 0:00, the title shows
			// no_track, the blink stops and rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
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

	/**
	 * Stores the current list as the manager's loaded playlist, then asks the manager to write it
	 * to the JSON file; nothing further happens on PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galrino.acc.Audio461602.PlaylistManager.action.SAVE", null, this,
				Audio461602_PlaylistManager.class);
		intent.putExtra("com.galrino.acc.PlaylistManager.extra.FILENAME", "Audio461602_playlist.json");
		Audio461602_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTitleBlink() {
		// Stopping needs the time view to have been found; it is then made visible so a stopped
		// blink never leaves it hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Items carry the track position as item id and the action as group id (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected switches on the
		// group; ringtone is offered only with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461602_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
		// when the permission now holds and a track is pending, the storage step follows,
		// otherwise the pending pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the local list to the service first, so it switches the
					// service to this list at its current index, or index 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.focusResumeState = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it holds this list; otherwise they
				// move the local cursor and redraw rows, and the choice is played on the next play
				// press.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track position; -1 goes to the base class, and groups 11 to 19 handle
		// cache and playback actions for the same position.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.trackType.isLiveStream();
						// The item is stored and progress dialog 3 shown; onPrepareDialog then
						// starts the loader that fits the item.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			case 1:
				// Each sound type goes through write-settings first and the storage permission
				// second, and reports the event consumed only while that type is enabled.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// The share text falls back to the app name when empty, as in the
							// options menu share.
							String text = buildNowPlayingText(item);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				break;

			case 11:
				// download and play when done
				if (playlist != null) {
					// Only cacheable, non-live items are downloaded; for others the case falls
					// through to the final return.
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct: extras do not
						// count when PendingIntents are matched, so reusing a code with flags 0
						// would hand back an earlier intent carrying an older track index.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = item.title;
						Intent playbackIntent = new Intent("com.galrino.acc.audio.action.PLAY", null, this,
								AudioService.class);
						playbackIntent.putExtra("com.galrino.acc.extra.TRACK_INDEX", position);
						playbackIntent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playbackIntent.putExtra("com.galrino.acc.extra.PLAYLIST_ID", pl.id);
						}
						playbackIntent.putExtra("com.galrino.acc.extra.PLAYLIST_MANAGER_PREFIX",
								Audio461602_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playbackIntent.putExtra("com.galrino.acc.extra.TITLE", title);
						}
						// The playback intent also carries a PendingIntent that reloads the saved
						// JSON, together with the playlist id and the manager's action prefix.
						Intent loadPlaylistIntent = Audio461602_PlaylistManager.buildLoadIntent(this,
								"Audio461602_playlist.json");
						playbackIntent.putExtra("com.galrino.acc.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
						// With the cache service connected the download is queued directly with
						// the play intent; otherwise a DOWNLOAD intent with AUTOPLAY set starts
						// the service with it.
						if (playbackPendingIntent != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(item.uri, false, true, playbackPendingIntent);
							} else {
								Intent intent = new Intent("com.galrino.acc.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrino.acc.extra.FROM_URI", item.uri);
								intent.putExtra("com.galrino.acc.extra.AUTOPLAY", true);
								intent.putExtra("com.galrino.acc.extra.AUTOPLAY_INTENT", playbackPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12:
				// download only
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri);
							return true;
						}
						Intent intent = new Intent("com.galrino.acc.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrino.acc.extra.FROM_URI", item.uri);
						intent.putExtra("com.galrino.acc.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			case 13:
				// Cancelling needs the connected cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;

			case 14:
			// Groups 14 and 15 both play the chosen track.
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause and stop act only when the service holds this list and the chosen track is
				// its current one.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.focusResumeState = 0;
					audioService.setResumeOnFocusGain(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.focusResumeState = 0;
					audioService.setResumeOnFocusGain(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 18:
				// rewind to the start
				if (audioService != null && playlist != null) {
					// For the current track the service seeks to 0 and its cached progress is
					// reset; for any other track only the cached progress is reset, which needs
					// the cache service.
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.focusResumeState = 0;
						audioService.setResumeOnFocusGain(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCache(item.uri);
							return true;
						}
						Intent intent = new Intent("com.galrino.acc.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrino.acc.extra.FROM_URI", item.uri);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		// Handled groups that did not return earlier, including disabled or failed ones, end here
		// reporting the event consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Needed before onStart registers the three receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio461602_activity_title);
		// The control bar is a ViewStub inflated with music_controls; NO_ID as inflated id lets
		// the inflated root keep its own id, which onToolbarSwatchReady looks up.
		ViewStub controlsBar = (ViewStub) findViewById(R.id.music_controls);
		if (controlsBar != null) {
			controlsBar.setLayoutResource(R.layout.music_controls);
			controlsBar.setInflatedId(View.NO_ID);
			if (controlsBar.inflate() == null) {
				controlsBar.setVisibility(View.GONE);
			}
		}
		// Each control present in the layout gets this activity as click listener; missing views
		// are skipped.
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
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The layout must contain the recycler; later code calls recyclerView.getAdapter() without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the app name id has not been read yet.
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			// Keys match onSaveInstanceState; a pending item means a lookup was under way, which
			// counts as restoring track info.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				// The restored title shows before the service reconnects.
				setTrackTitle(statusText);
			}
			refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Consumed by setupRecyclerView or onServiceConnected, whichever first runs with both
			// a service and a playlist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		reloadPending = false;
		// When the manager is neither loading nor expanding, an expandable playlist is read from its saved JSON,
		// allowing one up to 86400000 ms (24 h) old. Otherwise the list is built straight from the
		// resource arrays.
		if (!Audio461602_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461602_track_types, R.array.Audio461602_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// a day old playlist is fine unless track info is being restored
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the four arrays, so the rows
				// show at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio461602/playlist_888671_739462_461602";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio461602_track_files,
						R.array.Audio461602_track_titles,
						R.array.Audio461602_track_descriptions,
						R.array.Audio461602_track_types);
				resourceBuilder.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupRecyclerView();
			}
		} else {
			if (bundle == null) {
				// While the manager is busy, a fresh start works out expandability itself; a
				// restored screen already has it from the bundle.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461602_track_types,
						R.array.Audio461602_track_files);
			}
			// An expansion under way keeps its spinner across recreation.
			if (Audio461602_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
			// A recreated screen shows the list that the manager already holds until its broadcast.
			playlist = Audio461602_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) {
				setupRecyclerView();
			}
		}
		// Hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotationUnused = display.getRotation();
		}
		// -1 applies the theme color until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view, built anew on each creation and filled in
		// onPrepareDialog; closing it clears showingTrackInfo. Dialog 3 is an indeterminate
		// progress dialog.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Acts only while a loader is pending; cancelling cancels it and
							// removes the dialog so the next showDialog(3) builds a fresh one.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
					return progressDialog;
				}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is shown in the toolbar at all times.
		if (shareActionShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		// The refresh item is kept only when refreshNeeded; a spinner owed from before starts now
		// that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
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
		// A loader still running is cancelled so its callback does not open dialogs on a finished
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// A blink left running by a pause would hold the destroyed activity.
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				// Always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position, then re-expands from resources; the spinner runs
				// until PLAYLIST_EXPANDED.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				{
					String text = "";
					// With a prepared service the service's now-playing text is used, plus the uri
					// for remote items; for example text "Song" and remote uri U give the
					// listening_to string for "Song", a space and U. Otherwise the local current
					// item is used, and empty text falls back to the app name.
					if (audioService != null && audioService.isPrepared()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
						AudioItem item = audioService.getCurrentItem();
						if (item != null && item.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
					String shareText = text.length() == 0
							? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : text;
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
					handled = true;
					break;
				}
			// handled stays false, so the base class also receives the shuffle items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and player state are saved on every pause.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled field by field; a section whose text is null or empty hides its
		// heading, separator line and text together.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing title shows the track_has_no_title string instead of an empty
					// line.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View fieldSeparator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				fieldSeparator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				fieldSeparator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				fieldSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				fieldSeparator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after layout
						// has given the scroll view content to move.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (fieldSeparator != null) {
						fieldSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 picks a loader by item kind: live streams use MetadataLoader unless their
			// uri is the last one that failed, which opens the empty info at once; assets use
			// AssetInfoLoader; all others use RemoteInfoLoader.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						pendingItem = item;
						// Records a failing uri in lastBadHtml, so it is not fetched again.
						MetadataLoader task = new MetadataLoader(new TrackInfoResultListener(this, item));
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfoDialog(item, LoadResult.empty());
					return;
				}
				pendingItem = item;
				// The callback clears the pending lookup and posts all dialog work through
				// handler.
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo tags) {
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									// A non-empty tag title wins over the item title; null tags
									// give empty artist, album and year, so those sections hide.
									trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
											? tags.title : item.title;
									trackInfoArtist = tags != null ? tags.artist : "";
									trackInfoAlbum = tags != null ? tags.album : "";
									trackInfoYear = tags != null ? tags.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoLoader task = new AssetInfoLoader(listener);
					pendingTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
						// empty folder, or no playlist yet (a dialog restored before it is back),
						// leaves the uri unchanged.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset cannot be opened; the catch
						// then shows the dialog with the item title and description only.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									fillStreamTrackInfo(item, LoadResult.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoLoader task = new RemoteInfoLoader(listener);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item the progress dialog is just removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items in both submenus are checked to match the stored modes each time the
		// menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission; a grant calls setSound with 3 mapped to
		// 4, a denial does nothing, and the pending pair is cleared after every code, including
		// those passed to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, coming back picks up the manager's state: an EXPANDED status
		// re-expands, SAVED reloads the JSON if at most a day old.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio461602_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle data) {
		super.onRestoreInstanceState(data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		super.onSaveInstanceState(data);
		// Keys mirror the reads in onCreate.
		if (pendingItem != null) {
			data.putParcelable("GettingTrackInfo", pendingItem);
		}
		data.putString("LastBad7Html", lastBadHtml);
		data.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is written only while it shows; otherwise onCreate reads the
		// default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				data.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		data.putString("TrackInfoTitle", trackInfoTitle);
		data.putString("TrackInfoAlbum", trackInfoAlbum);
		data.putString("TrackInfoArtist", trackInfoArtist);
		data.putString("TrackInfoYear", trackInfoYear);
		data.putString("TrackInfoShoutcast", trackInfoShoutcast);
		data.putString("TrackInfoDescription", trackInfoDescription);
		data.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		data.putBoolean("NeedRefreshAction", refreshNeeded);
		data.putBoolean("PlaylistIsExpandable", playlistExpandable);
		data.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackType(this);
		// serviceBinding stays true until onStop, so repeated onStart calls do not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.galrino.acc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once and nulled in onStop, which is what lets the next
		// onStart register it again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrino.acc.broadcast.STATE_CHANGED");
			filter.addAction("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrino.acc.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrino.acc.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrino.acc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrino.acc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrino.acc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrino.acc.Audio461602.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrino.acc.Audio461602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrino.acc.Audio461602.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrino.acc.Audio461602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrino.acc.Audio461602.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes from whatever service state already exists; a first bind refreshes again in
		// onServiceConnected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio461602_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still waiting for its connection, or one whose service disconnected, is unbound too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again; with seekBar null the next
		// progressUpdater run ends its chain.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int textColor) {
		// -1 means no dominant color, and the controls keep their background. A text color of -1
		// falls back to the theme color in applyThemeColors.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			// Relies on the inflated control bar keeping the music_controls id.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galrino.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galrino.acc.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's shared list, NOT_LOADED falls back to expanding, and
	 * an ERROR broadcast with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrino.acc.Audio461602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only hand the list to a service that has no playlist or the same one
				boolean synchronizePlaylist = true;
				// Decided before the local list is replaced, so it compares the service's list
				// with the old local one; no service at all gives false.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					synchronizePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio461602_PlaylistManager.getLoadedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					// Modes from preferences override whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistIntoService(playlist);
					setupRecyclerView();
					updateModeIndicators();
					// A loaded list is saved back at once; an expanded one is not, as the expand
					// intent already asks for a save.
					savePlaylist();
					if (synchronizePlaylist) {
						// synchronizePlaylist true implies audioService is non-null.
						audioService.setPlaylist(playlist);
						audioService.focusResumeState = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.galrino.acc.Audio461602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.galrino.acc.Audio461602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean synchronizePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					synchronizePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio461602_PlaylistManager.getLoadedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistIntoService(playlist);
					setupRecyclerView();
					updateModeIndicators();
					if (synchronizePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.focusResumeState = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED, and ERROR with any status other than ERROR_EXPANDING, take no
			// action.
			if (!"com.galrino.acc.Audio461602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galrino.acc.Audio461602.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galrino.acc.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// nothing to update
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts while the service holds another list are ignored.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.galrino.acc.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galrino.acc.extra.STATE");
				intent.getIntExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState name, since valueOf throws on null or an
				// unknown name.
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing shows the service's title and the pause button and resets progress
					// to 0:00.
					case Preparing:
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
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stopped track blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi restarts the one-second progress updater for Playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.galrino.acc.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.galrino.acc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
				return;
			}
			if ("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.galrino.acc.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; a stopped service blanks any other text unless the
				// title already shows no_track.
				if (message != null && message.length() != 0) {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				} else {
					message = getString(R.string.no_track);
				}
				setTrackTitle(message);
				return;
			}
			// TRACK_CHANGED is ignored; ERROR shows its message as the title.
			if (!"com.galrino.acc.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galrino.acc.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.galrino.acc.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache status of each playlist track in line with the cached files and the playback state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio461602 audio;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = audio.playlist;
			boolean updated = false;
			// Without a playlist or a connected cache service nothing is checked and the result is
			// false.
			if (currentPlaylist != null && audio.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isAllowed();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					// The service's current item counts only when it holds this list; otherwise
					// AudioItem.empty() stands for none.
					boolean playing = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					AudioItem current = playing ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean currentItem = item.isSameAs(current);
							if (audio.cacheService.isTracked(path)) {
								CacheItem cacheItem = audio.cacheService.getCacheItem(path);
								// A downloaded item loses its flag when caching is off or its file
								// is gone; a DOWNLOADED status without the flag gains it when the
								// file exists and drops to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName))) {
										audio.cacheService.setDownloadFlag(path, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.cacheService.setDownloadFlag(path, true);
									} else {
										audio.cacheService.setStatus(path, CacheItem.Status.NONE);
									}
									updated = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued items start downloading when auto-download is on; a
								// PLAYING or STREAMING status on a track the service is not
								// playing becomes STOPPED.
								if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										audio.cacheService.download(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playing || !currentItem)) {
									audio.cacheService.setStatus(path, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
							// The current track takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, unchanged otherwise.
							if (playing && currentItem) {
								CacheItem.Status playbackStatus;
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										playbackStatus = CacheItem.Status.STREAMING;
									} else {
										playbackStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!audio.audioService.isPaused()) {
										continue;
									}
									playbackStatus = CacheItem.Status.PAUSED;
								}
								audio.cacheService.setStatus(path, playbackStatus);
								updated = true;
							}
						}
					}
				} else {
					// Without the service only the download flags are reconciled, with the same
					// rules as above.
					int count = audio.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (audio.cacheService.isTracked(path)) {
								CacheItem cacheItem = audio.cacheService.getCacheItem(path);
								if (cacheItem.downloaded) {
									if (cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									audio.cacheService.setDownloadFlag(path, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.cacheService.setDownloadFlag(path, true);
									} else {
										audio.cacheService.setStatus(path, CacheItem.Status.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			// The flag tells onPostExecute whether rows need redrawing.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled task or a missing recycler skips the redraw.
			if (!isCancelled() && updated && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
