/*
 * Failure path for fetching track info: it leaves the player's info fields and trackInfoReady
 * untouched and only informs the user with a long toast.
 */
package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588445702_3c4c137298$19
implements Runnable
{
  final Audioplayer_1588447289_554db2c1ae outer;
  
  Audioplayer_1588445702_3c4c137298$19(Audioplayer_1588447289_554db2c1ae outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is closed, and no info dialog is opened.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
