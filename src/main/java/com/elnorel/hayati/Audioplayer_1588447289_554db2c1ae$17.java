package com.elnorel.hayati;

/**
 * Fills the info fields from the lookup for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1588447289_554db2c1ae$17 implements InfoCallback {
   final Audioplayer_1588447289_554db2c1ae this$0;
   final AudioItem val$a;

   Audioplayer_1588447289_554db2c1ae$17(Audioplayer_1588447289_554db2c1ae this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.this$0);
      this.this$0.infoTitle = this.val$a.title;
      // With no track info, artist, album and year are set to empty rather than null. The comment
      // is always cleared.
      if (trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoYear = trackInfo.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$a.description;
      Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.this$0);
      // The fields and the ready flag are set before the dialog is prepared and shown, so it
      // displays the new values.
      this.this$0.trackInfoReady = true;
      Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.this$0);
      this.this$0.showDialog(2);
   }
}
