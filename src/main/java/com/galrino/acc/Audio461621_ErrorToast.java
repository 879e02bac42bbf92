/*
 * Runnable that closes the owner's DIALOG_GETTING_TRACK_INFO and shows a long error toast. Because
 * it touches a dialog and a Toast, it must run on the main thread.
 */
package com.galrino.acc;

import android.widget.Toast;

final class Audio461621_ErrorToast
        implements Runnable {
    Audio461621_ErrorToast(Audio461621 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(Audio461621.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audio461621 owner;
}
