package com.velsalor.avb;

import android.widget.Toast;

/**
 * Report track info load failure. Runs on UI thread.
 */
final class Audioplayer_1615555664_6d52c500d6$19 implements Runnable {

  final Audioplayer_1615555664_6d52c500d6 audioItemLoader;

  Audioplayer_1615555664_6d52c500d6$19(Audioplayer_1615555664_6d52c500d6 activity) {
    this.audioItemLoader = activity;
  }

  @Override
  public final void run() {
    // The info fields and infoReady are left unchanged. Only dialog 3 is removed and the failure
    // is shown.
    audioItemLoader.removeDialog(3);
    Toast.makeText(audioItemLoader, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
