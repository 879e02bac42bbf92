/*
 * Runnable for a failed track-info lookup on Audio461608. Because run() touches a dialog and shows
 * a Toast, it belongs on the main thread.
 */
package com.galrino.acc;

import android.widget.Toast;

final class Audio461608_ErrorToast
	implements Runnable
{

	Audio461608_ErrorToast(final Audio461608 aAudio461608) {
		outer = aAudio461608;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports the failure in a long toast.
		outer.removeDialog(3);
		Toast.makeText(outer,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}

	final Audio461608 outer;
}
