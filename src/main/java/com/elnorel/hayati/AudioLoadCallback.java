/*
 * Relays a track lookup's outcome for one AudioItem to the player activity: loads go to its static
 * handler with the item, and some errors record their message on the activity.
 */
package com.elnorel.hayati;

final class AudioLoadCallback implements
        TrackLookup.LoadCallback {

    private final Audioplayer_1588447289_554db2c1ae outer;
    private final AudioItem item;

    AudioLoadCallback(
            Audioplayer_1588447289_554db2c1ae outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(outer, item, result);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 store the message; any other status is dropped and nothing is
        // recorded.
        if (status == -3 || status == -1) {
            outer.loadErrorMessage = message;
        }
    }
}
