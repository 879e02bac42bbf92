/*
 * Robolectric tests drive the real Audio461594 screen through the ScreenTests helpers, a bound
 * AudioService controller and a local HTTP server that answers the feed and station requests.
 * setUp binds the service and gives ShadowMediaPlayer durations for each data source; a test then
 * calls serve() or saved() to prepare the network or a saved playlist, launch() to open the
 * screen, and tearDown closes everything. runServices imitates the system's service dispatch,
 * running the playlist manager and forwarding AudioService intents to the bound controller. The
 * server thread and the test thread share requests, feed, statusPage and gate.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.galrino.acc.ScreenTests.bindAudioService;
import static com.galrino.acc.ScreenTests.finish;
import static com.galrino.acc.ScreenTests.idle;
import static com.galrino.acc.ScreenTests.optionsMenu;
import static com.galrino.acc.ScreenTests.row;
import static com.galrino.acc.ScreenTests.shown;
import static com.galrino.acc.ScreenTests.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio461594 (an asset, a remote file, a live stream and a podcast feed), run from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio461594Test {
    /**
     * setUp gives this source 125000 ms, which the player bar shows as "2:05".
     */
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    private static final String PODCAST = "http://127.0.0.1:8765/feed.xml";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler thread adds paths while the test thread reads and
     * clears them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so the server thread sees a test's change; null makes /feed.xml answer 404.
     */
    private volatile String feed = FeedServer.FEED;
    /**
     * Body of /7.html; while null that path answers 404.
     */
    private volatile String statusPage;
    /**
     * When set, the handler blocks every /7.html request until the latch is counted down, keeping
     * a lookup in flight.
     */
    private volatile CountDownLatch gate;
    /**
     * Intents runServices took but did not run as the playlist manager, in the order they were
     * started.
     */
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461594> controller;
    private Audio461594 screen;

    @Before
    public void setUp() throws Exception {
        audio = bindAudioService();
        // MediaInfo takes the duration and the preparation delay in ms; 0 prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 0));
        // Every asset descriptor is the one data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // 3000 ms, shown as "0:03" for the Tone asset.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // One hour for the live stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Serves the feed and the status page on 127.0.0.1:8765, the address the track data names. */
    private void serve() throws Exception {
        server = FeedServer.bind(8765);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before any wait, so a gated request counts in statusRequests at once.
            requests.add(path);
            if (gate != null && path.equals("/7.html")) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Only the feed and the status page have bodies; any other path gets null and so a
            // 404.
            String page = path.equals("/feed.xml") ? feed : path.equals("/7.html") ? statusPage : null;
            // The extensionless episode address is served as audio/mpeg; the path excludes a query
            // such as ?id=3, so the ringtone test's address reaches this branch.
            if (path.equals("/audio/episode")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                page = "episode bytes";
            }
            FeedServer.answer(exchange, page != null ? 200 : 404, page);
        });
        server.start();
    }

    /** Leaves a saved playlist (the four entries as they are), which the screen reads without the feed. */
    private void saved() throws Exception {
        saved(-1);
    }

    /** Leaves a saved playlist whose current track is the one at that row. */
    private void saved(int current) throws Exception {
        // Builds the unexpanded list from the screen's four resource arrays, so the podcast row
        // stays a single feed entry.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio461594/playlist_888671_739462_461594", null)
                .fromResources(app, R.array.Audio461594_track_files, R.array.Audio461594_track_titles,
                        R.array.Audio461594_track_descriptions, R.array.Audio461594_track_types);
        Playlist playlist = expander.build();
        // -1 leaves no current track; saved(3) makes the fourth row current.
        playlist.setCurrentIndex(current);
        // The manager's LOAD reads this file in place of fetching the feed.
        new Playlist.PlaylistLoader(playlist).writeFile(app, "Audio461594_playlist.json");
    }

    @After
    public void tearDown() {
        // Releases a still-blocked server thread before finish stops the server.
        if (gate != null) gate.countDown();
        finish(controller, audio, server);
    }

    /** Starts the screen from its launcher intent and runs what it starts (its playlist manager). */
    private void launch() throws Exception {
        open();
        // 99 is far above what one step starts, so every pending intent runs.
        runServices(99);
    }

    /** Finishes the screen, so that its receivers leave the process-wide LocalBroadcastManager. */
    private void close() {
        // Skipped when a test has already destroyed the screen itself.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Closes any earlier screen first, so only one screen's receivers are registered.
     */
    private void open() {
        close();
        controller = ScreenTests.launch(Audio461594.class);
        screen = controller.get();
        idle();
    }

    /**
     * Runs at most count intents the screen started, as the system would: its playlist manager's one
     * after the other, AudioService's on the bound service; the others are only recorded in started.
     */
    private void runServices(int count) throws Exception {
        // Each pass takes one pending intent; the loop ends at the count or when none is left.
        for (Intent intent; count-- > 0 && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            if (type.equals(Audio461594_PlaylistManager.class.getName())) {
                ServiceController<Audio461594_PlaylistManager> manager =
                        Robolectric.buildService(Audio461594_PlaylistManager.class, intent).create().startCommand(0, 1);
                // Waits at most 400 × 25 ms, 10 s, for the manager to stop itself.
                for (int i = 0; i < 400 && !shadowOf(manager.get()).isStoppedBySelf(); i++) {
                    Thread.sleep(25);
                }
            } else if (!"com.galrino.acc.audio.action.START".equals(intent.getAction())) { // the bind
                started.add(intent);
                if (type.equals(AudioService.class.getName())) {
                    // Sent to the bound controller so the same instance the screen watches handles
                    // it.
                    audio.withIntent(intent).startCommand(0, 1);
                }
            }
            // Idles after each intent so the broadcasts it caused reach the screen before the next
            // one runs.
            idle();
        }
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices(99);
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String rowTitle(int position) {
        return ((TextView) row(screen, position).findViewById(R.id.title)).getText().toString();
    }

    private void select(Menu menu, int id) throws Exception {
        // Calls the activity's handler directly, as a tap on the item would.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        runServices(99);
    }

    private String prefs(String key) {
        // The preferences file the screen keeps its modes in; null when the key was never written.
        return app.getSharedPreferences("com.galrino.acc.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    private void contextMenu(int position, String entry) throws Exception {
        // The long press opens the context menu as an AlertDialog list.
        row(screen, position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        // The full entry list is checked for every row, the live stream's included, before one is
        // picked.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);
        shadowOf(menu).clickOnItem(titles.indexOf(entry));
        idle();
        runServices(99);
    }

    /** Waits for the lookup started by "Track info" and returns the track-info dialog it opens. */
    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, "Track info");
        return ScreenTests.trackInfo();
    }

    private long statusRequests() {
        // Counts station status requests, to tell whether a lookup reached the server again.
        return requests.stream().filter("/7.html"::equals).count();
    }

    /**
     * Lets each track play to its end until the service stops, and checks that the list played every row
     * once, from its last row on (where the list order would have stopped).
     */
    private void playsEveryRowOnceFromTheLast(int rows) {
        List<String> played = new ArrayList<>();
        // At most rows + 1 passes; each idles 1100 ms, past the 1000 ms durations the caller
        // registers, so one track ends per pass.
        for (int i = 0; i <= rows && audio.get().isPlaying(); i++) {
            // The bar's title names the track playing in this pass.
            played.add(text(screen, R.id.track_title));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            titles.add(rowTitle(i));
        }
        // The first title played is the last row's.
        assertEquals(titles.get(rows - 1), played.get(0));
        // Sorting both turns the check into "each row played exactly once", whatever the shuffle
        // order.
        Collections.sort(titles);
        Collections.sort(played);
        assertEquals(titles, played);
        // With no repeat, the service ends stopped after the whole list.
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void opensWithPlayerBarAndExpandsTheFeedUnderRefreshProgressThenLoadsTheSavedFile() throws Exception {
        serve();
        open();
        Menu menu = optionsMenu(screen);
        assertEquals("Music", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        assertEquals(0xFF3F51B5, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));

        runServices(1); // LOAD: no saved file yet, so the screen has the feed expanded
        // The refresh item carries an action view while the expansion runs.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        runServices(99);
        // Cleared once the manager finishes.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The podcast feed entry is replaced by its two episodes.
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"),
                List.of(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3), rowTitle(4)));
        assertEquals("The second episode", ((TextView) row(screen, 4).findViewById(R.id.description)).getText().toString());

        // Destroying the first screen and running what it left queued leaves the saved file for
        // the next launch.
        controller.pause().stop().destroy();
        runServices(99);
        requests.clear();
        launch(); // the saved file is read: no feed request, no progress
        assertEquals(List.of(), requests);
        assertNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertEquals("Episode 2", rowTitle(4));
    }

    @Test
    public void tappingARowPlaysItAndThePlayerBarFollowsTheService() throws Exception {
        saved();
        launch();
        row(screen, 1).performClick();
        runServices(99);
        // The tapped row's position is sent to the service as TRACK_INDEX.
        assertEquals(1, started.get(0).getIntExtra("com.galrino.acc.extra.TRACK_INDEX", -1));
        assertEquals("Song", text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));

        // Seeks on the service alone; the bar follows through the service's updates.
        audio.get().seekTo(30000);
        idle();
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:30", text(screen, R.id.time_current));

        click(R.id.pause);
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(visible(R.id.pause));
        click(R.id.next);
        assertEquals("Live radio", text(screen, R.id.track_title));
        click(R.id.prev);
        // Two steps back from Live radio, row 2, reach row 0.
        click(R.id.prev);
        assertEquals("Tone", text(screen, R.id.track_title));
        // The Tone asset's 3000 ms.
        assertEquals("0:03", text(screen, R.id.time_total));
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.get().getPlayerState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
        ScreenTests.aPauseBlinksTheTimeUntilTheScreenIsGone(controller, audio);
    }

    @Test
    public void shuffleAndRepeatAreShownToastedAndKeptForTheNextStart() throws Exception {
        saved();
        launch();
        // The first tap moves repeat to one track.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));

        // The options menu sets the same mode the indicator does.
        select(optionsMenu(screen), R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // A fresh screen reads the kept modes back into the menu checks.
        controller.pause().stop().destroy();
        runServices(99);
        launch();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
    }

    @Test
    public void shuffleKeptInSettingsPlaysTheLoadedAndTheExpandedListShuffled() throws Exception {
        // commit writes synchronously, so the screen sees shuffle at launch.
        app.getSharedPreferences("com.galrino.acc.AudioActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // Every source lasts 1000 ms, so playsEveryRowOnceFromTheLast sees one track end per idle.
        for (String track : List.of("asset", SONG, "http://127.0.0.1:8765/stream", PODCAST,
                "http://127.0.0.1:8765/audio/episode1.mp3", "http://127.0.0.1:8765/audio/episode2.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Row 3, the podcast feed entry, is the current track.
        saved(3);
        launch();
        click(R.id.play); // the saved current track, the last row
        playsEveryRowOnceFromTheLast(4);

        // Only now can the refresh reach the feed, and the list grows to five rows.
        serve();
        select(optionsMenu(screen), R.id.refresh);
        // Playing the last row makes it current in the expanded list.
        row(screen, 4).performClick();
        runServices(99);
        playsEveryRowOnceFromTheLast(5);
        click(R.id.play); // no current track: the first of the play order
        assertEquals("Episode 2", text(screen, R.id.track_title));
    }

    @Test
    public void playStartsTheListAndAPauseWhileATrackPreparesHoldsIt() throws Exception {
        // Replaces the Song entry with a 1000 ms preparation delay, so the pause below lands while
        // it prepares.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 1000));
        saved();
        launch();
        click(R.id.play); // no current track: the first one
        assertEquals("Tone", text(screen, R.id.track_title));
        assertTrue(audio.get().isPlaying());

        row(screen, 1).performClick();
        runServices(99);
        assertTrue(visible(R.id.pause));
        click(R.id.pause);
        // After the delay the track is prepared but stays paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(audio.get().isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals("Song", text(screen, R.id.track_title));
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndGoesToTheCurrentTrack() throws Exception {
        serve();
        launch();
        row(screen, 1).performClick();
        runServices(99);
        Menu menu = optionsMenu(screen);

        select(menu, R.id.share);
        // The share text is the title followed by the address.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));

        select(menu, R.id.stop);
        assertEquals("com.galrino.acc.audio.action.STOP", started.get(started.size() - 1).getAction());
        assertTrue(visible(R.id.play));

        // After a stop there is no current track to scroll to.
        select(menu, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        requests.clear();
        // Called without runServices so the progress can be seen before the manager runs.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        runServices(99);
        // Exactly one feed fetch per refresh.
        assertEquals(List.of("/feed.xml"), requests);
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals("Episode 1", rowTitle(3));
    }

    @Test
    public void rotationDuringAFailingRefreshKeepsTheRows() throws Exception {
        controller = ScreenTests.launchExpanded(Audio461594.class);
        ScreenTests.rotationDuringAFailingRefreshKeepsTheRows(controller);
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsThatEpisodeCurrent() throws Exception {
        controller = ScreenTests.launchExpanded(Audio461594.class);
        screen = controller.get();
        ScreenTests.refreshKeepsThePlayingEpisode(screen, audio);
    }

    @Test
    public void contextMenuSetsSoundsAndSharesTheTrack() throws Exception {
        serve();
        // The first episode gets an address with no extension, so its audio type has to come from
        // the response.
        feed = FeedServer.FEED.replace("episode1.mp3", "episode?id=3");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and a granted permission let the sound entries start the service without
        // a prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        contextMenu(1, "Set as ringtone");
        Intent ringtone = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(SONG, ((AudioItem) ringtone.getParcelableExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM")).uri);

        contextMenu(0, "Set as notification sound");
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.get(1).getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", -1));

        contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // The refused alarm entry started nothing.
        assertEquals(2, started.size());

        contextMenu(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(3, "Set as ringtone"); // an episode whose address has no extension: the response's type
        // runServices only records this service, so it is created and run here on the test thread.
        Robolectric.buildService(SetRingtoneService.class, started.get(2)).create().get().onHandleIntent(started.get(2));
        // The new default ringtone's MediaStore row holds the type from the server's Content-Type
        // header.
        try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE), null, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals("audio/mpeg", sound.getString(sound.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
        }
    }

    @Test
    public void soundsWaitForTheWriteSettingsAndStoragePermissionsAndNeedStorage() throws Exception {
        saved();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings check fail, so the screen asks first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();

        contextMenu(1, "Set as ringtone");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to change system settings is needed to set the sound.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings, even cancelled, re-checks the grant, which is now allowed.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(List.of(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        // Nothing starts until the storage permission is answered.
        assertTrue(started.isEmpty());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result resumes the pending ringtone request.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices(99);
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.get(0).getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(SONG, ((AudioItem) started.get(0).getParcelableExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM")).uri);

        // With storage removed, the alarm entry only shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as alarm sound");
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(1, started.size());
    }

    @Test
    public void rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen() throws Exception {
        saved();
        launch();
        ScreenTests.rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen(controller);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        saved();
        // Every asset reads as this one source, through the transform set in setUp.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launch();
        row(screen, 1).performClick();
        runServices(99);
        Dialog dialog = trackInfo(0);
        assertEquals("Tone tag", shown(dialog, R.id.title_text));
        assertEquals("Band", shown(dialog, R.id.artist_text));
        // No album tag, so that field shows nothing.
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("1999", shown(dialog, R.id.year_text));

        // Recreating keeps the dialog, its tags and the playing track.
        controller.recreate();
        screen = controller.get();
        idle();
        runServices(99);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone tag", shown(dialog, R.id.title_text));
        assertEquals("Band", shown(dialog, R.id.artist_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        // The description comes from the playlist, not from the tags.
        assertEquals("A short tone bundled with the app", shown(dialog, R.id.description_text));
        assertEquals("Song", text(screen, R.id.track_title));
    }

    @Test
    public void liveStreamInfoShowsTheStationStatusAndSong() throws Exception {
        serve();
        // Checked below against the dialog: 12 listeners, status 1 shown as online, peak 40, max
        // 100, 25 unique, 128 kbps, then the song.
        statusPage = "<html><body>12,1,40,100,25,128,Artist - Title</body></html>";
        launch();
        Dialog dialog = trackInfo(2);
        assertEquals("Live radio\n\nArtist - Title", shown(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (25 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                shown(dialog, R.id.shoutcast_text));
        // A stream has no file tags.
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("A live stream", shown(dialog, R.id.description_text));
    }

    @Test
    public void aFailingStationIsRecordedAndNotFetchedAgain() throws Exception {
        serve();
        launch(); // statusPage null: the server answers 404
        Dialog dialog = trackInfo(2);
        // The 404 leaves the plain title and no status block.
        assertEquals("Live radio", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        trackInfo(2);
        // The second lookup uses the recorded failure and sends no request.
        assertEquals(1, statusRequests());
    }

    @Test
    public void remoteFileInfoShowsItsTags() throws Exception {
        saved();
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        launch();
        Dialog dialog = trackInfo(1);
        assertEquals("Song", shown(dialog, R.id.title_text));
        assertEquals("Singer", shown(dialog, R.id.artist_text));
        assertEquals("Record", shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        serve();
        statusPage = "<html><body>12,1,40,100,25,128,Artist - Title</body></html>";
        // The gate holds the status request on the server, so the progress dialog stays up.
        gate = new CountDownLatch(1);
        launch();
        contextMenu(2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf((AlertDialog) progress).getMessage().toString());
        // Cancelling the dialog cancels the running lookup.
        progress.cancel();
        idle();
        // The server answers only after the cancel; 40 × 25 ms then gives a late result time to
        // arrive.
        gate.countDown();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(1, statusRequests());
        // No new dialog opened for the answer, and the cancelled one stays hidden.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aFailingRefreshStopsTheProgressAndKeepsTheRows() throws Exception {
        serve();
        launch();
        // Later feed requests answer 404.
        feed = null;
        Menu menu = optionsMenu(screen);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        runServices(99);
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The expanded rows from before survive.
        assertEquals("Episode 2", rowTitle(4));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServiceMessage() throws Exception {
        saved();
        // Preparing the podcast source throws, and its message is shown in the bar.
        ShadowMediaPlayer.addException(DataSource.toDataSource(PODCAST), new IOException("not found"));
        launch();
        // Song plays first, so the error has to replace a real title.
        row(screen, 1).performClick();
        runServices(99);
        // Row 3 in the saved list is the podcast feed entry itself.
        row(screen, 3).performClick();
        runServices(99);
        assertEquals("Unable to play Podcast: not found", text(screen, R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void anItemWithoutATitleShowsTheNoTitleText() throws Exception {
        serve();
        // Drops the first episode's title from the feed.
        feed = FeedServer.FEED.replace("<title>Episode 1</title>", "");
        launch();
        // The row shows an empty title, while the dialog uses the no-title text.
        assertEquals("", rowTitle(3));
        Dialog dialog = trackInfo(3);
        assertEquals("Track has no title", shown(dialog, R.id.title_text));
        assertEquals("The first episode", shown(dialog, R.id.description_text));
    }
}
