package com.elnorel.hayati;

final class AudioLoadCallback implements
        TrackLookup.ResultListener {

    private final Audioplayer_1588446443_bd39deacc4 outer;
    private final AudioItem item;

    AudioLoadCallback(
            Audioplayer_1588446443_bd39deacc4 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        outer.onTrackResolved(item, result);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 record the message on outer; every other status is dropped.
        if (status == -3 || status == -1) {
            outer.errorMessage = message;
        }
    }
}
