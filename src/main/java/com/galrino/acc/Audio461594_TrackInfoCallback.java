/*
 * Completes a track-info lookup for one item: it closes the getting-track-info dialog, copies the
 * item's title and description plus any returned artist, album and year into the activity's
 * track-info fields, and opens the track-info dialog.
 */
package com.galrino.acc;

final class Audio461594_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio461594 activity;

    Audio461594_TrackInfoCallback(Audio461594 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio461594.GETTING_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked instead of
        // kept from an earlier track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio461594.TRACK_INFO_DIALOG);
    }
}
