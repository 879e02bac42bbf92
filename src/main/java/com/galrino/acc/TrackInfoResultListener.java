package com.galrino.acc;

final class TrackInfoResultListener implements MetadataLoader.ResultListener {
    final Audio461602 activity;

    final AudioItem item;

    TrackInfoResultListener(Audio461602 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult value) {
        this.activity.showTrackInfoDialog(this.item, value);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_PARSE and ERROR_IO keep the URL in lastBadHtml; any other code leaves the
        // previous value.
        if (code == MetadataLoader.ERROR_PARSE || code == MetadataLoader.ERROR_IO) {
            this.activity.lastBadHtml = url;
        }
    }
}
