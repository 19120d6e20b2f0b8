package com.elnorel.hayati;

final class Audioplayer_1588444910_b295eadfb0$16 implements TrackLookup.LoadCallback {

    final Audioplayer_1588444910_b295eadfb0 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // The result is passed on together with the item captured when this callback was created.
        Audioplayer_1588444910_b295eadfb0.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only messages with codes -3 and -1 are kept in lookupMessage. All other codes are
        // ignored.
        if(i == -3 || i == -1)
            this$0.lookupMessage = s;
    }

    Audioplayer_1588444910_b295eadfb0$16(Audioplayer_1588444910_b295eadfb0 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
