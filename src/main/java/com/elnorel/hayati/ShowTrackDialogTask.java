/*
 * Runnable that fills the owner's track-info fields straight from the AudioItem, with no lookup
 * result, and opens dialog 2. It first removes dialog 3 and cancels any pending info retrieval,
 * then prepares the dialog before the fields are set.
 */
package com.elnorel.hayati;

/**
 * Shows dialog 2 with only the item's title and description; the other metadata is blanked.
 */
final class ShowTrackDialogTask implements Runnable {
    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    ShowTrackDialogTask(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);
        Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear  = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;

        Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);

        // Marked ready only after updateTrackInfo has applied the fields, and before the dialog is
        // shown.
        owner.trackInfoReady = true;

        owner.showDialog(2);
    }
}
