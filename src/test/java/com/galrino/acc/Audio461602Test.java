package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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

/** The screen Audio461602 (a static playlist: an asset, a remote file, a live stream), run from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio461602Test {
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461602> controller;
    private Audio461602 screen;
    private HttpServer station;
    private final AtomicInteger stationRequests = new AtomicInteger();

    @Before
    public void bindAudioService() {
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void tearDown() {
        DataSource.reset();
        if (station != null) {
            station.stop(0);
        }
        // Last, so that a screen that fails to finish still leaves the port free.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
    }

    /** The station's status page on the stream's host: that status code, answered once the latch opens. */
    private void station(int code, CountDownLatch answer) throws Exception {
        station = FeedServer.bind(8765);
        station.createContext("/7.html", exchange -> {
            stationRequests.incrementAndGet();
            try {
                // Bounded: HttpServer.stop waits for a handler that is still running.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = "<html><body>12,1,40,100,25,128,Band - Tune</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        station.start();
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio461602.class));
        controller = Robolectric.buildActivity(Audio461602.class, launcher).setup();
        screen = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a visible view, null when it is hidden. */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The next service request the screen started, past the START intents of its binds. */
    private Intent nextService() {
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && "com.galrino.acc.audio.action.START".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /** Hands the next request the screen started to the bound AudioService, as the system would. */
    private Intent toAudioService() {
        Intent intent = nextService();
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        audio.withIntent(intent).startCommand(0, 1);
        idle();
        return intent;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        toAudioService();
    }

    /** The options menu as the window builds and prepares it. */
    private Menu menu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(0, menu);
        screen.onPreparePanel(0, null, menu);
        return menu;
    }

    private void option(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextMenu(int position, int titleId) {
        assertTrue(row(position).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(titleId).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(titleId));
    }

    /** Waits for the track-info dialog that the lookup's result opens. */
    private View trackInfo() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                    && dialog.findViewById(R.id.title_text) != null) {
                return dialog.getWindow().getDecorView();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void opensWithTitlePlayerBarAndTheStaticRows() {
        launch();

        assertEquals("Sounds", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone", text(row(0), R.id.title));
        assertEquals("A remote file", text(row(1), R.id.description));
        assertEquals("Live radio", text(row(2), R.id.title));
        // A static playlist has nothing to refresh.
        assertNull(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.share).isVisible());
    }

    @Test
    public void tappingARowPlaysItAndTheButtonsAndPlayerBarFollowTheService() {
        launch();
        row(1).performClick();
        Intent play = toAudioService();

        assertEquals(1, play.getIntExtra("com.galrino.acc.extra.TRACK_INDEX", -1));
        assertEquals("Song", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        audio.get().seekTo(30000);
        idle();
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Song", text(R.id.track_title));

        click(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowTheModeAndAreReadOnTheNextStart() {
        launch();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        controller.pause().stop().destroy();
        launch();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The modes read back are the ones the indicators change from.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsAndHasNoCurrentTrackToGoTo() {
        launch();
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Galrino Audio", share.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        toAudioService();
        option(R.id.share);
        assertEquals("Listening to Song " + SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.stop);
        toAudioService();
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));

        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSetsTheSoundsThroughThePermissionFlowsAndSharesTheTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        // Write-settings access first: the screen asks, and the system screen's answer continues the flow.
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent ringtone = nextService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, ringtone).create().get().onHandleIntent(ringtone);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] titles = {"Song", "Tone"};
        for (int i = 0; i < 2; i++) {
            Intent set = nextService();
            assertEquals(types[i], set.getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals(titles[i], ((AudioItem) set.getParcelableExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM")).title);
        }

        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Song " + SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogItsFieldsAndTheStatusText() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        launch();
        row(1).performClick();
        toAudioService();
        contextMenu(1, R.string.audio_context_menu_track_info);
        trackInfo();

        controller.recreate();
        screen = controller.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getOwnerActivity() == screen);
        View info = dialog.getWindow().getDecorView();
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("A remote file", text(info, R.id.description_text));
        assertEquals("Song", text(R.id.track_title));
    }

    @Test
    public void rotationDuringALookupRunsItAgainForTheNewScreen() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        station(200, answer);
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        while (stationRequests.get() == 0) {
            Thread.sleep(10);
        }

        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        answer.countDown();
        View info = trackInfo();
        assertTrue(text(info, R.id.title_text).endsWith("Band - Tune"));
        assertTrue(ShadowDialog.getLatestDialog().getOwnerActivity() == screen);
        assertEquals(2, stationRequests.get());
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

        View info = trackInfo();
        String separator = System.getProperty("line.separator");
        assertEquals("Live radio" + separator + separator + "Band - Tune", text(info, R.id.title_text));
        assertEquals("Status: online" + separator + "Listeners: 12 (25 unique)" + separator + "Peak listeners: 40"
                + separator + "Max listeners: 100" + separator + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A live stream", text(info, R.id.description_text));
    }

    @Test
    public void aFailingStationIsRecordedAndNotFetchedAgainAlsoAfterRotation() throws Exception {
        station(503, new CountDownLatch(0));
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        controller.recreate();
        screen = controller.get();
        idle();
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", text(trackInfo(), R.id.title_text));
        assertEquals(1, stationRequests.get());
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteFileShowsTheirTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        launch();

        contextMenu(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A short tone bundled with the app", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(1, R.string.audio_context_menu_track_info);
        info = trackInfo();
        // Without a title tag the item's own title shows.
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        station(200, answer);
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        while (stationRequests.get() == 0) {
            Thread.sleep(10);
        }
        progress.cancel();
        answer.countDown();
        Thread.sleep(300);
        idle();
        assertFalse(progress.isShowing());
        assertTrue(progress == ShadowDialog.getLatestDialog());
    }

    @Test
    public void soundsAreRefusedForALiveStreamAndWithoutStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState("mounted");
        launch();
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("removed");
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServicesMessage() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("not found"));
        launch();
        row(1).performClick();
        toAudioService();
        assertEquals("Unable to play Song: not found", text(R.id.track_title));
    }
}
