/*
 * Keeps a fixed track list together with a current index and a permutation of item indexes that is
 * used while shuffling. Navigation, comparison and saving all synchronize on the playlist
 * instance, so the service and the screens can share one across threads. The items never change
 * after construction; only the current index, the order and the mode fields do. The expander
 * builds playlists from string arrays or RSS feeds, and the loader saves one as JSON with a
 * timestamp and rebuilds it through fromJson. A SHUFFLE playlist without a dealt order deals one
 * lazily, on its first navigation or save.
 */
package com.galrino.acc;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A list of tracks with a current index, a play order (sequential or shuffled) and a repeat mode.
 * Built by a PlaylistExpander from a screen's track arrays, saved and read back by a
 * PlaylistLoader.
 */
public class Playlist
{
  public enum RepeatMode
  {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  public enum ShuffleMode
  {
    SEQUENTIAL,
    SHUFFLE
  }

  public enum PlaylistUpdatePolicy
  {
    AUTOMATIC
  }

  /** Why the playlist moves on to another track. */
  public enum AdvanceReason
  {
    MANUAL,
    /** The current track played to its end (AudioService). */
    COMPLETED
  }

  public String id;
  public String title;
  public String source;
  public String options;
  public String info;
  public String extras;
  /** The folder below the assets folder that holds the asset tracks, if any. */
  public String folder;
  /**
   * The modes are volatile because they are assigned without the lock, while navigation reads them
   * under it. A change takes effect on the next move.
   */
  public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public volatile RepeatMode repeatMode = RepeatMode.OFF;
  public PlaylistUpdatePolicy updatePolicy;
  public String ownerClassName;
  /** The player's state while this playlist was last played; the screens carry it over. */
  public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  /**
   * Never replaced or changed after construction, so its size fixes the length of order.
   */
  private final List<AudioItem> items;
  /** The play order: item indexes, in the order they are played while shuffling. */
  private int[] order;
  /** Whether order holds a dealt play order; a playlist set to SHUFFLE without one deals it when first needed. */
  private boolean dealt;
  /**
   * -1 means no current track; setCurrentIndex maps any index outside the items to -1.
   */
  private int currentIndex = -1;

  Playlist(List<AudioItem> items)
  {
    this.items = items;
    // The identity order 0..n-1 stands until a shuffle deals a permutation. Sequential navigation
    // never reads it.
    this.order = new int[items.size()];
    for (int i = 0; i < this.order.length; i++) {
      this.order[i] = i;
    }
  }

  /**
   * The timestamp written into saved files, in milliseconds since the epoch.
   */
  public static long now()
  {
    return System.currentTimeMillis();
  }

  /**
   * Says whether the track arrays name a feed, which must be fetched and expanded into tracks.
   */
  public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
  {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(trackTypesResId);
    String[] files = resources.getStringArray(filesResId);
    // Stops at the shorter array, so a type without a matching file entry is ignored.
    for (int i = 0; (i < types.length) && (i < files.length); i++) {
      if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED) {
        return true;
      }
    }
    return false;
  }

  public synchronized int size()
  {
    return this.items.size();
  }

  public synchronized boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < this.items.size());
  }

  public synchronized AudioItem getItem(int index)
  {
    return isValidIndex(index) ? this.items.get(index) : null;
  }

  public synchronized String getUri(int index)
  {
    return isValidIndex(index) ? this.items.get(index).uri : null;
  }

  public synchronized int getCurrentIndex()
  {
    return this.currentIndex;
  }

  public synchronized void setCurrentIndex(int index)
  {
    this.currentIndex = isValidIndex(index) ? index : -1;
  }

  public synchronized boolean isCurrentIndex(int index)
  {
    // The -1 check keeps a caller passing -1 from matching the no-current-track state.
    return (index != -1) && (index == this.currentIndex);
  }

  public synchronized AudioItem getCurrentItem()
  {
    return getItem(this.currentIndex);
  }

  public synchronized int indexOf(AudioItem item)
  {
    for (int i = 0; i < this.items.size(); i++) {
      // AudioItem.areSame decides equality, and the first match wins, so a later duplicate is
      // never returned.
      if (AudioItem.areSame(this.items.get(i), item)) {
        return i;
      }
    }
    return -1;
  }

  public synchronized int indexOfUri(String uri)
  {
    for (int i = 0; i < this.items.size(); i++) {
      String itemUri = this.items.get(i).uri;
      // The null check skips tracks without a URI; a null argument matches nothing.
      if ((itemUri != null) && itemUri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /** Deals a new random play order; the current track keeps its place as the first one played. */
  public synchronized void shuffle()
  {
    List<Integer> indexes = new ArrayList<Integer>();
    for (int i = 0; i < this.items.size(); i++) {
      if (i != this.currentIndex) {
        indexes.add(i);
      }
    }
    // Example with five tracks and current index 2: 0,1,3,4 are shuffled, say to 4,0,3,1, then 2
    // is put in front, giving order 2,4,0,3,1. With no current track (-1), every index is shuffled
    // and none is moved to the front.
    Collections.shuffle(indexes);
    if (isValidIndex(this.currentIndex)) {
      indexes.add(0, this.currentIndex);
    }
    for (int i = 0; i < this.order.length; i++) {
      this.order[i] = indexes.get(i);
    }
    // Marks the order as dealt, so order() will not reshuffle it on the next navigation.
    this.dealt = true;
  }

  /** The play order, dealt first when the playlist shuffles but its order was never dealt. */
  private int[] order()
  {
    // Dealing lazily gives a random order to a playlist whose shuffleMode was set to SHUFFLE by
    // assigning the field, or that was read from a file without per-item order, at its first use.
    if ((this.shuffleMode == ShuffleMode.SHUFFLE) && !this.dealt) {
      shuffle();
    }
    return this.order;
  }

  private int playPosition()
  {
    // Sequential play uses the item index itself as the position.
    if (this.shuffleMode != ShuffleMode.SHUFFLE) {
      return this.currentIndex;
    }
    int[] order = order();
    for (int i = 0; i < order.length; i++) {
      if (order[i] == this.currentIndex) {
        return i;
      }
    }
    // Returns -1 when the current track is not in the order, for example when there is none.
    // moveToNext then starts at position 0, and previous at the last position.
    return -1;
  }

  private int itemAt(int position)
  {
    return this.shuffleMode == ShuffleMode.SHUFFLE ? order()[position] : position;
  }

  /**
   * Moves to the next track of the play order. A manual move wraps around at the end; otherwise
   * ONE_TRACK stays on the current track, ALL_TRACKS wraps and OFF ends with no current track.
   * Returns whether there is a current track afterwards.
   */
  public synchronized boolean moveToNext(AdvanceReason reason)
  {
    if (this.items.isEmpty()) {
      this.currentIndex = -1;
      return false;
    }
    // Repeat-one holds only for automatic advances. A MANUAL next still moves on, and with no
    // current track it falls through to normal advancing.
    if ((reason != AdvanceReason.MANUAL) && (this.repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(this.currentIndex)) {
      return true;
    }
    // Example in SHUFFLE with order 2,4,0,3,1 and current item 0: its position is 2, so position 3
    // plays item 3.
    int position = playPosition() + 1;
    if (position >= this.items.size())
    {
      // Example with three tracks in sequence and current 2: position becomes 3, so automatic OFF
      // clears the current track, while anything else plays track 0.
      if ((reason != AdvanceReason.MANUAL) && (this.repeatMode == RepeatMode.OFF))
      {
        this.currentIndex = -1;
        return false;
      }
      position = 0;
    }
    this.currentIndex = itemAt(position);
    return true;
  }

  /** Moves to the previous track of the play order, wrapping around at the start. */
  public synchronized boolean previous()
  {
    if (this.items.isEmpty()) {
      this.currentIndex = -1;
      return false;
    }
    // With no current track, the position becomes -2 and wraps to the last position. Repeat mode
    // plays no part here; previous always wraps.
    int position = playPosition() - 1;
    if (position < 0) {
      position = this.items.size() - 1;
    }
    this.currentIndex = itemAt(position);
    return true;
  }

  /** Same playlist: the same id, whatever its tracks. */
  public boolean isSameAs(Playlist other)
  {
    // Two null ids count as equal, so two playlists without an id are the same.
    return (other != null) && (this.id == null ? other.id == null : this.id.equals(other.id));
  }

  /** Same playlist holding the same tracks, in the same order. */
  public boolean matches(Object other)
  {
    if (other == this) {
      return true;
    }
    if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
      return false;
    }
    Playlist playlist = (Playlist) other;
    synchronized (this)
    {
      // The other playlist is read through its own synchronized methods while this lock is held,
      // so each of those reads also takes the other playlist's lock.
      if (playlist.size() != this.items.size()) {
        return false;
      }
      for (int i = 0; i < this.items.size(); i++) {
        // Compares position by position, so the same tracks in another order do not match.
        if (!AudioItem.areSame(this.items.get(i), playlist.getItem(i))) {
          return false;
        }
      }
    }
    return true;
  }

  /** Same tracks played in the same order (so shuffling one has shuffled the other). */
  public boolean hasSameTrackOrder(Playlist other)
  {
    if (other == this) {
      return true;
    }
    if (!matches(other)) {
      return false;
    }
    int[] otherOrder;
    // The other order is copied under its own lock, which is released before this lock is taken.
    // Calling order() may deal the other playlist's shuffle if it was never dealt.
    synchronized (other)
    {
      otherOrder = other.order().clone();
    }
    synchronized (this)
    {
      // The stored arrays are compared whatever the shuffle mode, so a playlist switched back to
      // SEQUENTIAL still carries its last dealt order here.
      return java.util.Arrays.equals(order(), otherOrder);
    }
  }

  /**
   * Runs under the lock, so the items, the order and the current index are written as one
   * consistent snapshot.
   */
  synchronized JSONObject toJson(long timestamp)
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("timestamp", timestamp);
    json.put("id", this.id);
    json.put("title", this.title);
    json.put("source", this.source);
    json.put("options", this.options);
    json.put("info", this.info);
    json.put("extras", this.extras);
    json.put("folder", this.folder);
    // Enums are stored by name so that fromJson can restore them with valueOf. A null mode writes
    // null, which org.json's put treats as removing the key.
    json.put("shuffleMode", this.shuffleMode == null ? null : this.shuffleMode.name());
    json.put("repeatMode", this.repeatMode == null ? null : this.repeatMode.name());
    json.put("updatePolicy", this.updatePolicy == null ? null : this.updatePolicy.name());
    json.put("ownerClassName", this.ownerClassName);
    json.put("currentIndex", this.currentIndex);
    JSONArray jsonItems = new JSONArray();
    for (int i = 0; i < this.items.size(); i++)
    {
      AudioItem item = this.items.get(i);
      JSONObject jsonItem = new JSONObject();
      jsonItem.put("title", item.title);
      jsonItem.put("description", item.description);
      jsonItem.put("uri", item.uri);
      jsonItem.put("trackType", item.trackType == null ? null : item.trackType.name());
      jsonItem.put("artist", item.artist);
      jsonItem.put("album", item.album);
      jsonItem.put("year", item.year);
      // Each item carries order[i], the item index played at position i, not data about that item
      // itself. Calling order() here may deal a shuffle before saving.
      jsonItem.put("order", order()[i]);
      jsonItems.put(jsonItem);
    }
    json.put("items", jsonItems);
    return json;
  }

  static Playlist fromJson(JSONObject json)
    throws JSONException
  {
    JSONArray jsonItems = json.getJSONArray("items");
    List<AudioItem> items = new ArrayList<AudioItem>();
    int[] order = new int[jsonItems.length()];
    boolean hasOrder = true;
    for (int i = 0; i < jsonItems.length(); i++)
    {
      JSONObject jsonItem = jsonItems.getJSONObject(i);
      String type = optString(jsonItem, "trackType");
      // A type name that is no TrackType constant makes valueOf throw IllegalArgumentException,
      // which createPlaylist catches as a bad playlist.
      AudioItem item = new AudioItem(optString(jsonItem, "title"), optString(jsonItem, "description"), optString(jsonItem, "uri"), type == null ? null : AudioItem.TrackType.valueOf(type));
      item.artist = optString(jsonItem, "artist");
      item.album = optString(jsonItem, "album");
      item.year = optString(jsonItem, "year");
      // A missing order entry defaults to the item's own index, and hasOrder stays true only if
      // every item had one.
      order[i] = jsonItem.optInt("order", i);
      hasOrder &= jsonItem.has("order");
      items.add(item);
    }
    Playlist playlist = new Playlist(items);
    // The read order replaces the identity order set by the constructor.
    playlist.order = order;
    playlist.id = optString(json, "id");
    playlist.title = optString(json, "title");
    playlist.source = optString(json, "source");
    playlist.options = optString(json, "options");
    playlist.info = optString(json, "info");
    playlist.extras = optString(json, "extras");
    playlist.folder = optString(json, "folder");
    String shuffle = optString(json, "shuffleMode");
    playlist.shuffleMode = shuffle == null ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(shuffle);
    // Only a file written while shuffling holds a dealt play order.
    playlist.dealt = hasOrder && (playlist.shuffleMode == ShuffleMode.SHUFFLE);
    String repeat = optString(json, "repeatMode");
    playlist.repeatMode = repeat == null ? RepeatMode.OFF : RepeatMode.valueOf(repeat);
    String policy = optString(json, "updatePolicy");
    playlist.updatePolicy = policy == null ? null : PlaylistUpdatePolicy.valueOf(policy);
    playlist.ownerClassName = optString(json, "ownerClassName");
    // Going through setCurrentIndex turns a stored index outside the items into -1.
    playlist.setCurrentIndex(json.optInt("currentIndex", -1));
    return playlist;
  }

  private static String optString(JSONObject json, String name)
  {
    // isNull covers both a missing key and an explicit JSON null, so either gives null rather than
    // the text "null".
    return json.isNull(name) ? null : json.optString(name, null);
  }

  /**
   * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types).
   * fromResources takes the entries as they are; expand also fetches every feed entry over HTTP
   * and puts the feed's episodes in its place. cancel() may come from another thread.
   */
  public static class PlaylistExpander
  {
    public String id;
    public String title;
    public String source;
    public String options;
    public String info;
    public String extras;
    public PlaylistUpdatePolicy updatePolicy;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * pending stays true until the first addEntries call, and running is true only while one is in
     * progress. The flags are volatile so another thread can poll them or call cancel.
     */
    private volatile boolean pending = true;
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile boolean failed;

    /**
     * Leaves id and title null; the context is not used.
     */
    public PlaylistExpander(Context context)
    {
    }

    public PlaylistExpander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
      Resources resources = context.getResources();
      addEntries(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId), false);
      return this;
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      addEntries(files, titles, descriptions, trackTypes, true);
      return this;
    }

    private void addEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean fetchFeeds)
    {
      // Entries accumulate across calls, since each call appends to the same items list.
      this.pending = false;
      this.running = true;
      try
      {
        // Cancellation is checked before each entry. Entries already added stay in items, but
        // build then returns null.
        for (int i = 0; (i < files.length) && !this.cancelled; i++)
        {
          // Missing titles, descriptions or types become null when those arrays are shorter than
          // files; files alone sets how many entries are read.
          AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null);
          String itemTitle = i < titles.length ? titles[i] : null;
          String itemDescription = i < descriptions.length ? descriptions[i] : null;
          // fromResources passes fetchFeeds false, so there a FEED entry is added as one track
          // whose URI is the feed address.
          if (fetchFeeds && (type == AudioItem.TrackType.FEED))
          {
            try
            {
              this.items.addAll(readFeed(files[i], itemTitle));
            }
            catch (IOException ioException)
            {
              ioException.printStackTrace();
              this.failed = true;
              // The first failing feed stops the whole expansion, and failed makes build return
              // null.
              return;
            }
          }
          else
          {
            this.items.add(new AudioItem(itemTitle, itemDescription, files[i], type));
          }
        }
      }
      finally
      {
        this.running = false;
      }
    }

    /** Fetches an RSS 2.0 feed and returns one remote-file track per item with an enclosure. */
    private List<AudioItem> readFeed(String address, String feedTitle)
      throws IOException
    {
      List<AudioItem> episodes = new ArrayList<AudioItem>();
      HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      Document document;
      try
      {
        // getResponseCode opens the connection. Any status but 200 becomes an IOException, which
        // addEntries treats as a failed feed.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
        }
        InputStream in = connection.getInputStream();
        try
        {
          document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        finally
        {
          in.close();
        }
      }
      catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException parseException)
      {
        throw new IOException("Not a feed: " + address, parseException);
      }
      finally
      {
        connection.disconnect();
      }
      // getElementsByTagName searches the whole document, so every item element at any depth
      // becomes a candidate episode.
      NodeList feedItems = document.getElementsByTagName("item");
      for (int i = 0; (i < feedItems.getLength()) && !this.cancelled; i++)
      {
        Element feedItem = (Element) feedItems.item(i);
        NodeList enclosures = feedItem.getElementsByTagName("enclosure");
        // Only the first enclosure is used. An item without one, or with an empty or absent url
        // attribute (getAttribute gives ""), is skipped.
        String url = enclosures.getLength() > 0 ? ((Element) enclosures.item(0)).getAttribute("url") : "";
        if (url.length() == 0) {
          continue;
        }
        AudioItem episode = new AudioItem(childText(feedItem, "title"), childText(feedItem, "description"), url, AudioItem.TrackType.REMOTE_FILE);
        // The episodes' album is the title from the screen's titles array, not the feed's own
        // channel title.
        episode.album = feedTitle;
        episodes.add(episode);
      }
      return episodes;
    }

    private static String childText(Element parent, String name)
    {
      // Only direct children are searched, so a nested title is not taken; returns null when no
      // direct child matches.
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if ((child instanceof Element) && name.equals(child.getNodeName())) {
          return child.getTextContent().trim();
        }
      }
      return null;
    }

    /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
    public Playlist build()
    {
      if (this.failed || this.cancelled) {
        return null;
      }
      // The items are copied, so later calls on this expander do not change a built playlist.
      Playlist playlist = new Playlist(new ArrayList<AudioItem>(this.items));
      playlist.id = this.id;
      playlist.title = this.title;
      playlist.source = this.source;
      playlist.options = this.options;
      playlist.info = this.info;
      playlist.extras = this.extras;
      playlist.updatePolicy = this.updatePolicy;
      playlist.shuffleMode = this.shuffleMode;
      playlist.repeatMode = this.repeatMode;
      playlist.ownerClassName = this.ownerClassName;
      // A SHUFFLE playlist is dealt right away, with no current track yet, so every index is
      // shuffled.
      if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    public void cancel()
    {
      this.cancelled = true;
    }

    public boolean isCancelled()
    {
      return this.cancelled;
    }

    public boolean isPending()
    {
      return this.pending;
    }

    public boolean isRunning()
    {
      return this.running;
    }
  }

  /**
   * Writes a playlist to a private file as JSON, with the time of writing, and reads it back.
   * Setting command to CANCEL from another thread stops a read or write between chunks.
   */
  public static class PlaylistLoader
  {
    public enum LoaderCommand
    {
      CANCEL
    }

    private static final int CHUNK_SIZE = 4096;

    public volatile LoaderCommand command;
    /** When the file read was written, in milliseconds since the epoch. */
    public long timestamp;

    private Playlist playlist;
    /**
     * Set by readFile and turned into a playlist only when createPlaylist is called.
     */
    private JSONObject json;
    private volatile boolean pending = true;
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile boolean failed;

    public PlaylistLoader()
    {
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException; a file that is not a playlist
     * marks the loader failed.
     */
    public void readFile(Context context, String fileName)
      throws IOException
    {
      this.pending = false;
      this.running = true;
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try
        {
          byte[] buffer = new byte[CHUNK_SIZE];
          int count;
          while ((count = in.read(buffer)) != -1)
          {
            // The command is checked after each chunk is read and before it is kept. A cancel then
            // drops the read, and cancelled makes createPlaylist return null.
            if (this.command == LoaderCommand.CANCEL)
            {
              this.cancelled = true;
              // Returning from inside the try still closes the stream and clears running through
              // the finally blocks.
              return;
            }
            bytes.write(buffer, 0, count);
          }
        }
        finally
        {
          in.close();
        }
        try
        {
          this.json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
          // A missing or non-numeric timestamp throws JSONException here and marks the loader
          // failed.
          this.timestamp = this.json.getLong("timestamp");
        }
        catch (JSONException jsonException)
        {
          jsonException.printStackTrace();
          this.failed = true;
        }
      }
      finally
      {
        this.running = false;
      }
    }

    /** The playlist of the file read, or null if it could not be read. */
    public Playlist createPlaylist(Context context)
    {
      // Returns null both before any successful read and after a cancelled one.
      if ((this.json == null) || this.cancelled) {
        return null;
      }
      try
      {
        return Playlist.fromJson(this.json);
      }
      catch (JSONException | IllegalArgumentException badPlaylist)
      {
        badPlaylist.printStackTrace();
        this.failed = true;
        return null;
      }
    }

    /**
     * Writes the playlist given to the constructor, stamped with the current time. A save is not
     * cancelled: the managers leave a running save alone.
     */
    public void writeFile(Context context, String fileName)
      throws IOException
    {
      this.pending = false;
      this.running = true;
      try
      {
        byte[] data;
        try
        {
          // The whole playlist is serialized before the file is opened, so a JSON error leaves any
          // existing file untouched.
          data = this.playlist.toJson(Playlist.now()).toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException jsonException)
        {
          throw new IOException(jsonException);
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
          out.write(data);
        }
        finally
        {
          out.close();
        }
      }
      finally
      {
        this.running = false;
      }
    }

    public boolean isCancelled()
    {
      return this.cancelled;
    }

    public boolean isFailed()
    {
      return this.failed;
    }

    public boolean isPending()
    {
      return this.pending;
    }

    public boolean isRunning()
    {
      return this.running;
    }
  }
}
