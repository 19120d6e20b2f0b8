/*
 * Removes the player activity's dialog 3 and shows a long toast saying track info could not be
 * retrieved; it touches the UI, so it must run on the main thread.
 */
package com.elnorel.hayati;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audioplayer_1588447289_554db2c1ae outer;

    TrackInfoErrorRunnable(Audioplayer_1588447289_554db2c1ae outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
