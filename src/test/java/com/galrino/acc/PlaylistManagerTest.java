/*
 * Runs one set of tests against each of six playlist-manager services. Each parameter row gives
 * the class, the package and screen names its action strings are built from, and the static setter
 * and getter of the playlist it holds. A test builds command intents, calls the manager's
 * onHandleIntent directly on the test thread, then idles the main looper so that local broadcasts
 * reach the list filled by a receiver registered in setUp.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The LOAD, EXPAND, SAVE and CANCEL jobs of each of the six playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> managers()
  {
    // The Audio461621 row uses com.example.acc, so both its action names and its extra names are
    // built on that package.
    return Arrays.asList(new Object[][] {
      {Audio461547_PlaylistManager.class, "com.galrino.acc", "Audio461547", (Consumer<Playlist>) Audio461547_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Audio461547_PlaylistManager::getLoadedPlaylist},
      {Audio461594_PlaylistManager.class, "com.galrino.acc", "Audio461594", (Consumer<Playlist>) Audio461594_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Audio461594_PlaylistManager::getLoadedPlaylist},
      {Audio461599_PlaylistManager.class, "com.galrino.acc", "Audio461599", (Consumer<Playlist>) Audio461599_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio461599_PlaylistManager::getCurrentPlaylist},
      {Audio461602_PlaylistManager.class, "com.galrino.acc", "Audio461602", (Consumer<Playlist>) Audio461602_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Audio461602_PlaylistManager::getLoadedPlaylist},
      {Audio461608_PlaylistManager.class, "com.galrino.acc", "Audio461608", (Consumer<Playlist>) Audio461608_PlaylistManager::setLastPlaylist, (Supplier<Playlist>) Audio461608_PlaylistManager::getLastPlaylist},
      {Audio461621_PlaylistManager.class, "com.example.acc", "Audio461621", (Consumer<Playlist>) Audio461621_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio461621_PlaylistManager::getCurrentPlaylist},
    });
  }

  private final Class<? extends IntentService> managerClass;
  private final String actionPrefix;
  private final String extraPrefix;
  private final Consumer<Playlist> setPlaylist;
  private final Supplier<Playlist> getPlaylist;
  private final String fileName;

  private Context context;
  private final List<Intent> broadcasts = new ArrayList<Intent>();

  public PlaylistManagerTest(Class<? extends IntentService> managerClass, String pkg, String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist)
  {
    this.managerClass = managerClass;
    // For example, the first row gives com.galrino.acc.Audio461547.PlaylistManager.action.LOAD for
    // a command and ...broadcast.PLAYLIST_LOADED for a result, while extras share
    // com.galrino.acc.PlaylistManager.extra. with no screen in them.
    this.actionPrefix = pkg + "." + screen + ".PlaylistManager.";
    this.extraPrefix = pkg + ".PlaylistManager.extra.";
    this.setPlaylist = setPlaylist;
    this.getPlaylist = getPlaylist;
    this.fileName = screen + "_playlist.json";
  }

  @Before
  public void setUp() throws Exception
  {
    context = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
      filter.addAction(actionPrefix + "broadcast." + name);
    }
    // One receiver handles all five broadcast actions and keeps the intents in arrival order,
    // which the EXPAND test checks.
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
    // Clears the manager's held playlist, which is reached through static methods and could
    // otherwise be left over from an earlier test.
    setPlaylist.accept(null);
  }

  private IntentService manager()
  {
    // Each call creates a new manager; cancelStopsTheLoadAndTheExpandThatFollow keeps a single
    // instance so that the CANCEL it gets first still applies to the commands that follow.
    return Robolectric.buildService(managerClass).create().get();
  }

  private Intent command(String action)
  {
    return new Intent(actionPrefix + "action." + action, null, context, managerClass);
  }

  /** onHandleIntent is protected in IntentService, so the test reaches the manager's own override. */
  private Intent handle(IntentService manager, Intent intent) throws Exception
  {
    // Clearing first leaves only this command's broadcasts in the list, which both the returned
    // last one and the later size checks rely on.
    broadcasts.clear();
    java.lang.reflect.Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    // Runs the job synchronously on the test thread instead of on IntentService's worker, so it
    // has finished before the looper is idled.
    onHandleIntent.invoke(manager, intent);
    // LocalBroadcastManager's sendBroadcast delivers to receivers from the main looper, so
    // broadcasts arrive only when the looper is idled here.
    shadowOf(Looper.getMainLooper()).idle();
    return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
  }

  private String status(Intent broadcast)
  {
    return broadcast.getStringExtra(extraPrefix + "STATUS");
  }

  @Test
  public void expandsTheScreenArraysWithTheFeedSavesAndLoadsTheResult() throws Exception
  {
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
    seed.id = "Audio461594/playlist_888671_739462_461594";
    // Only its id matters here: the play request below names it, and the assertions after EXPAND
    // expect AudioService to have taken the five-entry playlist.
    setPlaylist.accept(seed.build());

    Intent expand = command("EXPAND");
    expand.putExtra(extraPrefix + "FILES_RES_ID", R.array.Audio461594_track_files);
    expand.putExtra(extraPrefix + "TITLES_RES_ID", R.array.Audio461594_track_titles);
    expand.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.Audio461594_track_descriptions);
    expand.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.Audio461594_track_types);
    expand.putExtra(extraPrefix + "FILENAME", fileName);
    // With this flag a single EXPAND produces two broadcasts, EXPANDED and then SAVED, which is
    // the order asserted after it.
    expand.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
    // A play request for the first episode waits in the audio service for the expanded playlist.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/audio/episode1.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
    ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
    play.putExtra(AudioService.EXTRA_PLAYLIST_ID, seed.id);
    // Index 3 is where the feed's first episode lands after expansion, since the three plain
    // entries come first.
    play.putExtra(AudioService.EXTRA_TRACK_INDEX, 3);
    audio.withIntent(play).startCommand(0, 1);
    // The feed is served only while the EXPAND runs, and the server is stopped even if the EXPAND
    // throws, which frees the port for later tests.
    FeedServer server = FeedServer.start();
    try {
      handle(manager(), expand);
    } finally {
      server.stop();
    }
    assertEquals(actionPrefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    assertEquals(actionPrefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());

    // three plain entries, and the feed's two episodes in place of the feed
    Playlist expanded = getPlaylist.get();
    assertEquals(5, expanded.size());
    assertEquals("Episode 1", expanded.getItem(3).title);
    assertEquals("The first episode", expanded.getItem(3).description);
    assertEquals("http://127.0.0.1:8765/audio/episode1.mp3", expanded.getUri(3));
    assertTrue(expanded.getItem(4).isCacheable());
    // The waiting play request has taken the expanded playlist and started at index 3, which is
    // Episode 1.
    assertEquals(5, audio.get().getPlaylist().size());
    assertEquals("Episode 1", audio.get().getCurrentItem().title);
    audio.destroy();

    // Cleared so that the playlist read back through the getter can only come from the file the
    // EXPAND saved.
    setPlaylist.accept(null);
    Intent load = command("LOAD");
    load.putExtra(extraPrefix + "FILENAME", fileName);
    Intent loaded = handle(manager(), load);
    assertEquals(actionPrefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
    assertEquals(expanded.id, loaded.getStringExtra(extraPrefix + "PLAYLIST_ID"));
    assertTrue(getPlaylist.get().matches(expanded));
  }

  @Test
  public void savesTheCurrentPlaylist() throws Exception
  {
    // Built straight from the Audio461599 arrays without expanding, so a feed entry stays a single
    // entry and the file read back holds 4.
    setPlaylist.accept(new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio461599_track_files, R.array.Audio461599_track_titles, R.array.Audio461599_track_descriptions, R.array.Audio461599_track_types).build());
    Intent save = command("SAVE");
    save.putExtra(extraPrefix + "FILENAME", fileName);
    Intent saved = handle(manager(), save);
    assertEquals(actionPrefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.readFile(context, fileName);
    assertEquals(4, loader.createPlaylist(context).size());
  }

  @Test
  public void reportsAMissingStaleOrUnreadableFileAsNotLoaded() throws Exception
  {
    Intent load = command("LOAD");
    load.putExtra(extraPrefix + "FILENAME", fileName);
    // 86400000 ms is one day; the file written below is timestamped two days back, so it exceeds
    // this limit.
    load.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 86400000L);
    Intent missing = handle(manager(), load);
    assertEquals(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
    assertEquals("NOT_FOUND", status(missing));

    try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
      // This is valid JSON with an empty item list, so only the timestamp can reject it, which
      // separates STALE from a parse error.
      out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"id\":\"old\",\"items\":[]}").getBytes("UTF-8"));
    }
    Intent stale = handle(manager(), load);
    assertEquals(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
    assertEquals("STALE", status(stale));
    assertNull(getPlaylist.get());

    try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
      // The content is not JSON at all, so the result is ERROR_LOADING rather than STALE.
      out.write("not a playlist".getBytes("UTF-8"));
    }
    Intent unreadable = handle(manager(), load);
    assertEquals(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
    assertEquals("ERROR_LOADING", status(unreadable));
  }

  @Test
  public void cancelStopsTheLoadAndTheExpandThatFollow() throws Exception
  {
    // Writes a valid empty playlist first, so the LOAD below would succeed if it were not
    // cancelled.
    new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "title").expand(new String[0], new String[0], new String[0], new String[0]).build()).writeFile(context, fileName);
    IntentService manager = manager();
    manager.onStartCommand(command("CANCEL"), 0, 1);
    Intent load = command("LOAD");
    load.putExtra(extraPrefix + "FILENAME", fileName);
    Intent cancelled = handle(manager, load);
    assertEquals(actionPrefix + "broadcast.ERROR", cancelled.getAction());
    assertEquals("CANCELLED_LOADING", status(cancelled));
    assertNull(getPlaylist.get());
    assertNotNull(context.getFileStreamPath(fileName));

    setPlaylist.accept(new Playlist.PlaylistExpander("id", "title").build());
    // The EXPAND gets no resource extras; the earlier cancel still holds, and its cancel error is
    // the only broadcast.
    handle(manager, command("EXPAND"));
    assertEquals(1, broadcasts.size());
    assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
  }
}
