/*
 * Copies the outcome of a tag lookup for one item into the owner's track-info fields, then swaps
 * DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO. A null TrackInfo still opens the dialog, with
 * artist, album and year as empty strings.
 */
package com.galrino.acc;

final class Audio461621_TrackInfoCallback
        implements TrackInfoCallback {
    Audio461621_TrackInfoCallback(Audio461621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio461621.DIALOG_GETTING_TRACK_INFO);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle =  this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist =trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Emptied on every result, whether or not tags were found.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Cleared only after all fields are set, just before the dialog is shown.
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(Audio461621.DIALOG_TRACK_INFO);
    }
    final Audio461621 owner;
    final AudioItem item;
}
