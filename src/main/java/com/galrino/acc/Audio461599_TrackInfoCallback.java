/*
 * Moves the tag lookup for one item into the owner's track-info fields and then opens dialog 2.
 * Title and description always come from the item; artist, album and year come from the TrackInfo
 * when one arrived.
 */
package com.galrino.acc;

final class Audio461599_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio461599 owner;
  final AudioItem item;
  
  Audio461599_TrackInfoCallback(Audio461599 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens. A null result blanks artist, album and year, so
    // values from an earlier track never show.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is never filled here, only emptied on every result.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // Cleared only after every field is set, just before dialog 2 is shown.
    this.owner.pendingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
