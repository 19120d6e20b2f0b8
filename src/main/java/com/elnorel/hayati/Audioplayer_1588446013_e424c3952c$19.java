package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588446013_e424c3952c$19
        implements Runnable {

    /**
     * Dialog 3 is removed first, so the toast appears without it.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The literal 1 is the duration argument, which equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1588447289_554db2c1ae this$0;

    Audioplayer_1588446013_e424c3952c$19(Audioplayer_1588447289_554db2c1ae
            activity) {
        this$0 = activity;
    }
}
