/*
 * Runnable that closes dialog 3, stops the pending info retrieval, fills the activity's track info
 * fields from the item alone, then shows dialog 2.
 */
package com.elnorel.hayati;

final class Audioplayer_1588446013_e424c3952c$18
        implements Runnable {

    /**
     * This fills the same fields as onTrackInfo without metadata. However, it calls prepareTrackInfoDialog
     * before trackInfoReady is set rather than after.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        // Artist, album, year and comment are all blanked, so only title and description carry
        // data, taken from the item.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);
        // Set after updateTrackInfo has run on the new fields, just before dialog 2 is shown.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    Audioplayer_1588446013_e424c3952c$18(Audioplayer_1588447289_554db2c1ae
            activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
