package com.velsalor.avb;

/**
 * Receives the result of loading a single audio item for the player activity.
 */
final class Audioplayer_1615555664_6d52c500d6$16 implements AudioLoader.Callback {

  final Audioplayer_1615555664_6d52c500d6 audioItemLoader;

  /** Item to load. */
  final AudioItem audioItem;

  Audioplayer_1615555664_6d52c500d6$16(Audioplayer_1615555664_6d52c500d6 activity, AudioItem audioItem) {
    this.audioItemLoader = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(LoadResult loadResult) {
    // Passes along the item captured at construction, so each result is reported against the item
    // this callback was made for.
    Audioplayer_1615555664_6d52c500d6.access$3300(audioItemLoader, audioItem, loadResult);
  }

  @Override
  public final void onError(String messg, int icon) {
    // Keep the message only for statuses -3 and -1.
    if (icon == -3 || icon == -1) {
      audioItemLoader.statusMessage = messg;
    }
  }
}
