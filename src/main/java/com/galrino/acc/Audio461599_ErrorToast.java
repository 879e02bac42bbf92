/*
 * Runnable that ends a failed track-info lookup on the owner by closing dialog 3 and showing a
 * long error toast. Because it touches a dialog and a Toast, it must run on the main thread.
 */
package com.galrino.acc;

import android.widget.Toast;

final class Audio461599_ErrorToast
  implements Runnable
{
  final Audio461599 owner;
  
  Audio461599_ErrorToast(Audio461599 activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
