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
    public final void onError(String html, int result) {
        // Only results -3 and -1 keep the HTML in lastBadHtml; any other result leaves the
        // previous value.
        if (result == MetadataLoader.ERROR_PARSE || result == MetadataLoader.ERROR_IO) {
            this.activity.lastBadHtml = html;
        }
    }
}
