/*
 * Reports that track info could not be obtained by removing the owner's dialog 3 and showing a
 * long toast with that message.
 */
package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588444910_b295eadfb0$19 implements Runnable {

    final Audioplayer_1588447289_554db2c1ae owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1588444910_b295eadfb0$19(Audioplayer_1588447289_554db2c1ae audioplayer)
    {
        owner = audioplayer;
    }
}
