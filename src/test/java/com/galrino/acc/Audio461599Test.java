package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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

/**
 * The screen Audio461599 (a static playlist: an asset, a remote file and a live stream), started
 * from its launcher intent with AudioService bound as the system would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio461599Test {
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461599> controller;
    private Audio461599 screen;
    private HttpServer server;

    @Before
    public void bindAudioService() {
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio461599.class));
        controller = Robolectric.buildActivity(Audio461599.class, launcher).setup();
        screen = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background lookups finish and their results reach the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The long-press menu of a row, as the row's view builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private void select(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertTrue(screen.onContextItemSelected(chosen));
        idle();
    }

    /** Hands the next command the screen started to the bound AudioService, as the system would. */
    private Intent toAudioService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getAction().endsWith(".START"));
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        audio.withIntent(intent).startCommand(0, 1);
        idle();
        return intent;
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String info(int id) {
        TextView view = dialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves the SHOUTcast status page at http://127.0.0.1:8765/7.html, after the gate opens. */
    private void serveStatus(String page, CountDownLatch gate) throws Exception {
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException busy) {
                if (attempt > 100) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private boolean showsTrackInfo() {
        return dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.title_text) != null;
    }

    @Test
    public void opensWithTitlePlayerBarAndTheStaticRows() {
        launch();

        assertEquals("Radio", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("A live stream", ((TextView) row(2).findViewById(R.id.description)).getText().toString());
        // A static playlist has nothing to refresh.
        assertNull(optionsMenu().findItem(R.id.refresh));
        assertNotNull(optionsMenu().findItem(R.id.share));
    }

    @Test
    public void tappingARowPlaysItAndThePlayerBarFollowsTheService() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(-1, 0));
        launch();
        row(1).performClick();
        assertEquals(1, toAudioService().getIntExtra("com.galrino.acc.extra.TRACK_INDEX", -1));

        assertEquals("Song", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        click(R.id.pause);
        toAudioService();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        toAudioService();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        toAudioService();
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        toAudioService();
        assertEquals("Song", text(R.id.track_title));

        click(R.id.stop);
        toAudioService();
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowTheModeAndAreReadOnTheNextStart() {
        launch();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        PorterDuffColorFilter on = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        assertFalse(on.equals(shuffle.getColorFilter()));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());

        controller.pause().stop().destroy();
        launch();
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() {
        launch();
        row(1).performClick();
        toAudioService();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        assertEquals("com.galrino.acc.audio.action.STOP", toAudioService().getAction());
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void contextMenuSetsSoundsThroughThePermissionFlowsAndShares() {
        launch();
        ContextMenuBuilder menu = contextMenu(1);
        assertEquals("Song", menu.getHeaderTitle().toString());
        assertEquals(5, menu.size());

        // Write-settings first, then the storage permission, then SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(1, 1);
        AlertDialog confirm = (AlertDialog) dialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(screen).receiveResult(settings, 0, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(1, ringtone.getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(SONG, ((AudioItem) ringtone.getParcelableExtra("com.galrino.acc.SetRingtoneService.AUDIO_ITEM")).uri);

        select(1, 3);
        assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra("com.galrino.acc.SetRingtoneService.RINGTONE_TYPE", 0));
        select(2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 3);
        assertEquals("Cannot set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        select(0, 4);
        assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
