package com.elnorel.hayati;

final class Audioplayer_1588446013_e424c3952c$16
        implements TrackLookup.LoadCallback {

    @Override
    public final void onLoaded(LoadResult infoResult) {
        Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(
                this$0, val$item, infoResult);
    }

    @Override
    public final void onError(String filename, int loadresult) {
        // Only codes -3 and -1 record the file as failed. Any other code leaves loadErrorMessage
        // unchanged.
        if (loadresult == -3 || loadresult == -1) {
            this$0.loadErrorMessage = filename;
        }
    }

    final Audioplayer_1588447289_554db2c1ae this$0;
    final AudioItem val$item;

    Audioplayer_1588446013_e424c3952c$16(Audioplayer_1588447289_554db2c1ae
            activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }
}
