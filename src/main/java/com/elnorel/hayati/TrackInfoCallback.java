package com.elnorel.hayati;

/**
 * Fills the owner's track fields from the lookup result, then shows dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audioplayer_1588444479_f066cc09b3 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1588444479_f066cc09b3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);

        Audioplayer_1588444479_f066cc09b3.access$5300(owner);

        owner.trackTitle = item.title;
        // A null info clears the artist, album and genre rather than keeping the previous track's
        // values. The comment is always cleared.
        if(info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre  = info.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre  = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;

        Audioplayer_1588444479_f066cc09b3.access$5100(owner);

        owner.showingTrackInfo = true;

        Audioplayer_1588444479_f066cc09b3.access$5500(owner);

        // Every field is set before this call, so they hold this track's values when the dialog
        // opens.
        owner.showDialog(2);
    }
}
