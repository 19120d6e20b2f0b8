package com.elnorel.hayati;

final class Audioplayer_1588446013_e424c3952c$18
        implements Runnable {

    /**
     * This fills the same fields as onTrackInfo without metadata. However, it calls prepareTrackInfoDialog
     * before trackInfoReady is set rather than after.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this$0);
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1588447289_554db2c1ae this$0;
    final AudioItem val$item;

    Audioplayer_1588446013_e424c3952c$18(Audioplayer_1588447289_554db2c1ae
            activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }
}
