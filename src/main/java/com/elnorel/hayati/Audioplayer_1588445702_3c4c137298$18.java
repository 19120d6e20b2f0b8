package com.elnorel.hayati;

final class Audioplayer_1588445702_3c4c137298$18
implements Runnable
{
  final Audioplayer_1588445702_3c4c137298 outer;
  final AudioItem track;
  
  Audioplayer_1588445702_3c4c137298$18(Audioplayer_1588445702_3c4c137298 paramAudioplayer_1588445702_3c4c137298, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1588445702_3c4c137298;
    track = paramAudioItem;
  }
  
  /**
   * Fallback without track info, so only title and path are filled. Unlike the InfoCallback
   * version, access$5500 runs before the fields are set and before showingTrackInfo becomes true.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1588445702_3c4c137298.access$5300(outer);
    Audioplayer_1588445702_3c4c137298.access$5500(outer);
    outer.infoTitle = track.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoPath = track.path;
    Audioplayer_1588445702_3c4c137298.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
