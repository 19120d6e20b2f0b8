package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588446839_950a213c9d$19 implements Runnable {
	final Audioplayer_1588447289_554db2c1ae this$0;

	Audioplayer_1588446839_950a213c9d$19(Audioplayer_1588447289_554db2c1ae activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden
		// behind it.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
