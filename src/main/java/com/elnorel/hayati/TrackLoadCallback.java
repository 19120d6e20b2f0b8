/*
 * Load callback for one AudioItem: a result is passed with the owner and item to a static handler
 * on the owner class, and an error may store its message on the owner.
 */
package com.elnorel.hayati;

final class TrackLoadCallback implements TrackLookup.LoadCallback {
    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(owner, item, result);
    }

    @Override
    public final void onError(String message, int reason) {
        // Only reason codes -3 and -1 record the message; any other code leaves loadErrorMessage
        // unchanged.
        switch (reason) {
        case -3: {
                owner.loadErrorMessage = message;
                break;
            }
        case -1: {
                owner.loadErrorMessage = message;
                break;
            }
        }
    }
}
