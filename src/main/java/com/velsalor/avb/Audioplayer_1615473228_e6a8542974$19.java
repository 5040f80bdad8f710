package com.velsalor.avb;

import android.widget.Toast;

/**
 * This runs when track info cannot be fetched. It closes dialog 3 and shows a toast instead of the
 * info dialog.
 */
final class Audioplayer_1615473228_e6a8542974$19 implements Runnable {
   final Audioplayer_1615473228_e6a8542974 outer;

   Audioplayer_1615473228_e6a8542974$19(Audioplayer_1615473228_e6a8542974 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
