package com.elnorel.hayati;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of the info dialog. trackInfoReady and the info
 * fields are left untouched.
 */
final class Audioplayer_1588444178_45d72dc627$19 implements Runnable {
	final Audioplayer_1588447289_554db2c1ae audioplayer;

	Audioplayer_1588444178_45d72dc627$19(Audioplayer_1588447289_554db2c1ae audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
