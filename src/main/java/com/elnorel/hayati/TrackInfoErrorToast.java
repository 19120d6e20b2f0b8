/*
 * Runnable that removes dialog 3 and shows a long toast reporting that track info could not be
 * retrieved, using the owner as context.
 */
package com.elnorel.hayati;

final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1588447289_554db2c1ae owner;

    TrackInfoErrorToast(Audioplayer_1588447289_554db2c1ae owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
