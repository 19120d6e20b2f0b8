package com.elnorel.hayati;

final class Audioplayer_1588446839_950a213c9d$17 implements InfoCallback {
	final Audioplayer_1588447289_554db2c1ae owner;
	final AudioItem audioItem;

	Audioplayer_1588446839_950a213c9d$17(Audioplayer_1588447289_554db2c1ae activity, AudioItem item) {
		this.owner = activity;
		this.audioItem = item;
	}

	/**
	 * Removes dialog 3, fills the info fields and shows dialog 2. With no info, artist, album and
	 * year become empty strings; title and description always come from the item, and comment is
	 * always empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.owner);
		this.owner.infoTitle = this.audioItem.title;
		if (info != null) {
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoYear = info.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.audioItem.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.owner);
		this.owner.trackInfoReady = true;
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
