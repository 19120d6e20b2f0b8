package com.elnorel.hayati;

final class Audioplayer_1588444910_b295eadfb0$17 implements InfoCallback {

    final Audioplayer_1588447289_554db2c1ae this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this$0);
        this$0.infoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            // Without track info, artist, album and year are set to empty strings, so nothing from
            // a previous item stays visible.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1588444910_b295eadfb0$17(Audioplayer_1588447289_554db2c1ae audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
