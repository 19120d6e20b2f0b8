/*
 * A fallback that shows dialog 2 with the item's title and description and empty artist, album,
 * year and comment fields, after closing dialog 3 and stopping the retrieval.
 */
package com.elnorel.hayati;

final class Audioplayer_1588453786_0365723e13$18 implements Runnable {
    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    Audioplayer_1588453786_0365723e13$18(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);
        // Unlike the info callback, the dialog is prepared here before trackInfoReady is set.
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        // Called after every field is filled, so the owner shows the empty values rather than
        // leftovers from an earlier track.
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
