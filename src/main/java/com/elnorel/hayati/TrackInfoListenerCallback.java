/*
 * Fills the player's track-info fields when a metadata lookup for one item returns: it removes
 * dialog 3 and cancels the retrieval, takes the title and description from the item and the
 * artist, album and year from the info, then updates the info, marks it ready and shows dialog 2.
 */
package com.elnorel.hayati;

final class TrackInfoListenerCallback implements
        InfoCallback {

    private final Audioplayer_1588447289_554db2c1ae outer;
    private final AudioItem item;

    TrackInfoListenerCallback(Audioplayer_1588447289_554db2c1ae outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.outer);
        this.outer.infoTitle = this.item.title;
        // Null info clears artist, album and year so values from an earlier track do not remain.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The comment is always cleared, and every field is set before updateTrackInfo is called.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.outer);
        // The ready flag goes up only after every field is filled and updated, just before the
        // dialog is prepared from those fields.
        this.outer.trackInfoReady = true;
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
