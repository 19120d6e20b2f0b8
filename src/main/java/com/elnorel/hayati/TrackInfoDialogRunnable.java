/*
 * Fills the player activity's track-info fields from the AudioItem's own title and description,
 * blanks the others, refreshes the info, marks it ready and shows the dialog; it removes and shows
 * activity dialogs, so it runs on the UI thread.
 */
package com.elnorel.hayati;

final class TrackInfoDialogRunnable implements Runnable {
    private final Audioplayer_1588447289_554db2c1ae outer;
    private final AudioItem item;

    TrackInfoDialogRunnable(Audioplayer_1588447289_554db2c1ae outer,
        AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as TrackInfoListenerCallback with no info, except prepareTrackInfoDialog is called before the
        // fields are set rather than after.
        this.outer.removeDialog(3);
        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.outer);
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.outer);
        // The ready flag is set only after updateTrackInfo has used the new fields, just before
        // the dialog is shown.
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
