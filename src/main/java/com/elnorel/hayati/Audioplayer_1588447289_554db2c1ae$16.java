/*
 * Passes a track lookup result for one audio item to the owning Audioplayer_1588447289_554db2c1ae,
 * and stores the error message on the owner only for error codes -3 and -1, ignoring every other
 * code.
 */
package com.elnorel.hayati;

final class Audioplayer_1588447289_554db2c1ae$16 implements TrackLookup.LoadCallback {
   final Audioplayer_1588447289_554db2c1ae owner;
   final AudioItem item;

   Audioplayer_1588447289_554db2c1ae$16(Audioplayer_1588447289_554db2c1ae owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      if (code == -3 || code == -1) {
         this.owner.loadErrorMessage = message;
      }

   }

   @Override
   public final void onLoaded(LoadResult loadResult) {
      Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(this.owner, this.item, loadResult);
   }
}
