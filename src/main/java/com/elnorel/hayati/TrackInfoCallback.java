package com.elnorel.hayati;

/**
 * Fills the owner's info fields from the lookup result, then shows dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);

        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);

        owner.infoTitle = item.title;
        // A null info clears the artist, album and year rather than keeping the previous track's
        // values. The comment is always cleared.
        if(info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear  = info.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear  = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;

        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);

        owner.trackInfoReady = true;

        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);

        // Every field is set before this call, so they hold this track's values when the dialog
        // opens.
        owner.showDialog(2);
    }
}
