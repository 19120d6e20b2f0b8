package com.elnorel.hayati;

final class Audioplayer_1588445702_3c4c137298$17
implements InfoCallback
{
  final Audioplayer_1588445702_3c4c137298 outer;
  final AudioItem track;
  
  Audioplayer_1588445702_3c4c137298$17(Audioplayer_1588445702_3c4c137298 paramAudioplayer_1588445702_3c4c137298, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1588445702_3c4c137298;
    track = paramAudioItem;
  }
  
  @Override
  public final void onInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown at the end.
    outer.removeDialog(3);
    Audioplayer_1588445702_3c4c137298.access$5300(outer);
    outer.infoTitle = track.title;
    // Without info, artist, album and genre are emptied rather than kept, so values from an
    // earlier track never show. The comment is always cleared.
    if (paramTrackInfo != null)
    {
      outer.infoArtist = paramTrackInfo.artist;
      outer.infoAlbum = paramTrackInfo.album;
      outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoPath = track.path;
    Audioplayer_1588445702_3c4c137298.access$5100(outer);
    outer.showingTrackInfo = true;
    Audioplayer_1588445702_3c4c137298.access$5500(outer);
    outer.showDialog(2);
  }
}
