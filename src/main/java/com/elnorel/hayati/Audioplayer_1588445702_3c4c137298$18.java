package com.elnorel.hayati;

final class Audioplayer_1588445702_3c4c137298$18
implements Runnable
{
  final Audioplayer_1588447289_554db2c1ae outer;
  final AudioItem track;
  
  Audioplayer_1588445702_3c4c137298$18(Audioplayer_1588447289_554db2c1ae outer, AudioItem track)
  {
    this.outer = outer;
    this.track = track;
  }
  
  /**
   * Fallback without track info, so only title and description are filled. Unlike the InfoCallback
   * version, prepareTrackInfoDialog runs before the fields are set and before trackInfoReady becomes true.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(outer);
    Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(outer);
    outer.infoTitle = track.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoDescription = track.description;
    Audioplayer_1588447289_554db2c1ae.updateTrackInfo(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
