package com.velsalor.avb;

/**
 * Bound to one AudioItem, this forwards load results for it to the activity.
 */
final class Audioplayer_1615473228_e6a8542974$16 implements AudioLoader.Callback {
   final Audioplayer_1615473228_e6a8542974 outer;
   final AudioItem item;

   Audioplayer_1615473228_e6a8542974$16(Audioplayer_1615473228_e6a8542974 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // only codes -3 and -1 keep their message
      if(code == -3 || code == -1) {
         this.outer.errorMessage = message;
      }

   }

   @Override
   public final void onResult(LoadResult result) {
      // The result is passed on together with the item this callback was created for.
      Audioplayer_1615473228_e6a8542974.access$3300(this.outer, this.item, result);
   }
}
