/*
 * Holds one playlist track and answers the questions the player asks of it: whether it is the same
 * track as another, where it comes from, and whether it can be cached or shared. Sameness goes by
 * address, title and kind only, so two items that differ only in artist, album or year count as
 * one track. The parcel carries all seven fields in a fixed order, with the kind written as its
 * enum name and read back by valueOf.
 */
package com.galrino.acc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (an asset path or an http URL), its kind, and the texts
 * shown for it. Parcelable, so the screens can keep one in their saved state.
 */
public class AudioItem
  implements Parcelable
{
  /**
   * The kinds of track the track-type resource arrays name (in lower case).
   */
  public enum TrackType
  {
    ASSET,
    REMOTE_FILE,
    LIVE_STREAM,
    FEED;

    /**
     * Only LIVE_STREAM answers true; REMOTE_FILE and FEED also come over the network but are not
     * live.
     */
    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }

    /**
     * Reads a track-type string of the resource arrays, such as "asset" or "feed". Anything
     * unknown is a remote file.
     */
    public static TrackType fromName(String name)
    {
      // The name is trimmed and compared ignoring case, so " Live_Stream " gives LIVE_STREAM,
      // while null or an unmatched name such as "podcast" gives REMOTE_FILE rather than an error.
      if (name != null) {
        for (TrackType type : values()) {
          if (type.name().equalsIgnoreCase(name.trim())) {
            return type;
          }
        }
      }
      return REMOTE_FILE;
    }
  }

  public String title;
  public String description;
  /** An asset path below the assets folder, or an http(s) URL. */
  public String uri;
  public TrackType trackType;
  public String artist;
  public String album;
  public String year;

  public AudioItem(String title, String description, String uri, TrackType trackType)
  {
    this.title = title;
    this.description = description;
    this.uri = uri;
    this.trackType = trackType;
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them; moving one read or write
   * shifts every later field. A null kind stays null, and a name that is no constant makes valueOf
   * throw.
   */
  protected AudioItem(Parcel in)
  {
    this.title = in.readString();
    this.description = in.readString();
    this.uri = in.readString();
    String type = in.readString();
    this.trackType = type == null ? null : TrackType.valueOf(type);
    this.artist = in.readString();
    this.album = in.readString();
    this.year = in.readString();
  }

  /** An item with no address, standing for "no track". */
  public static AudioItem empty()
  {
    return new AudioItem(null, null, null, null);
  }

  /** True when both are null or both name the same track. */
  public static boolean areSame(AudioItem first, AudioItem second)
  {
    return first == null ? second == null : first.isSameAs(second);
  }

  public boolean isSameAs(AudioItem other)
  {
    // Artist, album and year are left out of the comparison; a null uri matches only a null uri,
    // and a null other is never the same.
    return (other != null) && equal(this.uri, other.uri) && equal(this.title, other.title) && (this.trackType == other.trackType);
  }

  public boolean isAsset()
  {
    return this.trackType == TrackType.ASSET;
  }

  /** True for a track fetched over the network (a remote file or a live stream). */
  public boolean isCacheable()
  {
    // ASSET, FEED and a null kind all answer false.
    return (this.trackType == TrackType.REMOTE_FILE) || (this.trackType == TrackType.LIVE_STREAM);
  }

  /** True when the address is an http(s) URL that can be passed on, for example when sharing. */
  public boolean isRemote()
  {
    return (this.uri != null) && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
  }

  private static boolean equal(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(this.title);
    out.writeString(this.description);
    out.writeString(this.uri);
    // Writing the name rather than the ordinal lets constants be reordered without breaking
    // parcels; null is written as a null string so the reader can tell it apart.
    out.writeString(this.trackType == null ? null : this.trackType.name());
    out.writeString(this.artist);
    out.writeString(this.album);
    out.writeString(this.year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
