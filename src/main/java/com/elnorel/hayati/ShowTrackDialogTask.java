package com.elnorel.hayati;

/**
 * Shows dialog 2 with only the item's title and path; the other metadata is blanked.
 */
final class ShowTrackDialogTask implements Runnable {
    final Audioplayer_1588444479_f066cc09b3 owner;
    final AudioItem item;

    ShowTrackDialogTask(Audioplayer_1588444479_f066cc09b3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audioplayer_1588444479_f066cc09b3.access$5300(owner);
        // Unlike TrackInfoCallback, this call comes before the fields are set.
        Audioplayer_1588444479_f066cc09b3.access$5500(owner);

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre  = "";
        owner.trackComment = "";
        owner.trackPath = item.path;

        Audioplayer_1588444479_f066cc09b3.access$5100(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
