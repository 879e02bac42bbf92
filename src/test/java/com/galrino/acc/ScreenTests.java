/*
 * Static helpers for the per-screen Robolectric tests. These tests launch a screen from its
 * launcher intent, act for the system by handing the intents the screen starts to its playlist
 * manager or to a bound AudioService, and then read back views, menus and dialogs. Background work
 * is driven by idling the main looper and sleeping in short steps while worker threads finish. A
 * test binds AudioService, launches the screen (plainly or with launchExpanded), runs scenario
 * helpers such as refresh, and ends with finish so that servers, data sources, the screen and the
 * service are released.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** What the screen tests (Audio4615xxTest) share: a screen started as the launcher starts it, and the looks and requests of it. */
final class ScreenTests {
    private ScreenTests() {
    }

    static void idle() {
        // Runs every main-looper task now due, including broadcasts and results posted by
        // background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A created AudioService, bound as the system binds it for a screen. */
    static ServiceController<AudioService> bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // Registers this service's binder for the component, so the screen's bindService connects
        // to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        return audio;
    }

    /** Starts the screen from its launcher intent, up to visible. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
        // setup runs create, start, postCreate, resume and visible in that order, so the screen is
        // fully shown on return.
        return Robolectric.buildActivity(screen, launcher).setup();
    }

    /** Stops the servers, forgets the data sources, then finishes the screen and AudioService. */
    static void finish(ActivityController<?> controller, ServiceController<AudioService> audio, HttpServer... servers) {
        for (HttpServer server : servers) {
            if (server != null) {
                server.stop(0);
            }
        }
        DataSource.reset();
        // Last, so that a screen that fails to finish still leaves the port free.
        if (controller != null && !controller.get().isDestroyed()) {
            // A screen the test has already destroyed, as aPauseBlinksTheTimeUntilTheScreenIsGone
            // does, is not destroyed a second time.
            controller.pause().stop().destroy();
        }
        audio.destroy();
    }

    /** Lets background work finish and its results reach the main thread, for up to ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 steps of 10 ms give the ten-second limit; idling after each sleep lets results
        // posted by worker threads run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean showsTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title_text view marks the track-info dialog and tells it apart from other dialogs,
        // such as a progress dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** Waits for the track-info dialog that a lookup's result opens. */
    static Dialog trackInfo() throws InterruptedException {
        await(ScreenTests::showsTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a shown view ("" for a button), null when the view is hidden. */
    static String shown(View root, int id) {
        View view = root.findViewById(id);
        // Anything but VISIBLE counts as hidden, so INVISIBLE and GONE both give null.
        return view.getVisibility() != View.VISIBLE ? null : view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    static String shown(Activity screen, int id) {
        return shown(screen.getWindow().getDecorView(), id);
    }

    static String shown(Dialog dialog, int id) {
        return shown(dialog.getWindow().getDecorView(), id);
    }

    /** A row of the screen's list, laid out on a tall screen. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measure specs of 0 are UNSPECIFIED, and the 4000-pixel-tall layout leaves room for every
        // row, so findViewByPosition also finds rows beyond the first screenful.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The titles of the screen's rows. */
    static List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A missing adapter gives an empty list; each row is laid out again through row, one
        // position at a time.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(shown(row(screen, i), R.id.title));
        }
        return titles;
    }

    /** Leaves the screen's saved playlist, its four entries as they are (the feed not expanded), which it reads at start. */
    static void saved(Class<? extends Activity> screen) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String name = screen.getSimpleName();
        int[] arrays = new int[4];
        String[] suffixes = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
        for (int i = 0; i < 4; i++) {
            // Ids are found by name, so Audio461594 looks up Audio461594_track_files and so on;
            // getIdentifier gives 0 for an array that does not exist.
            arrays[i] = app.getResources().getIdentifier(name + suffixes[i], "array", app.getPackageName());
        }
        // substring(5) drops the five letters of "Audio", so Audio461594 gives the id
        // Audio461594/playlist_888671_739462_461594, the same id PlaylistManagerTest seeds.
        Playlist playlist = new Playlist.PlaylistExpander(name + "/playlist_888671_739462_" + name.substring(5), null)
                .fromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
        // The file name is the same one PlaylistManagerTest uses: the screen's simple name
        // followed by _playlist.json.
        new Playlist.PlaylistLoader(playlist).writeFile(app, name + "_playlist.json");
    }

    /**
     * Runs up to max requests that the screen started for its playlist manager, as the system would: one after the
     * other on the manager's worker. Stops at the first request for another service (the START intents of binds are dropped).
     */
    static void runManager(int max) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Delivers work that is already posted before the queue is inspected, so requests the
        // screen sends from handlers are counted.
        idle();
        // The queue is peeked first, so a request meant for another service stays queued for a
        // later caller such as toAudioService.
        for (Intent next; max > 0 && (next = app.peekNextStartedService()) != null; idle()) {
            String type = next.getComponent().getClassName();
            // START intents from binds are taken off the queue and dropped; any other request that
            // is not for a manager ends the run and stays in the queue.
            if (!type.endsWith("_PlaylistManager") && !"com.galrino.acc.audio.action.START".equals(next.getAction())) {
                return;
            }
            app.getNextStartedService();
            if (type.endsWith("_PlaylistManager")) {
                max--;
                // The manager is built with the started intent and receives it through
                // startCommand, so it runs the job on its own worker thread.
                ServiceController<?> manager = Robolectric.buildService(Class.forName(type).asSubclass(android.app.Service.class), next)
                        .create().startCommand(0, 1);
                // Waits up to 400 × 25 ms = 10 s for the IntentService to stop itself, which
                // happens once its queue is empty; only then does the loop idle and look at the
                // next request.
                for (int i = 0; i < 400 && !shadowOf(manager.get()).isStoppedBySelf(); i++) {
                    Thread.sleep(25);
                }
            }
        }
    }

    /** Starts the screen from its launcher intent with the feed served, and runs its playlist manager, which expands the feed. */
    static <T extends Activity> ActivityController<T> launchExpanded(Class<T> screen) throws Exception {
        // The feed is served only while the manager runs, and the finally block stops the server
        // even if the launch or the manager fails.
        FeedServer feed = FeedServer.start();
        try {
            ActivityController<T> controller = launch(screen);
            // 99 only bounds the run, which ends as soon as no manager request is queued.
            runManager(99);
            return controller;
        } finally {
            feed.stop();
        }
    }

    /**
     * With no saved file, the manager misses the started screen's LOAD and the screen has the feed expanded under the refresh
     * progress; finishing the screen saves the playlist, which the screen started next (returned) reads without the feed.
     */
    static <T extends Activity> ActivityController<T> expandThenReadTheSavedFile(Class<T> type, ActivityController<T> controller)
            throws Exception {
        Menu menu = optionsMenu(controller.get());
        FeedServer feed = FeedServer.start();
        try {
            // Running only the first request, the LOAD, leaves the expansion pending, which is
            // when the refresh item must show its action view.
            runManager(1);
            assertNotNull(menu.findItem(R.id.refresh).getActionView());
            runManager(99);
        } finally {
            feed.stop();
        }
        // Once every queued request has run, the action view is gone and the feed's two episodes
        // stand in the rows where the feed entry was.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 1", "Episode 2"), rowTitles(controller.get()));
        // This must come before the next launch, which reads the file it writes.
        controller.pause().stop().destroy();
        ActivityController<T> next = launch(type);
        runManager(99);
        return next;
    }

    /** Picks Refresh in the options menu with that feed served: the refresh item spins until the manager has expanded it. */
    static void refresh(Activity screen, String page) throws Exception {
        Menu menu = optionsMenu(screen);
        // A latch already at zero lets the server answer without waiting.
        HttpServer feed = FeedServer.serve(8765, "/feed.xml", 200, page, new CountDownLatch(0), new ArrayList<>());
        try {
            // The pick goes through onMenuItemSelected with the options-panel feature, as the
            // window sends it, so the screen's own handler runs.
            screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
            assertNotNull(menu.findItem(R.id.refresh).getActionView());
            runManager(99);
        } finally {
            feed.stop(0);
        }
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    /**
     * On a screen showing the feed expanded, plays Episode 1 (row 3), then refreshes from a feed that has gained an episode
     * ahead of it: Episode 1 stays highlighted and current in AudioService, and Next plays Episode 2.
     */
    static void refreshKeepsThePlayingEpisode(Activity screen, ServiceController<AudioService> audio) throws Exception {
        for (String episode : new String[] {"episode1", "episode2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/audio/" + episode + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Row 3 is Episode 1, since Tone, Song and Live radio come first.
        row(screen, 3).performClick();
        toAudioService(audio);
        assertEquals("Episode 1", audio.get().getCurrentItem().title);

        // With Episode 0 added ahead of it, Episode 1 moves from row 3 to row 4, and both the
        // highlight and AudioService's index must follow it to 4.
        refresh(screen, FeedServer.FEED_WITH_EPISODE_0);
        assertEquals(List.of("Tone", "Song", "Live radio", "Episode 0", "Episode 1", "Episode 2"), rowTitles(screen));
        assertFalse(row(screen, 3).isActivated());
        assertTrue(row(screen, 4).isActivated());
        assertEquals(4, audio.get().getPlaylist().getCurrentIndex());

        screen.findViewById(R.id.next).performClick();
        toAudioService(audio);
        assertEquals("Episode 2", audio.get().getCurrentItem().title);
    }

    /** Plays row 1 and pauses it: the time blinks while the screen shows and no longer once the screen is gone. */
    static void aPauseBlinksTheTimeUntilTheScreenIsGone(ActivityController<?> controller, ServiceController<AudioService> audio) {
        Activity screen = controller.get();
        row(screen, 1).performClick();
        toAudioService(audio);
        screen.findViewById(R.id.pause).performClick();
        toAudioService(audio);
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, time.getVisibility());
        controller.pause().stop().destroy();
        visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    /**
     * Opens the track info of the asset (row 0) and recreates the screen before its tags are read: the progress dialog
     * that the new screen restores reads them again before the playlist is back, and the new screen shows them.
     */
    static void rotationWhileTheAssetTagsAreReadReadsThemForTheNewScreen(ActivityController<?> controller) throws Exception {
        // Every asset file descriptor maps to the data source "asset", so the metadata registered
        // on the next line applies to whichever asset is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Galrino");
        List<Runnable> reads = new ArrayList<>();
        // AsyncTasks are captured instead of run, so the tag read is still pending when the screen
        // is recreated.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        // Group 6 is the entry that opens the track info.
        contextEntry(controller.get(), row(controller.get(), 0), 6);
        controller.recreate();
        // The captured reads run only after the recreate, so their results have to reach the new
        // screen.
        reads.forEach(Runnable::run);
        runManager(99);
        assertEquals("Galrino", shown(trackInfo(), R.id.artist_text));
        // The dialog belongs to the recreated screen and not to the destroyed one, which relies on
        // the framework restoring managed dialogs through ManagedDialogs.
        assertSame(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
    }

    /**
     * Recreates the screen while its manager fetches the feed for a refresh that then fails: the new screen shows the
     * rows that the manager holds, before and after the failure.
     */
    static void rotationDuringAFailingRefreshKeepsTheRows(ActivityController<?> controller) throws Exception {
        List<String> rows = rowTitles(controller.get());
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch answer = new CountDownLatch(1);
        // A 503 with an empty body makes the refresh fail; the server holds its answer until the
        // latch is counted down, and the requests it gets land in the list.
        HttpServer feed = FeedServer.serve(8765, "/feed.xml", 503, "", answer, requests);
        try {
            controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(controller.get()).findItem(R.id.refresh));
            // The EXPAND is handed to a manager by hand rather than through runManager, which
            // would block until the manager stops.
            Intent expand = nextRequest();
            ServiceController<?> manager = Robolectric.buildService(
                    Class.forName(expand.getComponent().getClassName()).asSubclass(android.app.Service.class), expand).create().startCommand(0, 1);
            // The recreate waits until the manager's fetch has reached the server, so it happens
            // in the middle of the refresh.
            await(() -> !requests.isEmpty());
            controller.recreate();
            assertEquals(rows, rowTitles(controller.get()));
            // Releasing the latch lets the server send the 503, after which the manager stops
            // itself.
            answer.countDown();
            await(() -> shadowOf(manager.get()).isStoppedBySelf());
        } finally {
            feed.stop(0);
        }
        assertEquals(rows, rowTitles(controller.get()));
    }

    /** The options menu as the window builds and prepares it. */
    static Menu optionsMenu(Activity screen) {
        // Creating and then preparing, in the window's order, lets the screen's
        // onPrepareOptionsMenu see the items that its onCreateOptionsMenu added.
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Long-presses a row (its context menu built as the framework builds it) and picks the entry of a group. */
    static void contextEntry(Activity screen, View row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // View.createContextMenu asks the row and then its parents to fill the menu, the same path
        // a long press takes.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The screen must report the entry as handled; idling then runs whatever the pick
                // posted.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                idle();
                return;
            }
        }
        fail("no context entry " + group);
    }

    /** The next service request the screen started, past the START intents of its binds. */
    static Intent nextRequest() {
        idle();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && "com.galrino.acc.audio.action.START".equals(intent.getAction()));
        return intent;
    }

    /** Hands the next request the screen started to the bound AudioService, as the system would. */
    static Intent toAudioService(ServiceController<AudioService> audio) {
        Intent intent = nextRequest();
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        // startCommand runs on the test thread and idle delivers what the service posted, so the
        // service's state can be checked as soon as this returns.
        audio.withIntent(intent).startCommand(0, 1);
        idle();
        return intent;
    }
}
