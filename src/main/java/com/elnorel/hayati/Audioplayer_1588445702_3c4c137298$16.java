package com.elnorel.hayati;

final class Audioplayer_1588445702_3c4c137298$16
implements TrackLookup.LoadCallback
{
  final Audioplayer_1588447289_554db2c1ae outer;
  final AudioItem track;
  
  Audioplayer_1588445702_3c4c137298$16(Audioplayer_1588447289_554db2c1ae paramAudioplayer_1588445702_3c4c137298, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1588445702_3c4c137298;
    track = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult paramLoadResult)
  {
    Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(outer, track, paramLoadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept, and a later kept warning overwrites the earlier one. Any
    // other warning is dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.loadErrorMessage = paramString;
    }
  }
}
