package com.elnorel.hayati;

final class TrackInfoCallback implements
        InfoListener {

    private final Audioplayer_1588446443_bd39deacc4 outer;
    private final AudioItem item;

    TrackInfoCallback(Audioplayer_1588446443_bd39deacc4 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.createDialog();
        this.outer.title = this.item.title;
        // Null info clears artist, album and genre so values from an earlier track do not remain.
        if (info != null) {
            this.outer.artist = info.artist;
            this.outer.album = info.album;
            this.outer.genre = info.genre;
        } else {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
        }
        // Notes are always cleared, and every field is set before applyTrackInfo is called.
        this.outer.notes = "";
        this.outer.path = this.item.path;
        this.outer.applyTrackInfo();
        this.outer.infoShown = true;
        this.outer.showInfoDialog();
        this.outer.showDialog(2);
    }
}
