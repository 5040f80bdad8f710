package com.velsalor.avb;

import android.widget.Toast;

final class Audioplayer_1615472250_2bc919cce0$19 implements Runnable {
    final Audioplayer_1615472250_2bc919cce0 this$0;

    Audioplayer_1615472250_2bc919cce0$19(final Audioplayer_1615472250_2bc919cce0 this$0) {
        this.this$0 = this$0;
    }

    /**
     * The failure path removes dialog 3 and shows a long toast instead of dialog 2.
     */
    @Override public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
