/*
 * Bridges a TrackLookup load back to the player that started it, holding the player and the
 * requested item so a result can be handed on together with both.
 */
package com.elnorel.hayati;

final class Audioplayer_1588444178_45d72dc627$16 implements TrackLookup.LoadCallback {
	final Audioplayer_1588447289_554db2c1ae audioplayer;
	final AudioItem item;

	Audioplayer_1588444178_45d72dc627$16(Audioplayer_1588447289_554db2c1ae audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// All handling of a successful result happens in the player's static method, called with
		// the captured player and item.
		Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(this.audioplayer, this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in loadErrorMessage. Other codes are ignored.
		if(code == -3 || code == -1) {
			this.audioplayer.loadErrorMessage = message;
		}

	}
}
