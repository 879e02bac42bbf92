/*
 * Receives a metadata load's outcome for one item: a result goes with the item to the activity's
 * showTrackInfo, while some errors store the stream URL on the activity.
 */
package com.galrino.acc;

final class Audio461594_ResultListener implements MetadataLoader.ResultListener {
    final AudioItem item;
    final Audio461594 activity;

    Audio461594_ResultListener(Audio461594 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only ERROR_PARSE and ERROR_IO record the stream URL in lastBadHtml; any other code is
        // ignored.
        switch (errorCode) {
            case MetadataLoader.ERROR_PARSE:
            case MetadataLoader.ERROR_IO:
                // Overwrites any earlier value, so only the most recent failing URL is kept.
                activity.lastBadHtml = streamUrl;
                break;
        }
    }
}
