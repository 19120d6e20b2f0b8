package com.elnorel.hayati;

/**
 * Shows dialog 2 with only title and path, the same fields as the success path with empty
 * metadata.
 */
final class Audioplayer_1588444178_45d72dc627$18 implements Runnable {
	final Audioplayer_1588444178_45d72dc627 audioplayer;
	final AudioItem item;

	Audioplayer_1588444178_45d72dc627$18(Audioplayer_1588444178_45d72dc627 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Audioplayer_1588444178_45d72dc627.access$5300(this.audioplayer);
		Audioplayer_1588444178_45d72dc627.access$5500(this.audioplayer);
		// These fields are set after access$5500 here, unlike the success path, which sets them
		// before it.
		this.audioplayer.infoTitle = this.item.title;
		this.audioplayer.infoArtist = "";
		this.audioplayer.infoAlbum = "";
		this.audioplayer.infoGenre = "";
		this.audioplayer.infoComment = "";
		this.audioplayer.infoPath = this.item.path;
		Audioplayer_1588444178_45d72dc627.access$5100(this.audioplayer);
		this.audioplayer.trackInfoLoaded = true;
		this.audioplayer.showDialog(2);
	}
}
