package com.elnorel.hayati;

/**
 * Fills the player's info fields for item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1588444178_45d72dc627$17 implements InfoCallback {
	final Audioplayer_1588444178_45d72dc627 audioplayer;
	final AudioItem item;

	Audioplayer_1588444178_45d72dc627$17(Audioplayer_1588444178_45d72dc627 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onDataLoaded(TrackInfo info) {
		this.audioplayer.removeDialog(3);
		Audioplayer_1588444178_45d72dc627.access$5300(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		// A null info yields empty strings, never null, for artist, album and genre.
		if(info != null) {
			this.audioplayer.infoArtist = info.artist;
			this.audioplayer.infoAlbum = info.album;
			this.audioplayer.infoGenre = info.genre;
		} else {
			this.audioplayer.infoArtist = "";
			this.audioplayer.infoAlbum = "";
			this.audioplayer.infoGenre = "";
		}

		this.audioplayer.infoComment = "";
		this.audioplayer.infoPath = this.item.path;
		Audioplayer_1588444178_45d72dc627.access$5100(this.audioplayer);
		// trackInfoLoaded is set before dialog 2 is shown.
		this.audioplayer.trackInfoLoaded = true;
		Audioplayer_1588444178_45d72dc627.access$5500(this.audioplayer);
		this.audioplayer.showDialog(2);
	}
}
