/*
 * Drives PlaylistAdapter inside a bare activity's RecyclerView, with the test itself acting as
 * both the click listener and the context-menu listener and recording the positions it is given.
 * setUp builds a two-track playlist. show attaches an adapter for one row layout and forces a
 * layout so the rows exist as children, and the tests then read the rows' texts and activated
 * state.
 */
package com.galrino.acc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
  implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
  /**
   * Positions in the order the adapter reported them; JUnit makes a new instance for each test, so
   * these lists start empty every time.
   */
  private final List<Integer> clicks = new ArrayList<>();
  private final List<Integer> menus = new ArrayList<>();
  private Activity activity;
  private RecyclerView list;
  private Playlist playlist;

  @Override
  public void onItemClick(int position)
  {
    clicks.add(position);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    menus.add(position);
    menu.add(4, position, 0, "Share");
  }

  @Before
  public void setUp()
  {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    // With no item animator, rows replaced by setPlaylist are not kept as disappearing children,
    // so getChildCount counts only the new rows.
    list.setItemAnimator(null);
    activity.setContentView(list);
    playlist = new Playlist(Arrays.asList(
        new AudioItem("One", "First track", "one.mp3", AudioItem.TrackType.ASSET),
        new AudioItem("Two", "Second track", "http://127.0.0.1/two.mp3", AudioItem.TrackType.REMOTE_FILE)));
  }

  private void show(int rowLayoutId)
  {
    list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, rowLayoutId));
    layOut();
  }

  private void layOut()
  {
    // RecyclerView creates its child rows only during layout, so an exact 480 by 800 measure
    // followed by layout is needed before any row can be read; two rows fit easily in that height.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
  }

  private String text(int row, int id)
  {
    return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
  }

  @Test
  public void showsRowsInEachScreensLayoutWithTheCurrentTrackActivated()
  {
    // Index 1 is made current before any adapter exists, so every adapter has to read the current
    // track when it binds its rows.
    playlist.setCurrentIndex(1);
    for (int layout : new int[] { R.layout.audio_list_row_audio461594, R.layout.audio_list_row_audio461599, R.layout.audio_list_row_audio461602, R.layout.audio_list_row_audio461608, R.layout.audio_list_row_audio461621 }) {
      show(layout);
      assertEquals(2, list.getChildCount());
      assertEquals("One", text(0, R.id.title));
      assertEquals("Second track", text(1, R.id.description));
      assertFalse(list.getChildAt(0).isActivated());
      assertTrue(list.getChildAt(1).isActivated());
    }
    // A new playlist given to the adapter replaces the rows.
    ((PlaylistAdapter) list.getAdapter()).setPlaylist(new Playlist(Arrays.asList(new AudioItem("Three", null, "three.mp3", AudioItem.TrackType.ASSET))));
    layOut();
    assertEquals(1, list.getChildCount());
    assertEquals("Three", text(0, R.id.title));
  }

  @Test
  public void reportsTapsAndLongPressesWithTheRowPosition()
  {
    show(R.layout.audio_list_row_audio461608);
    // Row 1 is tapped and row 0 long-pressed, so the two recorded lists show that the adapter
    // passes each row's own position.
    assertTrue(list.getChildAt(1).performClick());
    assertEquals(Arrays.asList(1), clicks);
    assertTrue(list.getChildAt(0).performLongClick());
    assertEquals(Arrays.asList(0), menus);
    // The recorded position maps back through getItem to the second track, "Two".
    assertEquals("Two", ((PlaylistAdapter) list.getAdapter()).getItem(clicks.get(0)).title);
  }
}
