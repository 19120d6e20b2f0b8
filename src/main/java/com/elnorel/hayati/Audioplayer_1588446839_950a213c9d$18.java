package com.elnorel.hayati;

final class Audioplayer_1588446839_950a213c9d$18 implements Runnable {
	final Audioplayer_1588446839_950a213c9d this$0;
	final AudioItem audioItem;

	Audioplayer_1588446839_950a213c9d$18(Audioplayer_1588446839_950a213c9d activity, AudioItem item) {
		this.this$0 = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1588446839_950a213c9d.access$5300(this.this$0);
		Audioplayer_1588446839_950a213c9d.access$5500(this.this$0);
		this.this$0.infoTitle = this.audioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.audioItem.description;
		Audioplayer_1588446839_950a213c9d.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
