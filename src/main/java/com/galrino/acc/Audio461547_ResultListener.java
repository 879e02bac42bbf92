package com.galrino.acc;

final class Audio461547_ResultListener implements TrackInfoHttpTask.ResultListener {
    final AudioItem item;
    final Audio461547 activity;

    Audio461547_ResultListener(Audio461547 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        activity.showShoutcastInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only error codes -3 and -1 record the stream URL in lastBadUrl; any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadUrl = streamUrl;
                break;
        }
    }
}
