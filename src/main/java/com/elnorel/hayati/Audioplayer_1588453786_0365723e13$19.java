package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588453786_0365723e13$19 implements Runnable {
    final Audioplayer_1588447289_554db2c1ae owner;

    Audioplayer_1588453786_0365723e13$19(Audioplayer_1588447289_554db2c1ae owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // No info fields are changed here, so trackInfoReady keeps its earlier value.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
