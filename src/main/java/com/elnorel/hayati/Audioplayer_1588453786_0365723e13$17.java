package com.elnorel.hayati;

final class Audioplayer_1588453786_0365723e13$17 implements InfoCallback {
    final Audioplayer_1588453786_0365723e13 owner;
    final AudioItem item;

    Audioplayer_1588453786_0365723e13$17(Audioplayer_1588453786_0365723e13 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetProgress();
        owner.infoTitle = item.title;
        // A null info clears artist, album and year to empty strings, so the owner never keeps
        // values from an earlier item.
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
        owner.applyTrackInfo();
        // Set before updateControls, so the controls are updated with the info already marked as
        // loaded.
        owner.trackInfoLoaded = true;
        owner.updateControls();
        owner.showDialog(2);
    }
}
