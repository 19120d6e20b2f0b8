package com.elnorel.hayati;

/**
 * Holds the player and the item the lookup was started for, so the result goes back to that item.
 */
final class Audioplayer_1588444178_45d72dc627$16 implements TrackLookup.LoadCallback {
	final Audioplayer_1588444178_45d72dc627 audioplayer;
	final AudioItem item;

	Audioplayer_1588444178_45d72dc627$16(Audioplayer_1588444178_45d72dc627 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(LoadResult result) {
		Audioplayer_1588444178_45d72dc627.access$3300(this.audioplayer, this.item, result);
	}

	@Override
	public final void onLoadError(String message, int code) {
		// Only codes -3 and -1 store the message in trackInfoError. Other codes are ignored.
		if(code == -3 || code == -1) {
			this.audioplayer.trackInfoError = message;
		}

	}
}
