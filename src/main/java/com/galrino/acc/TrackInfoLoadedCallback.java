/*
 * Takes looked-up track info for one item, fills the activity's track-info fields from it and the
 * item, then closes dialog 3 and opens dialog 2; unlike ShowTrackInfoRunnable it keeps artist,
 * album and year when info arrives.
 */
package com.galrino.acc;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio461602 activity;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio461602 activity, AudioItem playbackItem) {
        this.activity = activity;
        this.item = playbackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings
        // instead.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
