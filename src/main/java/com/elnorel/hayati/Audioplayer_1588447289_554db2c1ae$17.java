/*
 * When track info arrives for an item, closes dialog 3, stops the info retrieval and fills the
 * owner's info fields: title and description from the item, and artist, album and year from the
 * track info, or empty strings when it is null, with an empty comment. These fields are set before
 * updateTrackInfo and prepareTrackInfoDialog are called; then trackInfoReady is set and dialog 2
 * is shown.
 */
package com.elnorel.hayati;

final class Audioplayer_1588447289_554db2c1ae$17 implements InfoCallback {
   final Audioplayer_1588447289_554db2c1ae owner;
   final AudioItem item;

   Audioplayer_1588447289_554db2c1ae$17(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(this.owner);
      this.owner.infoTitle = this.item.title;
      if (trackInfo != null) {
         this.owner.infoArtist = trackInfo.artist;
         this.owner.infoAlbum = trackInfo.album;
         this.owner.infoYear = trackInfo.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      Audioplayer_1588447289_554db2c1ae.updateTrackInfo(this.owner);
      this.owner.trackInfoReady = true;
      Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(this.owner);
      this.owner.showDialog(2);
   }
}
