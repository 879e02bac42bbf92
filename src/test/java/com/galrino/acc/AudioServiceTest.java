/*
 * Exercises AudioService under Robolectric, with ShadowMediaPlayer giving each of three URIs a
 * length of 10000 ms. setUp registers that media info and records every local broadcast the
 * screens listen for. It then creates the service, reaches it through the binder returned for a
 * START bind, and installs a three-track playlist. Tests drive the service with start-command
 * intents, direct calls, and by moving the paused main looper's clock forward, which is how
 * playback advances and tracks complete. Assertions read the service state, the order of
 * STATE_CHANGED extras, and the shadow service's foreground and notification flags.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * No server listens at these URIs; the shadow player answers from the media info registered in
     * setUp.
     */
    private static final String[] URIS = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3"};
    /**
     * Track length in milliseconds, shared by all three tracks.
     */
    private static final int LENGTH = 10000;

    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Every received intent is kept in order, so tests can pick broadcasts by position.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String uri : URIS) {
            // MediaInfo(LENGTH, 0) sets a 10000 ms duration and no preparation delay, so prepare
            // completes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        // Registered as the screens register their AudioServiceReceiver.
        IntentFilter filter = new IntentFilter("com.galrino.acc.broadcast.STATE_CHANGED");
        filter.addAction("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.galrino.acc.broadcast.POSITION_CHANGED");
        filter.addAction("com.galrino.acc.broadcast.TRACK_CHANGED");
        filter.addAction("com.galrino.acc.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        // Reached as the screens reach it, through the binder of a START bind.
        Intent start = new Intent("com.galrino.acc.audio.action.START", null, context, AudioService.class);
        // onBind returns a ServiceBinder; its serviceReference yields the instance that the tests
        // cast back to AudioService.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        playlist = playlist("list");
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String id) {
        // The titles One, Two and Three become the now-playing texts; the third column is an array
        // of three nulls.
        return new Playlist.PlaylistExpander(id, "Radio")
                .expand(URIS, new String[] {"One", "Two", "Three"}, new String[3], new String[] {"remote_file", "remote_file", "live_stream"})
                .build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as pause, stop, next and previous do.
        if (trackIndex >= 0) {
            intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", trackIndex);
        }
        // Every command carries player type 0, and broadcastsKeepThePlayerBarCurrent expects it
        // back on the state broadcast.
        intent.putExtra("com.galrino.acc.extra.PLAYER_TYPE", 0);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the posted prepare, start and broadcast work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    /**
     * Keeps only the STATE extras; for example, play then pause gives Preparing, Playing, Paused.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.galrino.acc.extra.STATE"));
            }
        }
        return states;
    }

    private void finishTrack() {
        // Moves the clock 10100 ms, 100 ms past the track length, so the completion callback
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
    }

    @Test
    public void playsTheChosenTrackOfThePlaylistInTheForeground() {
        play(1);

        assertTrue(service.isPlaying());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(LENGTH, service.getDuration());
        assertTrue(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void broadcastsKeepThePlayerBarCurrent() {
        play(0);

        // The order is the text broadcast (index 0), TRACK_CHANGED (1), then the first state
        // broadcast (2), which carries the player type.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent text = broadcasts.get(0);
        assertEquals("com.galrino.acc.broadcast.NOW_PLAYING_TEXT_CHANGED", text.getAction());
        assertEquals("One", text.getStringExtra("com.galrino.acc.extra.NOW_PLAYING_TEXT"));
        assertEquals("com.galrino.acc.broadcast.TRACK_CHANGED", broadcasts.get(1).getAction());
        assertEquals(0, broadcasts.get(2).getIntExtra("com.galrino.acc.extra.PLAYER_TYPE", -1));
    }

    @Test
    public void pauseKeepsThePositionAndTheNotification() {
        play(0);
        // After 3000 ms of simulated playback, the shadow player reports 3000 as the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        send(service.getPauseAction(), -1);

        assertTrue(service.isPaused());
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("Paused", states().get(2));
        // Pause takes the service out of the foreground but leaves its notification up; stop
        // removes both.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void playOnThePausedTrackResumesIt() {
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        send(service.getPauseAction(), -1);

        // Playing the paused index resumes at 3000 ms without a second Preparing state.
        play(0);

        assertTrue(service.isPlaying());
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void stopReleasesTheTrackAndTheNotification() {
        play(0);

        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Once the player is released, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextPlaysTheFollowingTrack() {
        play(0);

        send(service.getNextAction(), -1);

        assertTrue(service.isPlaying());
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void previousPlaysTheTrackBefore() {
        play(1);

        send(service.getPreviousAction(), -1);

        assertTrue(service.isPlaying());
        assertEquals(URIS[0], service.getCurrentItem().uri);
    }

    @Test
    public void seekMovesThePlayerAndTellsTheScreens() {
        play(0);

        service.seekTo(4000);
        // Idling delivers the POSITION_CHANGED broadcast that the seek posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4000, service.getCurrentPosition());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.galrino.acc.broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(4000, last.getIntExtra("com.galrino.acc.extra.SEEK_POSITION", -1));
    }

    @Test
    public void completionAdvancesToTheNextTrack() {
        play(0);

        finishTrack();

        assertTrue(service.isPlaying());
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void completionRepeatsOneTrackOrWrapsAllTracks() {
        // With ONE_TRACK, finishing the last track replays it; after the switch to ALL_TRACKS, the
        // same completion wraps to the first track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        finishTrack();
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionOfTheLastTrackWithRepeatOffStops() {
        // Repeat stays at its default, so finishing the last track ends playback.
        play(2);

        finishTrack();

        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void shuffledCompletionPlaysEveryTrackOnceInThePlayOrder() {
        play(1);
        // As a screen switches shuffle on: the playing track stays first in the new order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Three completions must play each URI exactly once and then stop, since repeat is still
        // at its default.
        playlist.shuffle();
        HashSet<String> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem().uri);
            finishTrack();
        }

        assertEquals(new HashSet<>(Arrays.asList(URIS)), played);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() {
        // Opening track 1 throws an IOException, and the error message must name its title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("not found"));

        play(1);

        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.galrino.acc.broadcast.ERROR", last.getAction());
        assertTrue(last.getStringExtra("com.galrino.acc.extra.ERROR_MESSAGE").contains("Two"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItsManager() {
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra("com.galrino.acc.extra.TRACK_INDEX", 2);
        intent.putExtra("com.galrino.acc.extra.PLAYLIST_ID", "other");
        intent.putExtra("com.galrino.acc.extra.TITLE", "Three");
        controller.withIntent(intent).startCommand(0, 1);
        // The playlist id "other" differs from the installed "list", so nothing plays yet, but the
        // TITLE extra is already shown.
        assertTrue(service.isStopped());
        assertEquals("Three", service.getNowPlayingText());

        Playlist other = playlist("other");
        // The static onPlaylistLoaded passes in the awaited playlist; after idling, index 2 of it
        // plays.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(URIS[2], service.getCurrentItem().uri);
    }

    @Test
    public void aTransientFocusLossPausesUntilTheFocusReturns() {
        play(0);
        // The listener is taken from the last focus request that play made on the shadow
        // AudioManager.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // A transient loss pauses playback, and the following gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A screen's hand-off in between cancels the resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.focusResumeState = 0;
        service.setResumeOnFocusGain(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // With both the field and the resume flag cleared, the gain leaves playback paused.
        assertTrue(service.isPaused());
    }
}
