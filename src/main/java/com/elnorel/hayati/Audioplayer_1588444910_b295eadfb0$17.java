/*
 * Fills the owner's track-info dialog for one audio item once info arrives: it removes dialog 3,
 * calls cancelRetrieveInfo, sets the info fields, marks them ready and shows dialog 2.
 */
package com.elnorel.hayati;

final class Audioplayer_1588444910_b295eadfb0$17 implements InfoCallback {

    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);
        owner.infoTitle = item.title;
        // With null info, artist, album and year become empty strings, not null, while title and
        // description still come from the item.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        // Runs only after the fields are set and trackInfoReady is true.
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    Audioplayer_1588444910_b295eadfb0$17(Audioplayer_1588447289_554db2c1ae audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
