/*
 * Runnable that opens dialog 2 for an item that has no lookup result, filling the owner's
 * track-info fields from the item alone.
 */
package com.galrino.acc;

final class Audio461599_FallbackTask
  implements Runnable
{
  final Audio461599 owner;
  final AudioItem item;
  
  Audio461599_FallbackTask(Audio461599 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same screen as a lookup result but with no track info: all fields except title and
    // description are blanked.
    this.owner.removeDialog(3);
    // Both lookup references are cleared, so the owner keeps nothing of the abandoned lookup.
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll offset returns to 0, so the new content starts at the top.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
