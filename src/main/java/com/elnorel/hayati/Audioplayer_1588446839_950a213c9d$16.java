/*
 * A lookup callback bound to one activity and one AudioItem. On error it keeps the message in
 * loadErrorMessage only for result codes -3 and -1; on load it passes the result and the item to
 * onTrackLookupLoaded.
 */
package com.elnorel.hayati;

final class Audioplayer_1588446839_950a213c9d$16 implements TrackLookup.LoadCallback {
	final Audioplayer_1588447289_554db2c1ae owner;
	final AudioItem audioItem;

	Audioplayer_1588446839_950a213c9d$16(Audioplayer_1588447289_554db2c1ae activity, AudioItem item) {
		this.owner = activity;
		this.audioItem = item;
	}

	@Override
	public final void onError(String message, int resultCode) {
		if ((resultCode == -3) || (resultCode == -1))
			this.owner.loadErrorMessage = message;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(this.owner, this.audioItem, result);
	}
}
