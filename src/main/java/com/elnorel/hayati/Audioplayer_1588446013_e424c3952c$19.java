/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588446013_e424c3952c$19
        implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Serves as both the dialog host and the toast's context.
     */
    final Audioplayer_1588447289_554db2c1ae owner;

    Audioplayer_1588446013_e424c3952c$19(Audioplayer_1588447289_554db2c1ae
            activity) {
        owner = activity;
    }
}
