/*
 * Shows the track info dialog with only the item's own title and description: it removes dialog 3,
 * cancels info retrieval, clears artist, album, year and comment, refreshes the info and marks it
 * ready, then shows dialog 2.
 */
package com.elnorel.hayati;

final class Audioplayer_1588446839_950a213c9d$18 implements Runnable {
	final Audioplayer_1588447289_554db2c1ae owner;
	final AudioItem audioItem;

	Audioplayer_1588446839_950a213c9d$18(Audioplayer_1588447289_554db2c1ae activity, AudioItem item) {
		this.owner = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.owner);
		// The dialog is prepared here before the fields are filled; the InfoCallback does it
		// after.
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.owner);
		this.owner.infoTitle = this.audioItem.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.audioItem.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
