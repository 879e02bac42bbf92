/*
 * Closes dialog 3 and shows a long toast saying track info could not be got, leaving the
 * activity's track-info fields untouched.
 */
package com.galrino.acc;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio461602 activity;

    UnableToGetTrackInfoRunnable(Audio461602 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
