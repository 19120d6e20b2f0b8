package com.elnorel.hayati;

final class TrackInfoDialogRunnable implements Runnable {
    private final Audioplayer_1588446443_bd39deacc4 outer;
    private final AudioItem item;

    TrackInfoDialogRunnable(Audioplayer_1588446443_bd39deacc4 outer,
        AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as TrackInfoCallback with no info, except showInfoDialog is called before the
        // fields are set rather than after.
        this.outer.removeDialog(3);
        this.outer.createDialog();
        this.outer.showInfoDialog();
        this.outer.title = this.item.title;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.notes = "";
        this.outer.path = this.item.path;
        this.outer.applyTrackInfo();
        this.outer.infoShown = true;
        this.outer.showDialog(2);
    }
}
