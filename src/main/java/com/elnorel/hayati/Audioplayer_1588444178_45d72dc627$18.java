package com.elnorel.hayati;

/**
 * Shows dialog 2 with only title and description, the same fields as the success path with empty
 * metadata.
 */
final class Audioplayer_1588444178_45d72dc627$18 implements Runnable {
	final Audioplayer_1588447289_554db2c1ae audioplayer;
	final AudioItem item;

	Audioplayer_1588444178_45d72dc627$18(Audioplayer_1588447289_554db2c1ae audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.audioplayer);
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.audioplayer);
		// These fields are set after prepareTrackInfoDialog here, unlike the success path, which sets them
		// before it.
		this.audioplayer.infoTitle = this.item.title;
		this.audioplayer.infoArtist = "";
		this.audioplayer.infoAlbum = "";
		this.audioplayer.infoYear = "";
		this.audioplayer.infoComment = "";
		this.audioplayer.infoDescription = this.item.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.audioplayer);
		this.audioplayer.trackInfoReady = true;
		this.audioplayer.showDialog(2);
	}
}
