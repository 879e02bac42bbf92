/*
 * Robolectric tests that launch the Audio461602 screen, drive it through row taps, player buttons,
 * options and context menus, and check what it shows, which toasts appear and which intents it
 * starts. A real AudioService controller is bound in setUp, and ShadowMediaPlayer is told how long
 * SONG and STREAM last. The service requests the screen starts are handed over with
 * toAudioService, nextRequest or runManager, so each assertion sees settled state. Live-stream
 * lookups go to an HttpServer on port 8765, which answers only once its latch opens and logs every
 * request. When a test recreates the screen, controller and screen are replaced, and tearDown
 * finishes whatever is current.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galrino.acc.ScreenTests.finish;
import static com.galrino.acc.ScreenTests.idle;
import static com.galrino.acc.ScreenTests.nextRequest;
import static com.galrino.acc.ScreenTests.optionsMenu;
import static com.galrino.acc.ScreenTests.row;
import static com.galrino.acc.ScreenTests.rowTitles;
import static com.galrino.acc.ScreenTests.runManager;
import static com.galrino.acc.ScreenTests.saved;
import static com.galrino.acc.ScreenTests.shown;
import static com.galrino.acc.ScreenTests.toAudioService;
import static com.galrino.acc.ScreenTests.trackInfo;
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio461602 (an asset, a remote file, a live stream and a podcast feed its manager expands), run from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio461602Test {
    /**
     * Registered in setUp with 125000 ms, which the player bar shows as 2:05 (125 s is 2 min 5 s);
     * share texts also end with this URI.
     */
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    /**
     * Registered in setUp as 3600000 ms long; the station status page for this stream is served by
     * the same host and port.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    /**
     * The Robolectric application, used for permission grants, app ops and the shadow of started
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461602> controller;
    private Audio461602 screen;
    /**
     * Null unless a test called station, in which case tearDown passes the running server to
     * finish.
     */
    private HttpServer station;
    /**
     * Server threads append while the test thread polls and counts it, so the list is
     * synchronized; its size tells how many lookups reached the station.
     */
    private final List<String> stationRequests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void bindAudioService() {
        // Bound before any launch, so the screen's play requests have a live service to land on.
        audio = ScreenTests.bindAudioService();
        // MediaInfo takes a duration in ms and a preparation delay; a delay of 0 lets a track play
        // as soon as its request is handed over.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void tearDown() {
        finish(controller, audio, station);
    }

    /** The station's status page on the stream's host: that status code, answered once the latch opens. */
    private void station(int code, CountDownLatch answer) throws Exception {
        // Serves /7.html with this comma-separated status line; per the live-stream test it gives
        // 12 listeners, 40 peak, 100 max, 25 unique, 128 kbps and the song Band - Tune. Each
        // request is logged in stationRequests and held until answer opens.
        station = FeedServer.serve(8765, "/7.html", code, "<html><body>12,1,40,100,25,128,Band - Tune</body></html>", answer,
                stationRequests);
    }

    /** Starts the screen with its saved playlist (the four entries as they are), which its manager loads. */
    private void launch() throws Exception {
        // The saved playlist has to be in place before start, so the manager's load finds the four
        // entries instead of an empty screen.
        saved(Audio461602.class);
        start();
        // Hands up to 99 pending requests to the manager, a bound large enough for load and expand
        // to finish.
        runManager(99);
    }

    private void start() {
        controller = ScreenTests.launch(Audio461602.class);
        screen = controller.get();
        // Runs what the start posted to the main looper, so views reflect the launched screen
        // before any assertion.
        idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Forwards the request the click started to the bound service, so isPaused, isPlaying and
        // the player bar are up to date when read.
        toAudioService(audio);
    }

    private void option(int id) {
        // Calls the screen's handler directly with the item from its own options menu, then idles
        // so toasts and view changes are applied.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(id));
        idle();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextMenu(int position, int titleId) {
        // performLongClick is true only when a listener took the press, so this fails if the row
        // has no context menu.
        assertTrue(row(screen, position).performLongClick());
        idle();
        // The context menu shows as the latest AlertDialog; its entries are matched by title, not
        // by position.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(titleId).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached when no entry of this row has that title, for example an entry the screen leaves
        // out for that kind of track.
        throw new AssertionError("no context menu entry " + screen.getString(titleId));
    }

    @Test
    public void opensWithTitlePlayerBarAndExpandsTheFeedUnderRefreshProgressThenLoadsTheSavedFile() throws Exception {
        // Uses start, not launch, so no saved playlist exists yet and the initial player bar can
        // be checked before the manager runs.
        start();
        assertEquals("Sounds", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        assertEquals("No track", shown(screen, R.id.track_title));
        assertEquals("0:00", shown(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The helper hands back a new controller, so screen must be read from it again.
        controller = ScreenTests.expandThenReadTheSavedFile(Audio461602.class, controller);
        screen = controller.get();
        // Five rows: the three fixed entries plus the feed expanded into two episodes.
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(screen));
        assertEquals("A remote file", shown(row(screen, 1), R.id.description));
    }

    @Test
    public void tappingARowPlaysItAndTheButtonsAndPlayerBarFollowTheService() throws Exception {
        launch();
        row(screen, 1).performClick();
        // Row 1 is Song; the returned intent is the play request the screen sent.
        Intent play = toAudioService(audio);

        assertEquals(1, play.getIntExtra("com.galrino.acc.extra.TRACK_INDEX", -1));
        assertEquals("Song", shown(screen, R.id.track_title));
        // 125000 ms gives 125 s, shown as 2:05.
        assertEquals("2:05", shown(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // The seek goes straight to the service; idling lets the screen pick up the new position.
        audio.get().seekTo(30000);
        idle();
        assertEquals("0:30", shown(screen, R.id.time_current));
        // The seekbar's progress is in ms, so 30 s is 30000.
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // From Song (row 1) next goes to Live radio (row 2), and prev goes back to Song.
        click(R.id.next);
        assertEquals("Live radio", shown(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Song", shown(screen, R.id.track_title));

        click(R.id.stop);
        assertTrue(audio.get().isStopped());
        // After stop the title is empty, unlike the No track text shown at start.
        assertEquals("", shown(screen, R.id.track_title));
        assertEquals("0:00", shown(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ScreenTests.aPauseBlinksTheTimeUntilTheScreenIsGone(controller, audio);
    }

    @Test
    public void shuffleAndRepeatShowTheModeAndAreReadOnTheNextStart() throws Exception {
        launch();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);

        // From off, one tap gives repeat-one; the menu then sets all, and after restart one tap
        // turns it off: off, one, all, off.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());

        // Destroys this screen so the launch below builds a fresh one; the checked items then show
        // the modes were kept across screens.
        controller.pause().stop().destroy();
        launch();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The modes read back are the ones the indicators change from.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Shuffle was read back as on, so one tap turns it off.
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndHasNoCurrentTrackToGoTo() throws Exception {
        launch();
        // Before any track plays, the share text has no title or URI.
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Galrino Audio", share.getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 1).performClick();
        toAudioService(audio);
        option(R.id.share);
        // With a current track the text is its title, a space and its URI.
        assertEquals("Listening to Song " + SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.stop);
        toAudioService(audio);
        assertTrue(audio.get().isStopped());
        assertEquals("", shown(screen, R.id.track_title));

        // After stop there is no current track, so a toast appears and no row is opened.
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // A refresh against the same feed gives the same five rows, with no duplicates.
        ScreenTests.refresh(screen, FeedServer.FEED);
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(screen));
    }

    @Test
    public void rotationDuringAFailingRefreshKeepsTheRows() throws Exception {
        controller = ScreenTests.launchExpanded(Audio461602.class);
        ScreenTests.rotationDuringAFailingRefreshKeepsTheRows(controller);
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsThatEpisodeCurrent() throws Exception {
        controller = ScreenTests.launchExpanded(Audio461602.class);
        screen = controller.get();
        ScreenTests.refreshKeepsThePlayingEpisode(screen, audio);
    }

    @Test
    public void contextMenuSetsTheSoundsThroughThePermissionFlowsAndSharesTheTrack() throws Exception {
        // Mounted storage lets the set-sound flow go on once both permissions are held.
        ShadowEnvironment.setExternalStorageState("mounted");
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // MODE_ERRORED denies write-settings access, so the screen has to ask for it first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        // Write-settings access first: the screen asks, and the system screen's answer continues the flow.
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button starts the system write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Access is allowed before the result arrives, as the system screen would leave it.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered directly, standing in for the system permission dialog's answer.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The ringtone choice made on row 0 comes through as a SetRingtoneService request.
        Intent ringtone = nextRequest();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // The IntentService's handler runs on the test thread, after which the default ringtone
        // URI is set.
        Robolectric.buildService(SetRingtoneService.class, ringtone).create().get().onHandleIntent(ringtone);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are now held, so these go straight to requests: notification for Song
        // (row 1), then alarm for Tone (row 0).
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] titles = {"Song", "Tone"};
        for (int i = 0; i < 2; i++) {
            Intent set = nextRequest();
            assertEquals(types[i], set.getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals(titles[i], ((AudioItem) set.getParcelableExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM")).title);
        }

        // The context-menu share gives the same text as the options-menu share for the playing
        // track.
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Song " + SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen() throws Exception {
        launch();
        ScreenTests.rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen(controller);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogItsFieldsAndTheStatusText() throws Exception {
        // Registered before launch so the track-info dialog finds an artist for SONG.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        launch();
        row(screen, 1).performClick();
        toAudioService(audio);
        contextMenu(1, R.string.audio_context_menu_track_info);
        trackInfo();

        // Recreate stands in for rotation: a new Activity instance is made, and runManager hands
        // over the requests it starts.
        controller.recreate();
        screen = controller.get();
        runManager(99);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog now belongs to the new screen, not the destroyed one.
        assertTrue(dialog.getOwnerActivity() == screen);
        assertEquals("Song", shown(dialog, R.id.title_text));
        assertEquals("Band", shown(dialog, R.id.artist_text));
        assertEquals("A remote file", shown(dialog, R.id.description_text));
        assertEquals("Song", shown(screen, R.id.track_title));
    }

    @Test
    public void rotationDuringALookupRunsItAgainForTheNewScreen() throws Exception {
        // A count of 1 holds the station's answer until the test releases it.
        CountDownLatch answer = new CountDownLatch(1);
        station(200, answer);
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // Waiting for the first request proves the lookup is in flight before the screen is
        // recreated.
        while (stationRequests.isEmpty()) {
            Thread.sleep(10);
        }

        controller.recreate();
        screen = controller.get();
        runManager(99);
        // The new screen shows the progress dialog again for the running lookup.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        answer.countDown();
        Dialog info = trackInfo();
        assertTrue(shown(info, R.id.title_text).endsWith("Band - Tune"));
        assertTrue(ShadowDialog.getLatestDialog().getOwnerActivity() == screen);
        // Two requests: one from the old screen and one from the lookup run again for the new
        // screen.
        assertEquals(2, stationRequests.size());
    }

    @Test
    public void liveStreamTrackInfoShowsTheStationStatusAndSong() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        station(200, answer);
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // The station answers only after the progress dialog was seen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        answer.countDown();

        Dialog info = trackInfo();
        String separator = System.getProperty("line.separator");
        // The title is the item's title, a blank line, then the song from the station's status
        // line.
        assertEquals("Live radio" + separator + separator + "Band - Tune", shown(info, R.id.title_text));
        assertEquals("Status: online" + separator + "Listeners: 12 (25 unique)" + separator + "Peak listeners: 40"
                + separator + "Max listeners: 100" + separator + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        // A live stream carries no artist tag, so the field has no value.
        assertNull(shown(info, R.id.artist_text));
        assertEquals("A live stream", shown(info, R.id.description_text));
    }

    @Test
    public void aFailingStationIsRecordedAndNotFetchedAgainAlsoAfterRotation() throws Exception {
        // A count of 0 lets the server answer at once, here with 503.
        station(503, new CountDownLatch(0));
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals("Live radio", shown(info, R.id.title_text));
        // A failed lookup leaves no status text.
        assertNull(shown(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        controller.recreate();
        screen = controller.get();
        runManager(99);
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", shown(trackInfo(), R.id.title_text));
        // Only one request after the recreate shows the failure was kept and the station was not
        // asked again.
        assertEquals(1, stationRequests.size());
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteFileShowsTheirTags() throws Exception {
        // Every asset file descriptor maps to the key asset, so the metadata below applies to the
        // bundled tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        launch();

        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals("Chime", shown(info, R.id.title_text));
        // The asset has no artist tag, so that field stays empty.
        assertNull(shown(info, R.id.artist_text));
        assertEquals("Bells", shown(info, R.id.album_text));
        assertEquals("2020", shown(info, R.id.year_text));
        assertEquals("A short tone bundled with the app", shown(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(1, R.string.audio_context_menu_track_info);
        info = trackInfo();
        // Without a title tag the item's own title shows.
        assertEquals("Song", shown(info, R.id.title_text));
        assertEquals("Band", shown(info, R.id.artist_text));
        // SONG has only an artist tag, so album and status stay empty.
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        station(200, answer);
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // Taken before the cancel, so it can be compared with the latest dialog afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        while (stationRequests.isEmpty()) {
            Thread.sleep(10);
        }
        progress.cancel();
        answer.countDown();
        // Gives the server thread time to answer after the cancel, and idle runs anything posted;
        // the progress dialog staying latest shows no track-info dialog opened.
        Thread.sleep(300);
        idle();
        assertFalse(progress.isShowing());
        assertTrue(progress == ShadowDialog.getLatestDialog());
    }

    @Test
    public void soundsAreRefusedForALiveStreamAndWithoutStorage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState("mounted");
        launch();
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        // Refused with a toast: only the live stream is rejected by type; the next refusal comes
        // from removed storage.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("removed");
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal left a request to SetRingtoneService.
        assertNull(nextRequest());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServicesMessage() throws Exception {
        // Preparing SONG throws this IOException, and its message appears in the player bar title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("not found"));
        launch();
        row(screen, 1).performClick();
        toAudioService(audio);
        assertEquals("Unable to play Song: not found", shown(screen, R.id.track_title));
    }
}
