package com.elnorel.hayati;

final class Audioplayer_1588444910_b295eadfb0$18 implements Runnable {

    final Audioplayer_1588447289_554db2c1ae this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this$0);
        // Unlike the track-info callback, prepareTrackInfoDialog runs here before the info fields are filled.
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        // No track info is used here, so artist, album, year and comment are always empty. Only
        // title and description come from the item.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1588444910_b295eadfb0$18(Audioplayer_1588447289_554db2c1ae audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
