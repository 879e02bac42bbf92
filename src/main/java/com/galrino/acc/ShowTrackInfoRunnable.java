/*
 * Fills the activity's track-info fields from one item's title and description alone, clears its
 * pending task and item, then swaps dialog 3 for dialog 2.
 */
package com.galrino.acc;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio461602 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio461602 activity, AudioItem playbackItem) {
        this.activity = activity;
        this.item = playbackItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so that values set for an earlier track
        // are not carried over into this one.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
