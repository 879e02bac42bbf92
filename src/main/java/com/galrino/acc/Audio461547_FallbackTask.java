/*
 * Shows the track-info dialog using only the item's own title and description, after closing the
 * getting-track-info dialog and clearing the pending lookup.
 */
package com.galrino.acc;

final class Audio461547_FallbackTask implements Runnable {
    final AudioItem item;
    final Audio461594 activity;

    Audio461547_FallbackTask(Audio461594 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio461594.GETTING_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Blanked rather than skipped, so no artist, album, year or shoutcast text from an earlier
        // track carries over.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio461594.TRACK_INFO_DIALOG);
    }
}
