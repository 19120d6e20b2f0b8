package com.elnorel.hayati;

final class Audioplayer_1588446839_950a213c9d$18 implements Runnable {
	final Audioplayer_1588447289_554db2c1ae this$0;
	final AudioItem audioItem;

	Audioplayer_1588446839_950a213c9d$18(Audioplayer_1588447289_554db2c1ae activity, AudioItem item) {
		this.this$0 = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.this$0);
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.this$0);
		this.this$0.infoTitle = this.audioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.audioItem.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.this$0);
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
