package com.galrino.acc;

import android.widget.Toast;

final class Audio461594_ErrorToast implements Runnable {
    final Audio461594 activity;

    Audio461594_ErrorToast(Audio461594 activity) {
        this.activity = activity;
    }

    /**
     * Closes the getting-track-info dialog first, then reports the failure as a long toast.
     */
    @Override
    public final void run() {
        activity.removeDialog(Audio461594.GETTING_TRACK_INFO_DIALOG);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
