package com.velsalor.avb;

import android.widget.Toast;

final class Audioplayer_1615554759_b8d6a2de7f$19 implements Runnable {
    final Audioplayer_1615554759_b8d6a2de7f player;

    Audioplayer_1615554759_b8d6a2de7f$19(Audioplayer_1615554759_b8d6a2de7f audioplayer_1615554759_b8d6a2de7f) {
        this.player = audioplayer_1615554759_b8d6a2de7f;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. No info fields are set and no dialog is shown
        // after dialog 3 is removed.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
