package com.galrino.acc;

import static org.junit.Assert.*;
import static com.galrino.acc.ScreenTests.bindAudioService;
import static com.galrino.acc.ScreenTests.contextEntry;
import static com.galrino.acc.ScreenTests.finish;
import static com.galrino.acc.ScreenTests.idle;
import static com.galrino.acc.ScreenTests.launch;
import static com.galrino.acc.ScreenTests.nextRequest;
import static com.galrino.acc.ScreenTests.optionsMenu;
import static com.galrino.acc.ScreenTests.rowTitles;
import static com.galrino.acc.ScreenTests.runManager;
import static com.galrino.acc.ScreenTests.saved;
import static com.galrino.acc.ScreenTests.shown;
import static com.galrino.acc.ScreenTests.text;
import static com.galrino.acc.ScreenTests.toAudioService;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio461621 screen (an asset, a remote file, a live stream and a podcast feed its manager expands). */
@RunWith(RobolectricTestRunner.class)
public class Audio461621Test {
    /**
     * Registered in setUp with a 90000 ms duration, so once it plays the player bar's total time
     * reads 1:30.
     */
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    /**
     * Registered with a 60000 ms duration, so the live stream can also be prepared by the shadow
     * media player.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    /**
     * Prefix of the extra keys that the ringtone requests carry; the tests append AUDIO_ITEM and
     * RINGTONE_TYPE to it.
     */
    private static final String RINGTONE = "com.galrino.acc.SetRingtoneService.";

    private Application app;
    /**
     * Built by bindAudioService in setUp, and kept so toAudioService can read what the screen sent
     * to the service.
     */
    private ServiceController<AudioService> audio;
    private AudioService service;
    private ActivityController<Audio461621> controller;
    private Audio461621 screen;
    private HttpServer server;
    /**
     * The server's thread appends the request paths while the test thread reads them, so the list
     * is copy-on-write.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Lookups run at once; their results still reach the screen through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = bindAudioService();
        service = audio.get();
    }

    @After
    public void tearDown() {
        // The fields are handed over as they stand, so server stays null in every test that never
        // calls serve.
        finish(controller, audio, server);
    }

    /** Starts the screen with its saved playlist (the four entries as they are), which its manager loads. */
    private Audio461621 open() throws Exception {
        saved(Audio461621.class);
        start();
        runManager(99);
        return screen;
    }

    private void start() {
        controller = launch(Audio461621.class);
        screen = controller.get();
        // Idling lets posted work (binding, layout, first updates) finish before the test inspects
        // the screen.
        idle();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private View row(int index) {
        // getChildAt returns laid-out child views, so index matches the row's position only while
        // every row is on screen, as with these five.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(int id) {
        // Idle after the click, because the screen's answer to the service arrives through the
        // main looper.
        screen.findViewById(id).performClick();
        idle();
    }

    private void choose(Menu menu, int id) {
        // Calling onMenuItemSelected with the options panel feature acts like a menu tap without
        // opening the menu.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    /** Serves the page at every path of the tracks' host, 127.0.0.1:8765 (which other test classes may hold a moment). */
    private void serve(int status, String page) throws Exception {
        // The server is kept in the field so tearDown can pass it to finish.
        server = FeedServer.serve(8765, "/", status, page, new CountDownLatch(0), requests);
    }

    @Test
    public void opensWithTitleThemedPlayerBarAndExpandsTheFeedUnderRefreshProgressThenLoadsTheSavedFile() throws Exception {
        // Launches without writing a saved file, so the checks below see the screen before any
        // playlist is loaded.
        start();
        assertEquals("Live", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        assertEquals(0xFF3F51B5, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals("No track", text(screen, R.id.track_title));
        // With nothing playing, only play is visible; pause shows once a track is playing.
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // The helper returns a new controller, so screen must be read again from it.
        controller = ScreenTests.expandThenReadTheSavedFile(Audio461621.class, controller);
        screen = controller.get();
        // Five rows: the asset, the remote file, the live stream and the two episodes the feed
        // expanded into.
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(screen));
        assertEquals("A live stream", ((TextView) row(2).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndThePlayerBarFollowsTheService() throws Exception {
        open();
        // Row 1 is Song, so the play intent must carry TRACK_INDEX 1.
        row(1).performClick();
        Intent play = toAudioService(audio);

        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.galrino.acc.extra.TRACK_INDEX", -1));
        assertEquals("Song", text(screen, R.id.track_title));
        // The 90000 ms duration set for SONG formats as 1:30.
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // A seek to 30000 ms shows as 0:30; the seekbar's progress is kept in milliseconds, so it
        // reads 30000 too.
        service.seekTo(30000);
        idle();
        assertEquals("0:30", text(screen, R.id.time_current));
        assertEquals(30000, ((android.widget.SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        click(R.id.pause);
        assertEquals(service.getPauseAction(), toAudioService(audio).getAction());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertEquals(service.getPlayAction(), toAudioService(audio).getAction());
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // Next moves from Song (row 1) to Live radio (row 2), and previous goes back, following
        // the row order.
        click(R.id.next);
        assertEquals(service.getNextAction(), toAudioService(audio).getAction());
        assertEquals("Live radio", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals(service.getPreviousAction(), toAudioService(audio).getAction());
        assertEquals("Song", text(screen, R.id.track_title));

        // Stop leaves the title empty, not the "No track" shown at launch, and resets the current
        // time to 0:00.
        click(R.id.stop);
        assertEquals(service.getStopAction(), toAudioService(audio).getAction());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        ScreenTests.aPauseBlinksTheTimeUntilTheScreenIsGone(controller, audio);
    }

    @Test
    public void shuffleAndRepeatShowTheModeAndAreReadOnTheNextStart() throws Exception {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        // A mode indicator shows as on when its tint equals the play button's tint, so an unequal
        // tint means shuffle starts off.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        // The first tap on repeat selects single-track repeat, which the service reports as
        // ONE_TRACK.
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        Menu menu = optionsMenu(screen);
        // The options menu mirrors the modes chosen with the indicators.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        choose(menu, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        choose(menu, R.id.shuffle_mode_off);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Destroying and reopening shows that the shuffle and repeat choices are read back on the
        // next start.
        controller.pause().stop().destroy();
        open();
        menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        play = screen.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndGoesToTheCurrentTrack() throws Exception {
        open();
        choose(optionsMenu(screen), R.id.goto_current_track);
        // Before any track has played, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        // Song has to be current, because the share text below names it.
        toAudioService(audio);
        choose(optionsMenu(screen), R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));

        // The menu's stop sends the same stop action as the button, and the service reports itself
        // stopped.
        choose(optionsMenu(screen), R.id.stop);
        assertEquals(service.getStopAction(), toAudioService(audio).getAction());
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        ScreenTests.refresh(screen, FeedServer.FEED);
        // A refresh with the same feed gives back the same five rows, so refreshing adds no
        // duplicate episodes.
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(screen));
    }

    @Test
    public void rotationDuringAFailingRefreshKeepsTheRows() throws Exception {
        controller = ScreenTests.launchExpanded(Audio461621.class);
        ScreenTests.rotationDuringAFailingRefreshKeepsTheRows(controller);
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsThatEpisodeCurrent() throws Exception {
        controller = ScreenTests.launchExpanded(Audio461621.class);
        screen = controller.get();
        ScreenTests.refreshKeepsThePlayingEpisode(screen, audio);
    }

    @Test
    public void contextMenuSetsTheSoundsAfterThePermissionFlowsAndSharesTheTrack() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With write-settings access errored, setting a sound must first ask for it in a dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();

        contextEntry(screen, row(0), 1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the system's write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is allowed before the result returns, so the screen goes on to ask for external
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After both grants the screen sends the ringtone request, which nextRequest returns.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = nextRequest();
        assertEquals("Tone", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        // The intent's work runs directly on a built service, so the ringtone is written and the
        // default ringtone is no longer null.
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        contextEntry(screen, row(0), 2);
        // Context entries 2 and 3 set the notification and alarm sounds, matching
        // RingtoneManager's types.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextRequest().getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        contextEntry(screen, row(0), 3);
        assertEquals(RingtoneManager.TYPE_ALARM, nextRequest().getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        // The live stream row is refused with a toast, and no request is sent.
        contextEntry(screen, row(2), 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(nextRequest());
        // With storage unmounted, the screen stops at the storage check even though both
        // permissions are held.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextEntry(screen, row(0), 2);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(nextRequest());

        // Entry 4 shares a row: the text names the title and the track's address.
        contextEntry(screen, row(1), 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The asset's and the remote file's tags, as MediaMetadataRetriever reads them. */
    private static void tags() {
        // Every file descriptor maps to "tone.wav", so the asset, opened through a descriptor,
        // finds the tags registered under that name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        String[] asset = {"Band", "Album", "1999"};
        String[] remote = {"Singer", "Record", "2001"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // The three arrays line up by index, so artist, album and year are paired with their keys.
        for (int i = 0; i < 3; i++) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone.wav"), keys[i], asset[i]);
            ShadowMediaMetadataRetriever.addMetadata(SONG, keys[i], remote[i]);
        }
    }

    private static void assertInfo(String... fields) {
        // Order of the info dialog's fields; each must equal the matching argument, so callers
        // pass null for fields without text.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(fields[i], shown(ShadowDialog.getLatestDialog(), ids[i]));
        }
    }

    @Test
    public void rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen() throws Exception {
        open();
        ScreenTests.rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen(controller);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        tags();
        open();
        row(1).performClick();
        toAudioService(audio);
        contextEntry(screen, row(0), 6);
        // The shoutcast field is null for the asset, since it is not a stream.
        assertInfo("Tone", "Band", "Album", "1999", null, "A short tone bundled with the app");

        // After recreation the info dialog is still showing with the same fields, and the player
        // bar still names Song.
        controller.recreate();
        screen = controller.get();
        runManager(99);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertInfo("Tone", "Band", "Album", "1999", null, "A short tone bundled with the app");
        assertEquals("Song", text(screen, R.id.track_title));
    }

    @Test
    public void assetAndRemoteFileTagsAreShown() throws Exception {
        tags();
        open();
        contextEntry(screen, row(0), 6);
        assertInfo("Tone", "Band", "Album", "1999", null, "A short tone bundled with the app");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        contextEntry(screen, row(1), 6);
        assertInfo("Song", "Singer", "Record", "2001", null, "A remote file");
    }

    @Test
    public void liveStreamInfoShowsTheStationsStatusListenersBitrateAndSong() throws Exception {
        // The page's comma-separated values show as listeners 12, status online, peak 40, max 100,
        // unique 25, bitrate 128 and the current song.
        serve(200, "<html><body>12,1,40,100,25,128,Artist - Song</body></html>");
        open();
        contextEntry(screen, row(2), 6);

        // One request, for /7.html, is made for the station's details.
        assertEquals(Arrays.asList("/7.html"), requests);
        String nl = System.lineSeparator();
        assertInfo("Live radio" + nl + nl + "Artist - Song", null, null, null,
                "Status: online" + nl + "Listeners: 12 (25 unique)" + nl + "Peak listeners: 40" + nl
                        + "Max listeners: 100" + nl + "Bitrate: 128 kbps", "A live stream");
    }

    @Test
    public void aFailingStationIsRecordedAndNotFetchedAgain() throws Exception {
        // A 500 answer leaves only the title and description in the dialog.
        serve(500, "down");
        open();
        contextEntry(screen, row(2), 6);
        assertInfo("Live radio", null, null, null, null, "A live stream");

        controller.recreate();
        screen = controller.get();
        runManager(99);
        contextEntry(screen, row(2), 6);
        // After recreation the list still holds one request, so the failed station was not fetched
        // again.
        assertEquals(Arrays.asList("/7.html"), requests);
        assertInfo("Live radio", null, null, null, null, "A live stream");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are queued here instead of run, so the dialog can be cancelled before the lookup
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        tags();
        open();
        contextEntry(screen, row(1), 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        progress.cancel();
        idle();
        // The queued lookup runs only after the cancel, yet opens no new dialog: the latest dialog
        // is still the cancelled progress.
        lookups.forEach(Runnable::run);
        idle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServicesMessage() throws Exception {
        // Preparing SONG fails with this IOException, whose message the service passes to the
        // player bar.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("not found"));
        open();
        row(1).performClick();
        toAudioService(audio);
        assertEquals("Unable to play Song: not found", text(screen, R.id.track_title));
        // After the failure play is visible again, because nothing is playing.
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void anItemWithoutATitleShowsTheTextsTheCodeGivesIt() throws Exception {
        // The saved playlist of this screen (same id) holds a track without a title.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio461621/playlist_888671_739462_461621", "Live")
                .expand(new String[] {SONG}, new String[1], new String[1], new String[] {"remote_file"}).build())
                .writeFile(app, "Audio461621_playlist.json");
        // Reading the file's tags fails, so no title can come from its metadata either.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException("unreadable"));
        start();
        runManager(99);
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());

        contextEntry(screen, row(0), 6);
        // A missing title shows as "Track has no title", and every other field is empty.
        assertInfo("Track has no title", null, null, null, null, null);
        contextEntry(screen, row(0), 4);
        // Without a title, the share text holds only the track's address.
        assertEquals("Listening to " + SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
