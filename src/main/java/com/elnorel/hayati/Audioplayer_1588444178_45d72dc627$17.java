/*
 * Receives track info for one item and turns it into the player's info dialog: it removes dialog
 * 3, calls cancelRetrieveInfo, fills the player's info fields from the item and the returned info,
 * refreshes them through updateTrackInfo, then shows dialog 2.
 */
package com.elnorel.hayati;

final class Audioplayer_1588444178_45d72dc627$17 implements InfoCallback {
	final Audioplayer_1588447289_554db2c1ae audioplayer;
	final AudioItem item;

	Audioplayer_1588444178_45d72dc627$17(Audioplayer_1588447289_554db2c1ae audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audioplayer.removeDialog(3);
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		// A null info yields empty strings, never null, for artist, album and year.
		if(info != null) {
			this.audioplayer.infoArtist = info.artist;
			this.audioplayer.infoAlbum = info.album;
			this.audioplayer.infoYear = info.year;
		} else {
			this.audioplayer.infoArtist = "";
			this.audioplayer.infoAlbum = "";
			this.audioplayer.infoYear = "";
		}

		// The comment is always cleared, and the title and description always come from the item
		// rather than from the returned info.
		this.audioplayer.infoComment = "";
		this.audioplayer.infoDescription = this.item.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.audioplayer);
		// trackInfoReady is set before dialog 2 is shown.
		this.audioplayer.trackInfoReady = true;
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.audioplayer);
		this.audioplayer.showDialog(2);
	}
}
