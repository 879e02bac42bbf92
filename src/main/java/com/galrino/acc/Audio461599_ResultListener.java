/*
 * Metadata listener bound to one owner and one item. Results go to owner.showTrackInfo together
 * with that item, while errors at most record the failing URL.
 */
package com.galrino.acc;

final class Audio461599_ResultListener
  implements MetadataLoader.ResultListener
{
  final Audio461599 owner;
  final AudioItem item;
  
  Audio461599_ResultListener(Audio461599 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onError(String trackUrl, int code)
  {
    // Only parse and I/O errors record the URL on the owner; all other error codes are ignored here.
    if ((code == MetadataLoader.ERROR_PARSE) || (code == MetadataLoader.ERROR_IO)) {
      // Overwrites any earlier URL, so only the latest parse or I/O failure is kept.
      this.owner.lastTrackUrl = trackUrl;
    }
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }
}
