package com.elnorel.hayati;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * comment are left empty.
 */
final class Audioplayer_1588447289_554db2c1ae$18 implements Runnable {
   final Audioplayer_1588447289_554db2c1ae this$0;
   final AudioItem val$a;

   Audioplayer_1588447289_554db2c1ae$18(Audioplayer_1588447289_554db2c1ae this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.this$0);
      Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.this$0);
      this.this$0.infoTitle = this.val$a.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$a.description;
      Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.this$0);
      // The ready flag is set before showDialog, so the dialog treats the info as complete.
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
