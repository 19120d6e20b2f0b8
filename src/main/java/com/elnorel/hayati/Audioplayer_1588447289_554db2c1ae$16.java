package com.elnorel.hayati;

/**
 * Receives the track lookup result for one item and hands it to the activity together with that
 * item.
 */
final class Audioplayer_1588447289_554db2c1ae$16 implements TrackLookup.LoadCallback {
   final Audioplayer_1588447289_554db2c1ae this$0;
   final AudioItem val$a;

   Audioplayer_1588447289_554db2c1ae$16(Audioplayer_1588447289_554db2c1ae this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$a = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message. Other error codes are dropped.
      if (code == -3 || code == -1) {
         this.this$0.loadErrorMessage = message;
      }

   }

   @Override
   public final void onLoaded(LoadResult loadResult) {
      Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(this.this$0, this.val$a, loadResult);
   }
}
