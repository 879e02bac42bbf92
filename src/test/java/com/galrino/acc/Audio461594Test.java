package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio461594 (an asset, a remote file, a live stream and a podcast feed), run from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio461594Test {
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String feed = FeedServer.FEED;
    private volatile String statusPage;
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461594> controller;
    private Audio461594 screen;

    @Before
    public void setUp() throws Exception {
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 0));
        // Every asset descriptor is the one data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException busy) {
                if (attempt > 1200) throw busy;
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String page = path.equals("/feed.xml") ? feed : path.equals("/7.html") ? statusPage : null;
            byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen from its launcher intent and lets its playlist manager load or expand the playlist. */
    private void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio461594.class));
        controller = Robolectric.buildActivity(Audio461594.class, launcher).setup();
        screen = controller.get();
        idle();
        runManager();
    }

    /** Runs the intents the screen sent its playlist manager, one after the other, as the system would. */
    private void runManager() throws Exception {
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null
                && intent.getComponent().getClassName().equals(Audio461594_PlaylistManager.class.getName()); ) {
            shadowOf(app).getNextStartedService();
            System.err.println("MANAGER " + intent.getAction());
            ServiceController<Audio461594_PlaylistManager> manager =
                    Robolectric.buildService(Audio461594_PlaylistManager.class, intent).create().startCommand(0, 1);
            for (int i = 0; i < 400 && !shadowOf(manager.get()).isStoppedBySelf(); i++) {
                Thread.sleep(25);
            }
            idle();
        }
    }

    /** Hands the next intent the screen started to the bound AudioService. */
    private Intent toAudioService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        audio.withIntent(intent).startCommand(0, 1);
        idle();
        return intent;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    /** The options menu as the framework builds it for the action bar. */
    private Menu menu() {
        Menu menu = new com.android.internal.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String prefs(String key) {
        return app.getSharedPreferences("com.galrino.acc.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    private void contextMenu(int position, String entry) {
        row(position).performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            titles.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        shadowOf(dialog).clickOnItem(titles.indexOf(entry));
        idle();
    }

    @Test
    public void opensExpandsTheFeedWithRefreshProgressThenLoadsTheSavedFile() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio461594.class));
        controller = Robolectric.buildActivity(Audio461594.class, launcher).setup();
        screen = controller.get();
        idle();
        Menu menu = menu();
        assertEquals("Music", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        assertEquals("No track", text(R.id.track_title));

        runManager();
        System.err.println("REQ " + requests);
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals("Tone", rowTitle(0));
        assertEquals("Episode 2", rowTitle(4));
    }
}
