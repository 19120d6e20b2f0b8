/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, leaving the
 * owner's info fields untouched.
 */
package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588447289_554db2c1ae$19 implements Runnable {
   final Audioplayer_1588447289_554db2c1ae owner;

   Audioplayer_1588447289_554db2c1ae$19(Audioplayer_1588447289_554db2c1ae owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
