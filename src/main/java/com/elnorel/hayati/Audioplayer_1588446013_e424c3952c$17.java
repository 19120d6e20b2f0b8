package com.elnorel.hayati;

final class Audioplayer_1588446013_e424c3952c$17
        implements InfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this$0);
        this$0.infoTitle = val$item.title;
        // With no metadata, artist, album and year are blanked, but title and description still come from
        // the item.
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this$0);
        // trackInfoReady is set before prepareTrackInfoDialog runs and before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1588447289_554db2c1ae this$0;
    final AudioItem val$item;

    Audioplayer_1588446013_e424c3952c$17(Audioplayer_1588447289_554db2c1ae
            activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }
}
