/*
 * Metadata listener tied to one owner and one item. Results go to owner.showTrackInfo with that
 * item, and errors at most update owner.lastBadHtml.
 */
package com.galrino.acc;

/**
 * Forwards metadata results to the owner. Only error codes -1 and -3 record the stream URL.
 */
final class Audio461621_ResultListener
        implements MetadataLoader.ResultListener {
    Audio461621_ResultListener(Audio461621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(LoadResult result) {
        // The item passed here is the one given at construction.
        this.owner.showTrackInfo(this.item, result);
    }
    @Override
    public final void onError(String streamUrl, int code) {
        // ERROR_IO and ERROR_PARSE fall through to the assignment below; every other code
        // returns without storing anything.
        switch (code) {
            default:
                return;
            case MetadataLoader.ERROR_IO:
            case MetadataLoader.ERROR_PARSE:
        }
        // Replaces any earlier URL, so only the most recent parse or I/O failure is kept.
        this.owner.lastBadHtml = streamUrl;
    }
    final Audio461621 owner;
    final AudioItem item;
}
