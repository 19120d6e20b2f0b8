/*
 * Callback for a track lookup on one item. A successful load passes the stored activity, the item
 * and the result to onTrackLookupLoaded, while an error at most stores its message on the
 * activity.
 */
package com.elnorel.hayati;

final class Audioplayer_1588446013_e424c3952c$16
        implements TrackLookup.LoadCallback {

    @Override
    public final void onLoaded(LoadResult infoResult) {
        Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(
                owner, item, infoResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Any other code leaves loadErrorMessage
        // unchanged.
        if (code == -3 || code == -1) {
            owner.loadErrorMessage = message;
        }
    }

    /**
     * Both fields are set once in the constructor and passed through unchanged.
     */
    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    Audioplayer_1588446013_e424c3952c$16(Audioplayer_1588447289_554db2c1ae
            activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
