package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio461599 (a static playlist: an asset, a remote file, a live stream), run from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio461599Test {
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461599> controller;
    private Audio461599 screen;

    @Before
    public void bindAudioService() {
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    @After
    public void tearDown() {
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

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Hands the next intent the screen started to the bound AudioService, as the system would. */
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
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndThePlayerBarFollowsTheService() {
        launch();
        row(1).performClick();
        Intent play = toAudioService();

        assertEquals(1, play.getIntExtra("com.galrino.acc.extra.TRACK_INDEX", -1));
        assertEquals("Song", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }
}
