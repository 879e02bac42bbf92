/*
 * Drives the Audio461599 screen under Robolectric through its playlist rows, player bar, options
 * menu, long-press menu and track-info dialogs, checking what it shows and the intents it sends to
 * AudioService and SetRingtoneService. Every test first binds AudioService and registers the fake
 * duration ShadowMediaPlayer reports for SONG. Most tests then call launch, which calls saved for
 * the screen class, starts the activity and runs its manager before any row is read. When a test
 * needs a station status page, serveStatus starts an HttpServer on port 8765 and every request it
 * receives is appended to statusRequests. tearDown passes the controller, service and server to
 * finish in one place.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galrino.acc.ScreenTests.await;
import static com.galrino.acc.ScreenTests.contextEntry;
import static com.galrino.acc.ScreenTests.finish;
import static com.galrino.acc.ScreenTests.idle;
import static com.galrino.acc.ScreenTests.nextRequest;
import static com.galrino.acc.ScreenTests.optionsMenu;
import static com.galrino.acc.ScreenTests.row;
import static com.galrino.acc.ScreenTests.rowTitles;
import static com.galrino.acc.ScreenTests.runManager;
import static com.galrino.acc.ScreenTests.saved;
import static com.galrino.acc.ScreenTests.shown;
import static com.galrino.acc.ScreenTests.showsTrackInfo;
import static com.galrino.acc.ScreenTests.text;
import static com.galrino.acc.ScreenTests.toAudioService;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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

/**
 * The screen Audio461599 (an asset, a remote file, a live stream and a podcast feed its manager expands), started
 * from its launcher intent with AudioService bound as the system would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio461599Test {
    /**
     * bindAudioService registers this URL with a 125000 ms duration, which the player bar shows as
     * 2:05. The same URL comes back as the uri in the ringtone intent and at the end of the share
     * text.
     */
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    /**
     * Nothing is registered for STREAM by default, so a test that plays it first registers either
     * a duration or an IOException.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * its size.
     */
    private final List<String> statusRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * controller and screen are reassigned whenever a test recreates or relaunches the activity,
     * so assertions always read the live instance.
     */
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461599> controller;
    private Audio461599 screen;
    /**
     * Stays null in every test that never calls serveStatus.
     */
    private HttpServer server;

    @Before
    public void bindAudioService() {
        // MediaInfo(125000, 0) gives SONG a 125 s duration and no preparation delay, so playback
        // starts as soon as the looper idles.
        audio = ScreenTests.bindAudioService();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    @After
    public void tearDown() {
        finish(controller, audio, server);
    }

    /** Starts the screen with its saved playlist (the four entries as they are), which its manager loads. */
    private void launch() throws Exception {
        saved(Audio461599.class);
        start();
        runManager(99);
    }

    /**
     * Idling after launch lets the activity's posted work finish before assertions read its views.
     */
    private void start() {
        controller = ScreenTests.launch(Audio461599.class);
        screen = controller.get();
        idle();
    }

    /**
     * The idle after the click runs whatever the click posted before the test checks state.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The long-press menu of a row, as the row's view builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // Building the menu straight from the row's view yields its header and items without
        // showing a popup.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /**
     * The group number picks a menu entry. In these tests 1 and 3 set a sound, 2 refuses
     * notification sound for a stream, 4 shares and 6 opens track info.
     */
    private void select(int position, int group) {
        contextEntry(screen, row(screen, position), group);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads one field of the newest dialog. Tests expect null for fields that dialog leaves unset.
     */
    private String info(int id) {
        return shown(dialog(), id);
    }

    /** Serves the SHOUTcast status page at http://127.0.0.1:8765/7.html, after the gate opens. */
    private void serveStatus(String page, CountDownLatch gate) throws Exception {
        // The latch lets the handler hold its reply until the test opens the gate. A zero-count
        // latch makes it reply at once.
        server = FeedServer.serve(8765, "/7.html", 200, page, gate, statusRequests);
    }

    @Test
    public void opensWithTitlePlayerBarAndExpandsTheFeedUnderRefreshProgressThenLoadsTheSavedFile() throws Exception {
        // Calls start instead of launch so the bar's state before any load ("No track", 0:00, play
        // shown) is checked first.
        start();
        assertEquals("Radio", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        // The player bar takes the theme's colorPrimary.
        assertEquals(0xFF3F51B5, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The helper returns a new controller, so screen must be read again from it.
        controller = ScreenTests.expandThenReadTheSavedFile(Audio461599.class, controller);
        screen = controller.get();
        // Four saved entries give five rows because the feed entry expands into two episodes. The
        // live stream stays at position 2.
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(screen));
        assertEquals("A live stream", ((TextView) row(screen, 2).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndThePlayerBarFollowsTheService() throws Exception {
        // Gives Live radio a one-hour duration so the later next click can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        launch();
        row(screen, 1).performClick();
        // The -1 default makes the assertion fail if the intent carries no index.
        assertEquals(1, toAudioService(audio).getIntExtra("com.galrino.acc.extra.TRACK_INDEX", -1));

        assertEquals("Song", text(screen, R.id.track_title));
        // 125000 ms is 125 s, which is 2 min 5 s and shows as 2:05.
        assertEquals("2:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // After 3500 ms of playback the label shows whole seconds (0:03), and the progress 3500
        // integer-divided by 1000 gives 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3, seekBar.getProgress() / 1000);
        // fromUser is true, so the change seeks the service to 60000 ms and the label becomes
        // 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        idle();
        assertEquals("1:00", text(screen, R.id.time_current));
        assertEquals(60000, audio.get().getCurrentPosition());

        click(R.id.pause);
        // Each click's intent is delivered with toAudioService before the bar is checked, so the
        // check sees the service's reaction.
        toAudioService(audio);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        toAudioService(audio);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // next goes from Song (index 1) to Live radio (index 2), and prev then returns to Song.
        click(R.id.next);
        toAudioService(audio);
        assertEquals("Live radio", text(screen, R.id.track_title));
        click(R.id.prev);
        toAudioService(audio);
        assertEquals("Song", text(screen, R.id.track_title));

        click(R.id.stop);
        toAudioService(audio);
        // After stop the title is empty, not "No track" as it was before anything played.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ScreenTests.aPauseBlinksTheTimeUntilTheScreenIsGone(controller, audio);
    }

    @Test
    public void shuffleAndRepeatShowTheModeAndAreReadOnTheNextStart() throws Exception {
        launch();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button carries the bar's primary colour; an indicator that is off does not.
        ColorFilter on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertFalse(on.equals(shuffle.getColorFilter()));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, shuffle.getColorFilter());
        // The first repeat tap selects repeat-one. Choosing repeat_mode_all from the menu then
        // swaps the drawable and keeps the active filter.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());

        // Destroying the activity and launching a fresh one shows that both modes are read back on
        // start and not kept only in the old instance.
        controller.pause().stop().destroy();
        launch();
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndGoesToTheCurrentTrack() throws Exception {
        launch();
        row(screen, 1).performClick();
        toAudioService(audio);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", the title and the uri, separated by spaces.
        assertEquals("Listening to Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        // The menu stop sends the STOP action, leaves the service stopped and clears the bar's
        // title.
        assertEquals("com.galrino.acc.audio.action.STOP", toAudioService(audio).getAction());
        assertTrue(audio.get().isStopped());
        assertEquals("", text(screen, R.id.track_title));

        // Refreshing with the same feed yields the same five rows, with no duplicated episodes.
        ScreenTests.refresh(screen, FeedServer.FEED);
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(screen));
    }

    @Test
    public void rotationDuringAFailingRefreshKeepsTheRows() throws Exception {
        controller = ScreenTests.launchExpanded(Audio461599.class);
        ScreenTests.rotationDuringAFailingRefreshKeepsTheRows(controller);
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsThatEpisodeCurrent() throws Exception {
        controller = ScreenTests.launchExpanded(Audio461599.class);
        screen = controller.get();
        ScreenTests.refreshKeepsThePlayingEpisode(screen, audio);
    }

    @Test
    public void contextMenuSetsSoundsThroughThePermissionFlowsAndShares() throws Exception {
        launch();
        ContextMenuBuilder menu = contextMenu(1);
        assertEquals("Song", menu.getHeaderTitle().toString());
        assertEquals(5, menu.size());

        // Write-settings first, then the storage permission, then SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(1, 1);
        AlertDialog confirm = (AlertDialog) dialog();
        assertEquals("Permission to change system settings is needed to set the sound.",
                shadowOf(confirm).getMessage().toString());
        // The positive button opens ACTION_MANAGE_WRITE_SETTINGS. The op is switched to allowed
        // before the result returns, as if the user granted it there.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result code is 0, yet the flow goes on to the storage request, so it follows the app
        // op and not the result code.
        shadowOf(screen).receiveResult(settings, 0, null);
        // The storage permission uses request code 1, and the test answers that same code with a
        // grant.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent ringtone = nextRequest();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // Group 1 sends type 1 and group 3 sends type 4, which match RingtoneManager's ringtone
        // and alarm types.
        assertEquals(1, ringtone.getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(SONG, ((AudioItem) ringtone.getParcelableExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM")).uri);

        // With both permissions already held, this request goes straight to SetRingtoneService
        // without any dialog.
        select(1, 3);
        assertEquals(4, nextRequest().getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", 0));
        select(2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm request for the asset stops at a toast before any
        // permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 3);
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());

        select(0, 4);
        // The asset's share text has only the title, with no uri after it.
        assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Registers artist, album and year for one data source so the metadata retriever can return
     * them during the info lookup.
     */
    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Closing with the positive button lets the next select open a fresh dialog instead of reading
     * the old one.
     */
    private void closeTrackInfo() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen() throws Exception {
        launch();
        ScreenTests.rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen(controller);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        // Tags are registered before launch so they exist whenever the lookup reads them.
        tags(DataSource.toDataSource(SONG), "Band", "Album", "1999");
        launch();
        row(screen, 1).performClick();
        toAudioService(audio);
        select(1, 6);
        await(ScreenTests::showsTrackInfo);

        // recreate stands in for a rotation. The manager is run again for the new instance, and
        // both the open info dialog and the bar's title must survive.
        controller.recreate();
        screen = controller.get();
        runManager(99);
        assertTrue(showsTrackInfo());
        assertEquals("Song", info(R.id.title_text));
        assertEquals("Band", info(R.id.artist_text));
        assertEquals("Album", info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        assertEquals("A remote file", info(R.id.description_text));
        assertEquals("Song", text(screen, R.id.track_title));
    }

    @Test
    public void liveStreamInfoShowsTheStationStatusAndSong() throws Exception {
        // Traced through the assertions below: 12 listeners, 1 shown as online, peak 40, max 100,
        // 25 unique, bitrate 128, and the last field "Band - Hit" appended to the title after a
        // blank line.
        serveStatus("<html><body>12,1,40,100,25,128,Band - Hit</body></html>", new CountDownLatch(0));
        launch();
        select(2, 6);
        await(ScreenTests::showsTrackInfo);

        assertEquals("Live radio\n\nBand - Hit", info(R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (25 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        assertEquals("A live stream", info(R.id.description_text));
        // A stream has no tags, so the artist field stays unset.
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void aFailingStationIsRecordedAndNotFetchedAgain() throws Exception {
        // A page without the comma-separated fields gives a dialog with the bare title and no
        // status text.
        serveStatus("<html><body>Server is down</body></html>", new CountDownLatch(0));
        launch();
        select(2, 6);
        await(ScreenTests::showsTrackInfo);
        assertEquals("Live radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        closeTrackInfo();

        // The second lookup shows the dialog at once, and the server still counts a single
        // request, so the failure is remembered.
        select(2, 6);
        assertTrue(showsTrackInfo());
        assertEquals("A live stream", info(R.id.description_text));
        assertEquals(1, statusRequests.size());
    }

    @Test
    public void assetAndRemoteFileInfoShowTheirTags() throws Exception {
        // Asset sources are opened by file descriptor, so the transform maps them to the key
        // "tone.wav" under which the tags are registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        tags(DataSource.toDataSource("tone.wav"), "Synth", "Tones", "2001");
        tags(DataSource.toDataSource(SONG), "Band", "Album", "1999");
        launch();

        select(0, 6);
        await(ScreenTests::showsTrackInfo);
        assertEquals("Tone", info(R.id.title_text));
        assertEquals("Synth", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2001", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        closeTrackInfo();

        select(1, 6);
        await(ScreenTests::showsTrackInfo);
        assertEquals("Song", info(R.id.title_text));
        assertEquals("Band", info(R.id.artist_text));
        assertEquals("1999", info(R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A count of 1 keeps the server's reply waiting until countDown.
        CountDownLatch gate = new CountDownLatch(1);
        serveStatus("<html><body>12,1,40,100,25,128,Band - Hit</body></html>", gate);
        launch();
        select(2, 6);
        // Waiting for the request ensures the progress dialog is up before it is cancelled.
        await(() -> statusRequests.size() == 1);
        assertEquals("Getting track info…", shadowOf((ProgressDialog) dialog()).getMessage().toString());

        // The dialog is cancelled before the gate opens, so the reply arrives after the cancel.
        // The 50 short sleeps with idles give that late reply time to land, and the info dialog
        // must still never appear.
        dialog().cancel();
        idle();
        gate.countDown();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(dialog().isShowing());
        assertFalse(showsTrackInfo());
    }

    @Test
    public void aTrackTheServiceCannotPlayShowsItsErrorInThePlayerBar() throws Exception {
        // Preparing Live radio throws "refused", and the bar shows that message in its title with
        // play visible again.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        launch();
        row(screen, 1).performClick();
        toAudioService(audio);
        click(R.id.next);
        toAudioService(audio);

        assertEquals("Unable to play Live radio: refused", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackWithoutTitleIsShownByTheCodesOwnWords() throws Exception {
        launch();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(1).title = null;

        select(1, 6);
        await(ScreenTests::showsTrackInfo);
        assertEquals("Track has no title", info(R.id.title_text));
        closeTrackInfo();
        select(1, 4);
        assertEquals("Listening to " + SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
