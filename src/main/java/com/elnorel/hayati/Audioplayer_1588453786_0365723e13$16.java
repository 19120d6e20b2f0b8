package com.elnorel.hayati;

/**
 * Passes a loaded result on to the player and keeps the message of errors -3 and -1.
 */
final class Audioplayer_1588453786_0365723e13$16 implements TrackLookup.LoadCallback {
    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    Audioplayer_1588453786_0365723e13$16(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(owner, item, result);
    }

    @Override
    public final void onError(String errMsg, int errType) {
        // Any other error type is dropped and leaves loadErrorMessage unchanged.
        if (errType == -3 ||
            errType == -1) {
            owner.loadErrorMessage = errMsg;
        }
    }
}
