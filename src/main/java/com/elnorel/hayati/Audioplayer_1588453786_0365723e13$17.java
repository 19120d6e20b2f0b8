/*
 * Receives a TrackInfo result for one item: it closes dialog 3, stops the pending retrieval, fills
 * the owner's info fields from the item and the result, and shows dialog 2. A null result leaves
 * the artist, album and year fields empty, and the comment field is always cleared.
 */
package com.elnorel.hayati;

final class Audioplayer_1588453786_0365723e13$17 implements InfoCallback {
    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    Audioplayer_1588453786_0365723e13$17(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);
        owner.infoTitle = item.title;
        // The title and description always come from the item; only artist, album and year depend
        // on the result.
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
        // Set before prepareTrackInfoDialog, so the dialog is prepared with the info already marked as
        // loaded.
        owner.trackInfoReady = true;
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
