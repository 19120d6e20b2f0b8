/*
 * Relays the outcome of a track lookup for one audio item to its player: a load hands owner, item
 * and result to onTrackLookupLoaded, while an error can only set a message.
 */
package com.elnorel.hayati;

final class Audioplayer_1588444910_b295eadfb0$16 implements TrackLookup.LoadCallback {

    final Audioplayer_1588447289_554db2c1ae owner;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(owner, item, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only messages with codes -3 and -1 are kept in loadErrorMessage. All other codes are
        // ignored.
        if(code == -3 || code == -1)
            owner.loadErrorMessage = message;
    }

    /**
     * Both fields are set once here, so every callback uses this player and item.
     */
    Audioplayer_1588444910_b295eadfb0$16(Audioplayer_1588447289_554db2c1ae audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
