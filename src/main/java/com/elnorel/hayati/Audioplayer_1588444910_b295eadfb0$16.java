package com.elnorel.hayati;

final class Audioplayer_1588444910_b295eadfb0$16 implements TrackLookup.LoadCallback {

    final Audioplayer_1588447289_554db2c1ae this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // The result is passed on together with the item captured when this callback was created.
        Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(this$0, val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only messages with codes -3 and -1 are kept in loadErrorMessage. All other codes are
        // ignored.
        if(i == -3 || i == -1)
            this$0.loadErrorMessage = s;
    }

    Audioplayer_1588444910_b295eadfb0$16(Audioplayer_1588447289_554db2c1ae audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
