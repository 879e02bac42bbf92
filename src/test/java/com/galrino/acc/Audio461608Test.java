/*
 * Robolectric tests of the Audio461608 screen that hand its started service intents over by hand
 * rather than through shared helpers. runServices takes intents from the shadow application's
 * started-service queue. It runs the playlist manager's onHandleIntent on the test thread and
 * gives AudioService commands to the bound controller. Every intent it takes is logged in started.
 * Menus are built with MenuBuilder and ContextMenuBuilder and passed straight to the screen's
 * callbacks. The first launchExpanded expands the feed from FeedServer, and its saved file is
 * cached in a static field and written back before later launches. Station tests write their own
 * two-entry playlist that points at a server on a free port, and tearDown stops every server in
 * servers.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galrino.acc.ScreenTests.bindAudioService;
import static com.galrino.acc.ScreenTests.finish;
import static com.galrino.acc.ScreenTests.idle;
import static com.galrino.acc.ScreenTests.row;
import static com.galrino.acc.ScreenTests.rowTitles;
import static com.galrino.acc.ScreenTests.shown;
import static com.galrino.acc.ScreenTests.trackInfo;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio461608 (an asset, a remote file, a live stream and a podcast feed the manager expands), run from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio461608Test {
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String EPISODE1 = "http://127.0.0.1:8765/audio/episode1.mp3";
    /**
     * A count of 0 never blocks, so servers given OPEN answer at once.
     */
    private static final CountDownLatch OPEN = new CountDownLatch(0);
    /**
     * runUntil stops at this action, and lastStarted looks it up to tell whether a feed expansion
     * was asked for.
     */
    private static final String EXPAND = "com.galrino.acc.Audio461608.PlaylistManager.action.EXPAND";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent runServices took, in order; lastStarted searches it, and a test clears it to
     * see only later requests.
     */
    private final List<Intent> started = new ArrayList<>();
    /** The screen's playlist as its manager saved it after expanding the feed, kept for the tests after the first. */
    private static byte[] savedPlaylist;
    /**
     * Each server a test started; tearDown stops them all, including those on free ports.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Appended by server threads and polled by the test thread, hence synchronized.
     */
    private final List<String> stationRequests = Collections.synchronizedList(new ArrayList<>());
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461608> controller;
    private Audio461608 screen;

    @Before
    public void setUp() throws Exception {
        audio = bindAudioService();
        for (String uri : new String[] {SONG, STREAM, EPISODE1}) {
            // All three URIs last 60000 ms, shown as 1:00, and play without a preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        // An empty array when no server was started.
        finish(controller, audio, servers.toArray(new HttpServer[0]));
    }

    /** Launches with the screen's expanded playlist: from the feed the first time, then from the file the manager saved. */
    private void launchExpanded() throws Exception {
        // The file the manager saves the playlist to and loads it from.
        java.nio.file.Path file = app.getFileStreamPath("Audio461608_playlist.json").toPath();
        // When the bytes are already cached, they are written back so the manager loads them and
        // no feed server has to run.
        if (savedPlaylist != null) {
            java.nio.file.Files.write(file, savedPlaylist);
            launch();
            return;
        }
        // The feed is served only while launch runs, and finally stops it even when the launch
        // fails.
        FeedServer feed = FeedServer.start();
        try {
            launch();
        } finally {
            feed.stop();
        }
        // Read after launch, so the cache holds the playlist as the manager saved it after
        // expanding.
        savedPlaylist = java.nio.file.Files.readAllBytes(file);
    }

    private void launch() throws Exception {
        start();
        // 99 is a bound large enough for load, expand and any player requests to finish.
        runServices(99);
    }

    /** Starts the screen from its launcher intent. */
    private void start() {
        controller = ScreenTests.launch(Audio461608.class);
        screen = controller.get();
    }

    /** Hands up to max requests the screen started to their services, as the system would. */
    private void runServices(int max) {
        idle();
        Intent intent;
        // Each pass takes one intent; the loop ends after max passes or when the queue is empty.
        for (int i = 0; i < max && (intent = shadowOf(app).getNextStartedService()) != null; i++) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio461608_PlaylistManager.class.getName())) {
                // The IntentService's worker, run here on the test thread.
                Robolectric.buildService(Audio461608_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName()) && !intent.getAction().endsWith("START")) {
                // Delivered with flags 0 and start id 1.
                audio.withIntent(intent).startCommand(0, 1);
            }
            // Idling after each intent lets replies posted to the main thread land before the next
            // request runs.
            idle();
        }
    }

    /** Runs the started requests up to the first one with that action, which stays pending. */
    private Intent runUntil(String action) {
        idle();
        // peekNextStartedService leaves the head queued, so one request at a time runs until the
        // head has the action, and that intent is returned still pending (null if the queue runs
        // dry).
        for (Intent next; (next = shadowOf(app).peekNextStartedService()) != null && !action.equals(next.getAction()); ) {
            runServices(1);
        }
        return shadowOf(app).peekNextStartedService();
    }

    private Intent lastStarted(String action) {
        // The last match wins, so this returns the most recent intent with the action, or null
        // when none was taken.
        Intent last = null;
        for (Intent intent : started) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs the requests the click started, so service state and the player bar are settled.
        runServices(99);
    }

    /**
     * Built once per screen instance; menuOwner tells when a recreate or new launch calls for a
     * new one.
     */
    private MenuBuilder menu;
    private Activity menuOwner;

    /** The options menu, created and prepared by the screen as the action bar has it. */
    private MenuItem menuItem(int id) {
        // Identity check: a new screen gets a new menu filled by its own onCreateOptionsMenu.
        if (menuOwner != screen) {
            menuOwner = screen;
            menu = new MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu);
        }
        // Prepared on every call, so checks and the refresh action view show the current state.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Long-presses a row and chooses the context menu entry with that title. */
    private void contextMenu(int position, int titleId) {
        // The row fills the builder through the screen's context-menu callback, as a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        String title = screen.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title as a CharSequence, whatever type the item holds.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    private void writeSettings(int mode) {
        // Sets the write-settings op for this app's uid, which decides whether the screen has to
        // ask for access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Casts to AlertDialog, so any other dialog type fails here.
     */
    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers every request on 127.0.0.1:port (0: a free one) with the status, once answer opens. */
    private HttpServer serve(int port, final int status, final CountDownLatch answer) throws Exception {
        // The context is "/", so every path is answered; port 0 binds a free port, and each
        // request is logged in stationRequests.
        HttpServer server = FeedServer.serve(port, "/", status, "<html><body>12,1,40,100,25,128,Band - Tune</body></html>", answer,
                stationRequests);
        servers.add(server);
        return server;
    }

    /** A SHOUTcast server's status page, and a saved playlist of the screen holding its stream and an untitled asset. */
    private void saveStationPlaylist(final int status, final CountDownLatch answer) throws Exception {
        // The URL uses the port the server actually bound, so the playlist points at this server.
        String stream = "http://127.0.0.1:" + serve(0, status, answer).getAddress().getPort() + "/stream";
        // The arrays run in parallel: URIs, titles, descriptions and types. Entry 0 is the stream
        // titled Radio; entry 1 is the asset with an empty title and description.
        Playlist playlist = new Playlist.PlaylistExpander("Audio461608/playlist_888671_739462_461608", null)
                .expand(new String[] {stream, "audio/tone.wav"}, new String[] {"Radio", ""}, new String[] {"Live", ""},
                        new String[] {"live_stream", "asset"}).build();
        // Written where the manager loads from, so launch shows these two rows without expanding.
        new Playlist.PlaylistLoader(playlist).writeFile(app, "Audio461608_playlist.json");
    }

    @Test
    public void opensWithTitlePlayerBarAndTheFeedExpandedWhileRefreshSpins() throws Exception {
        start();
        assertEquals("Podcasts", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        assertEquals("No track", shown(screen, R.id.track_title));
        assertEquals("", shown(screen, R.id.play));
        assertEquals(0xFF3F51B5, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // No action view while no refresh is running; one appears while the manager expands.
        assertNull(menuItem(R.id.refresh).getActionView());

        // No saved file yet: the manager's LOAD misses, and the screen asks it to expand the feed.
        assertNotNull(runUntil(EXPAND));
        // No rows until the expand is answered.
        assertEquals(List.of(), rowTitles(screen));
        assertNotNull(menuItem(R.id.refresh).getActionView());

        // Served only for the pending expand, and stopped even when the run fails.
        FeedServer feed = FeedServer.start();
        try {
            runServices(99);
        } finally {
            feed.stop();
        }
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(screen));
        assertEquals("The first episode", shown(row(screen, 3), R.id.description));

        // The expanded playlist was saved: the next start shows it from the file, without expanding.
        controller.pause().stop().destroy();
        // Cleared so lastStarted below sees only the requests of the new launch.
        started.clear();
        launch();
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(screen));
        assertNull(lastStarted(EXPAND));
    }

    @Test
    public void tappingARowPlaysItAndThePlayerBarFollowsTheService() throws Exception {
        launchExpanded();
        row(screen, 1).performClick();
        runServices(99);
        assertTrue(audio.get().isPlaying());
        assertEquals("Song", shown(screen, R.id.track_title));
        assertEquals("1:00", shown(screen, R.id.time_total));
        // The buttons swap while playing: play reads null and pause reads empty.
        assertNull(shown(screen, R.id.play));
        assertEquals("", shown(screen, R.id.pause));

        audio.get().seekTo(30000);
        idle();
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:30", shown(screen, R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals("", shown(screen, R.id.play));
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        click(R.id.next);
        assertEquals("Live radio", shown(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Song", shown(screen, R.id.track_title));
        click(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("", shown(screen, R.id.play));
        assertEquals("0:00", shown(screen, R.id.time_current));
        ScreenTests.aPauseBlinksTheTimeUntilTheScreenIsGone(controller, audio);
    }

    @Test
    public void shuffleAndRepeatChangeTheModeWithToastAndIndicatorAndAreKept() throws Exception {
        launchExpanded();
        // The play button's filter is the selected tint the indicators are compared with.
        ColorFilter selected = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Shuffle starts off, so its indicator is not tinted.
        assertFalse(selected.equals(shuffle.getColorFilter()));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(selected, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // One tap from off gives repeat-one.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

        screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        // The next start reads the modes back: menu checks and indicators.
        controller.pause().stop().destroy();
        // launch is enough: this screen's manager saved the file, so it loads without expanding.
        launch();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(selected, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(selected, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndGoesToTheCurrentTrack() throws Exception {
        launchExpanded();
        screen.onOptionsItemSelected(menuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Galrino Audio", share.getStringExtra(Intent.EXTRA_TEXT));

        // Refresh starts an expand and shows the spinning action view until the manager answers.
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        assertNotNull(menuItem(R.id.refresh).getActionView());
        FeedServer feed = FeedServer.start();
        try {
            runServices(99);
        } finally {
            feed.stop();
        }
        // The refresh did start an expand.
        assertNotNull(lastStarted(EXPAND));
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals(5, rowTitles(screen).size());

        row(screen, 1).performClick();
        runServices(99);
        screen.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals("Listening to Song " + SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(menuItem(R.id.stop));
        runServices(99);
        assertTrue(audio.get().isStopped());

        screen.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationDuringAFailingRefreshKeepsTheRows() throws Exception {
        launchExpanded();
        ScreenTests.rotationDuringAFailingRefreshKeepsTheRows(controller);
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsThatEpisodeCurrent() throws Exception {
        launchExpanded();
        ScreenTests.refreshKeepsThePlayingEpisode(screen, audio);
    }

    @Test
    public void contextMenuSetsTheSoundsThroughThePermissionFlowsAndSharesTheTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        writeSettings(AppOpsManager.MODE_ERRORED);
        launchExpanded();
        // Write-settings access first: the screen asks, and the system screen's answer continues the flow.
        contextMenu(1, R.string.audio_context_menu_ringtone);
        ok(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Both permissions are held now, so these requests are queued without asking.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // The ringtone request from the permission flow is still queued, since runServices was not
        // called, so three come in order: Song as ringtone (1), Song as notification (2), Tone as
        // alarm (4).
        for (String expected : new String[] {"Song 1", "Song 2", "Tone 4"}) {
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(expected, ((AudioItem) set.getParcelableExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM")).title
                    + " " + set.getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", -1));
        }

        contextMenu(3, R.string.audio_context_menu_share);
        // Row 3 is Episode 1, and its share text marks it as a podcast item.
        assertEquals("Listening to Episode 1 (Podcast) " + EPISODE1,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteFileShowsTheirTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Galrino");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        launchExpanded();

        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        // The asset has no title tag, so the item's own title shows.
        assertEquals("Tone", shown(dialog, R.id.title_text));
        assertEquals("Galrino", shown(dialog, R.id.artist_text));
        assertEquals("2020", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("A short tone bundled with the app", shown(dialog, R.id.description_text));
        // Dismisses the dialog before the next one opens.
        ok(dialog);

        contextMenu(1, R.string.audio_context_menu_track_info);
        dialog = trackInfo();
        assertEquals("Band", shown(dialog, R.id.artist_text));
        assertEquals("Album", shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen() throws Exception {
        launchExpanded();
        ScreenTests.rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen(controller);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogItsFieldsAndTheStatusText() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        launchExpanded();
        row(screen, 1).performClick();
        runServices(99);
        contextMenu(1, R.string.audio_context_menu_track_info);
        trackInfo();

        controller.recreate();
        screen = controller.get();
        runServices(99);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Song", shown(dialog, R.id.title_text));
        assertEquals("Band", shown(dialog, R.id.artist_text));
        assertEquals("A remote file", shown(dialog, R.id.description_text));
        assertEquals("Song", shown(screen, R.id.track_title));
    }

    @Test
    public void liveStreamTrackInfoShowsTheStationStatusAndSong() throws Exception {
        saveStationPlaylist(200, OPEN);
        // launch, not launchExpanded, so the station playlist just written is what loads.
        launch();
        // Row 0 is the stream titled Radio.
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Band - Tune", shown(info, R.id.title_text));
        String status = shown(info, R.id.shoutcast_text);
        // The status text is passed as the failure message so a mismatch shows it in full.
        assertTrue(status, status.startsWith("Status: online" + separator + "Listeners: 12 (25 unique)"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
        assertEquals("Live", shown(info, R.id.description_text));
    }

    @Test
    public void aFailingStationIsRecordedAndNotFetchedAgain() throws Exception {
        saveStationPlaylist(503, OPEN);
        launch();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Radio", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        ok(dialog);

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(trackInfo(), R.id.title_text));
        // The failure was kept, so the second dialog made no new request.
        assertEquals(1, stationRequests.size());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        saveStationPlaylist(200, answer);
        launch();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waiting for the first request proves the lookup is in flight before it is cancelled.
        while (stationRequests.isEmpty()) {
            Thread.sleep(10);
        }
        progress.cancel();
        answer.countDown();
        // Gives the server time to answer after the cancel; idle runs anything posted, and the
        // progress dialog staying latest and hidden shows no result dialog opened.
        Thread.sleep(300);
        idle();
        assertTrue(progress == ShadowDialog.getLatestDialog() && !progress.isShowing());
    }

    @Test
    public void anUntitledTrackShowsTheNoTitleMessage() throws Exception {
        saveStationPlaylist(200, OPEN);
        launch();
        contextMenu(1, R.string.audio_context_menu_track_info);
        // Row 1 is the untitled asset, so the dialog shows the no-title message.
        assertEquals("Track has no title", shown(trackInfo(), R.id.title_text));
    }

    @Test
    public void soundsAreRefusedForALiveStreamAndWithoutStorage() throws Exception {
        saveStationPlaylist(200, OPEN);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState("mounted");
        launch();
        // Row 0 is the stream, which is refused as an alarm sound by type.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("removed");
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal started a request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedExpandStopsTheRefreshProgress() throws Exception {
        launchExpanded();
        // Port 8765 now answers every path with 404, so the refresh's expand fails.
        serve(8765, 404, OPEN);
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        assertNotNull(menuItem(R.id.refresh).getActionView());
        runServices(99);
        // The manager stores ERROR_EXPANDING, where the screen can read it.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio461608_PlaylistManager.getStoredStatus(screen));
        assertNull(menuItem(R.id.refresh).getActionView());
        // The failed expand leaves the five rows as they were.
        assertEquals(5, rowTitles(screen).size());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServicesMessage() throws Exception {
        // Preparing SONG throws this IOException, and the service's message with it shows in the
        // player bar title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("not found"));
        launchExpanded();
        row(screen, 1).performClick();
        runServices(99);
        assertEquals("Unable to play Song: not found", shown(screen, R.id.track_title));
    }
}
