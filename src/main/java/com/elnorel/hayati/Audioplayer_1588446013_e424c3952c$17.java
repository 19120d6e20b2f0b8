package com.elnorel.hayati;

final class Audioplayer_1588446013_e424c3952c$17
        implements InfoCallback {

    @Override
    public final void onMetaLoaded(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1588446013_e424c3952c.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // With no metadata, artist, album and year are blanked, but title and path still come from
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
        this$0.infoPath = val$item.path;
        Audioplayer_1588446013_e424c3952c.access$5100(this$0);
        // trackInfoReady is set before access$5500 runs and before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audioplayer_1588446013_e424c3952c.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1588446013_e424c3952c this$0;
    final AudioItem val$item;

    Audioplayer_1588446013_e424c3952c$17(Audioplayer_1588446013_e424c3952c
            activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }
}
