package com.elnorel.hayati;

final class Audioplayer_1588446839_950a213c9d$17 implements InfoCallback {
	final Audioplayer_1588447289_554db2c1ae this$0;
	final AudioItem audioItem;

	Audioplayer_1588446839_950a213c9d$17(Audioplayer_1588447289_554db2c1ae activity, AudioItem item) {
		this.this$0 = activity;
		this.audioItem = item;
	}

	/**
	 * Removes dialog 3, fills the info fields and shows dialog 2. With no info, artist, album and
	 * year become empty strings; title and description always come from the item, and comment is
	 * always empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.this$0);
		this.this$0.infoTitle = this.audioItem.title;
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoYear = info.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.audioItem.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.this$0);
		this.this$0.trackInfoReady = true;
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
