/*
 * Hands one track's lookup result back to the player through a static helper. On error it records
 * the message only for codes -3 and -1, and any other code is ignored.
 */
package com.elnorel.hayati;

final class Audioplayer_1588445702_3c4c137298$16
implements TrackLookup.LoadCallback
{
  final Audioplayer_1588447289_554db2c1ae outer;
  final AudioItem track;
  
  Audioplayer_1588445702_3c4c137298$16(Audioplayer_1588447289_554db2c1ae outer, AudioItem track)
  {
    this.outer = outer;
    this.track = track;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(outer, track, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      outer.loadErrorMessage = message;
    }
  }
}
