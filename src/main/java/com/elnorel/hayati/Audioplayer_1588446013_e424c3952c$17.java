package com.elnorel.hayati;

final class Audioplayer_1588446013_e424c3952c$17
        implements InfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);
        owner.infoTitle = item.title;
        // With no metadata, artist, album and year are blanked, but title and description still come from
        // the item.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);
        // trackInfoReady is set before prepareTrackInfoDialog runs and before dialog 2 is shown.
        owner.trackInfoReady = true;
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    Audioplayer_1588446013_e424c3952c$17(Audioplayer_1588447289_554db2c1ae
            activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
