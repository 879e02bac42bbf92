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
        // Only error codes -3 and -1 record the stream URL in lastBadHtml; any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = streamUrl;
                break;
        }
    }
}
