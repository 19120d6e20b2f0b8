package com.elnorel.hayati;

/**
 * Passes a loaded result on to the player and keeps the message of errors -3 and -1.
 */
final class Audioplayer_1588453786_0365723e13$16 implements MPFork.ResultListener {
    final Audioplayer_1588453786_0365723e13 owner;
    final AudioItem item;

    Audioplayer_1588453786_0365723e13$16(Audioplayer_1588453786_0365723e13 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errMsg, int errType) {
        // Any other error type is dropped and leaves errorMessage unchanged.
        if (errType == -3 ||
            errType == -1) {
            owner.errorMessage = errMsg;
        }
    }
}
