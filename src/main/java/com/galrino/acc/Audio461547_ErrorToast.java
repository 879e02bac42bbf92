package com.galrino.acc;

import android.widget.Toast;

final class Audio461547_ErrorToast implements Runnable {
    final Audio461594 activity;

    Audio461547_ErrorToast(Audio461594 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 first, then reports the failure as a long toast.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
