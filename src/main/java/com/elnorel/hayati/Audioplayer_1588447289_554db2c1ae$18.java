/*
 * Shows track info for an item with no fetched metadata: closes dialog 3, stops the info
 * retrieval, blanks artist, album, year and comment, and takes title and description from the
 * item. Unlike the track-info callback, it calls prepareTrackInfoDialog before filling the fields,
 * then marks the info ready and shows dialog 2.
 */
package com.elnorel.hayati;

final class Audioplayer_1588447289_554db2c1ae$18 implements Runnable {
   final Audioplayer_1588447289_554db2c1ae owner;
   final AudioItem item;

   Audioplayer_1588447289_554db2c1ae$18(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.owner);
      Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.owner);
      this.owner.trackInfoReady = true;
      this.owner.showDialog(2);
   }
}
