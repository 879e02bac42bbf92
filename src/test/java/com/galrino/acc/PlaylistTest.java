/*
 * Exercises Playlist and AudioItem directly: building playlists from the screens' resource arrays
 * or from plain string arrays, expanding a feed, writing and reading the JSON file through
 * PlaylistLoader, moving through tracks under the repeat and shuffle modes, and parcelling an
 * item. Each test builds its own playlist with PlaylistExpander, with no screens or services
 * involved.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist managers and screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void theTrackArraysBuildAPlaylistAndNameAFeedToExpand()
  {
    assertTrue(Playlist.isExpandable(context, R.array.Audio461594_track_types, R.array.Audio461594_track_files));
    assertTrue(Playlist.isExpandable(context, R.array.Audio461608_track_types, R.array.Audio461608_track_files));

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.id = "Audio461621/playlist";
    // fromResources reads four parallel arrays; the four entries cover an asset, a cacheable file,
    // a live stream and a feed left unexpanded.
    Playlist playlist = expander.fromResources(context, R.array.Audio461621_track_files, R.array.Audio461621_track_titles, R.array.Audio461621_track_descriptions, R.array.Audio461621_track_types).build();
    assertEquals(4, playlist.size());
    assertTrue(playlist.getItem(0).isAsset());
    assertFalse(playlist.getItem(0).isCacheable());
    assertTrue(playlist.getItem(1).isCacheable() && !playlist.getItem(1).trackType.isLiveStream());
    assertTrue(playlist.getItem(2).trackType.isLiveStream());
    assertEquals(AudioItem.TrackType.FEED, playlist.getItem(3).trackType);
  }

  @Test
  public void aFeedThatCannotBeFetchedFailsTheExpansion() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back below to build the feed URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // A 404 with length -1 sends no body, so the feed fetch fails.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    try {
      String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.xml";
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
      // build returns null when an expansion failed, rather than a playlist without the feed.
      assertNull(expander.expand(new String[] {feed}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"}).build());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void aCancelledLoaderReadsNoPlaylist() throws Exception
  {
    Playlist saved = new Playlist.PlaylistExpander("id", "title").expand(new String[] {"audio/tone.wav"}, new String[] {"Tone"}, new String[] {""}, new String[] {"asset"}).build();
    new Playlist.PlaylistLoader(saved).writeFile(context, "cancelled.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    // The command is set before readFile; the loader then reports isCancelled and creates no
    // playlist.
    loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
    loader.readFile(context, "cancelled.json");
    assertTrue(loader.isCancelled());
    assertNull(loader.createPlaylist(context));
  }

  @Test
  public void advancingFollowsTheRepeatMode()
  {
    String[] files = {"a", "b", "c"};
    // The titles, descriptions and files are the same three strings, and every type is asset.
    Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(files, files, files, new String[] {"asset", "asset", "asset"}).build();
    playlist.setCurrentIndex(2);
    // At the last track, a COMPLETED advance under the repeat mode the playlist was built with
    // stops: it returns false and clears the current index to -1.
    assertFalse(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
    assertEquals(-1, playlist.getCurrentIndex());

    playlist.setCurrentIndex(2);
    // A MANUAL advance wraps from the last track (2) to the first (0), and previous wraps back
    // from 0 to 2.
    assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.previous();
    assertEquals(2, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK keeps index 2 when the track completes, and ALL_TRACKS then wraps it to 0.
    playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void shufflingPlaysEveryTrackOnceStartingWithTheCurrentOne()
  {
    String[] files = {"a", "b", "c", "d", "e"};
    // An empty types array is passed here; the test relies only on the five entries being built.
    Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(files, files, files, new String[0]).build();
    playlist.setCurrentIndex(3);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Shuffling from current index 3 deals an order that starts at 3, so five MANUAL advances
    // visit every index once and end back at 3.
    playlist.shuffle();
    boolean[] played = new boolean[files.length];
    for (int i = 0; i < files.length; i++) {
      played[playlist.getCurrentIndex()] = true;
      playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
    }
    assertEquals(3, playlist.getCurrentIndex());
    for (boolean p : played) {
      assertTrue(p);
    }
  }

  @Test
  public void aFileWrittenWhileShufflingKeepsItsPlayOrder() throws Exception
  {
    String[] files = {"a", "b"};
    Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(files, files, files, new String[0]).build();
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setCurrentIndex(1);
    new Playlist.PlaylistLoader(playlist).writeFile(context, "shuffled.json"); // dealt from the current track: b, a
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.readFile(context, "shuffled.json");
    Playlist loaded = loader.createPlaylist(context);
    loaded.setCurrentIndex(0);
    // a ends the order kept from the file; a new deal from a would go on to b.
    assertFalse(loaded.moveToNext(Playlist.AdvanceReason.COMPLETED));
  }

  @Test
  public void anItemSurvivesTheBundleParcel()
  {
    AudioItem item = new AudioItem("Song", "A remote file", "http://127.0.0.1:8765/audio/song.mp3", AudioItem.TrackType.REMOTE_FILE);
    // year is set after construction, so it is checked on its own below.
    item.year = "1999";
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // Rewinds to the start so that createFromParcel reads what writeToParcel wrote.
    parcel.setDataPosition(0);
    AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
    assertTrue(AudioItem.areSame(item, copy));
    assertEquals("1999", copy.year);
    // areSame must also tell a real item apart from AudioItem.empty().
    assertFalse(AudioItem.areSame(item, AudioItem.empty()));
  }
}
