/*
 * Runnable that swaps DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO for an item with no lookup
 * result. Only the title and description come from the item; the other track-info fields on the
 * owner are emptied.
 */
package com.galrino.acc;

final class Audio461621_FallbackTask
        implements Runnable {
    Audio461621_FallbackTask(Audio461621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(Audio461621.DIALOG_GETTING_TRACK_INFO);
        // Both lookup references are cleared before the fields change, so nothing of the abandoned
        // lookup stays on the owner.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset returns to 0, so the new content opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio461621.DIALOG_TRACK_INFO);
    }
    final Audio461621 owner;
    final AudioItem item;
}
