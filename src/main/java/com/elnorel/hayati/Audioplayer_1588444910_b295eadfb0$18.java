package com.elnorel.hayati;

final class Audioplayer_1588444910_b295eadfb0$18 implements Runnable {

    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);
        // Unlike the track-info callback, prepareTrackInfoDialog runs here before the info fields are filled.
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        // No track info is used here, so artist, album, year and comment are always empty. Only
        // title and description come from the item.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    Audioplayer_1588444910_b295eadfb0$18(Audioplayer_1588447289_554db2c1ae audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
