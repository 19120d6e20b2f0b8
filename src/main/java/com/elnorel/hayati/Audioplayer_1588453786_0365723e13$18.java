package com.elnorel.hayati;

final class Audioplayer_1588453786_0365723e13$18 implements Runnable {
    final Audioplayer_1588453786_0365723e13 owner;
    final AudioItem item;

    Audioplayer_1588453786_0365723e13$18(Audioplayer_1588453786_0365723e13 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetProgress();
        // Unlike the info callback, the controls are updated here before trackInfoLoaded is set.
        owner.updateControls();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfo();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
