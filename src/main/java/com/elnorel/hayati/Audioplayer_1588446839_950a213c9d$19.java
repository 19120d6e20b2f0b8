package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588446839_950a213c9d$19 implements Runnable {
	final Audioplayer_1588447289_554db2c1ae owner;

	Audioplayer_1588446839_950a213c9d$19(Audioplayer_1588447289_554db2c1ae activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Dialog 3 is removed first so the message is not hidden
		// behind it.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
