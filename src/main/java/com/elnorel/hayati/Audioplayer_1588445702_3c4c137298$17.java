package com.elnorel.hayati;

final class Audioplayer_1588445702_3c4c137298$17
implements InfoCallback
{
  final Audioplayer_1588447289_554db2c1ae outer;
  final AudioItem track;
  
  Audioplayer_1588445702_3c4c137298$17(Audioplayer_1588447289_554db2c1ae outer, AudioItem track)
  {
    this.outer = outer;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is closed before dialog 2 is shown at the end.
    outer.removeDialog(3);
    Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(outer);
    outer.infoTitle = track.title;
    // Without info, artist, album and year are emptied rather than kept, so values from an
    // earlier track never show. The comment is always cleared.
    if (info != null)
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoYear = info.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoDescription = track.description;
    Audioplayer_1588447289_554db2c1ae.updateTrackInfo(outer);
    outer.trackInfoReady = true;
    Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
