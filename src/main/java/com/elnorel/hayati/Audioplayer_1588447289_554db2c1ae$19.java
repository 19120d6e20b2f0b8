package com.elnorel.hayati;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class Audioplayer_1588447289_554db2c1ae$19 implements Runnable {
   final Audioplayer_1588447289_554db2c1ae this$0;

   Audioplayer_1588447289_554db2c1ae$19(Audioplayer_1588447289_554db2c1ae this$0) {
      this.this$0 = this$0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
