package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588444910_b295eadfb0$19 implements Runnable {

    final Audioplayer_1588447289_554db2c1ae this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1588444910_b295eadfb0$19(Audioplayer_1588447289_554db2c1ae audioplayer)
    {
        this$0 = audioplayer;
    }
}
