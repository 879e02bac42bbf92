package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

/** The screen Audio461602 (a static playlist: an asset, a remote file, a live stream), run from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio461602Test {
    private static final String SONG = "http://127.0.0.1:8765/audio/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio461602> controller;
    private Audio461602 screen;

    @Before
    public void bindAudioService() {
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(125000, 0));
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

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void opensWithTitlePlayerBarAndTheStaticRows() {
        launch();

        assertEquals("Sounds", screen.getActionBar().getTitle().toString());
        assertTrue(screen.getActionBar().isShowing());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("Tone", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("A live stream", ((TextView) row(2).findViewById(R.id.description)).getText().toString());
        screen.invalidateOptionsMenu();
        idle();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void explore() {
        launch();
        System.out.println("LONG " + row(2).performLongClick());
        idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        if (d instanceof android.app.AlertDialog) {
            android.widget.ListView lv = ((android.app.AlertDialog) d).getListView();
            System.out.println("LV " + lv + " " + (lv != null ? lv.getAdapter().getCount() : -1));
            for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) System.out.println("ITEM " + lv.getAdapter().getItem(i));
        }
    }
}
