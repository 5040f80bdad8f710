package com.velsalor.avb;

/**
 * Fills in the activity's info values from the audio item alone, then shows the info dialog.
 * Runs on UI thread.
 */
final class Audioplayer_1615555664_6d52c500d6$18 implements Runnable {

  final Audioplayer_1615555664_6d52c500d6 audioItemLoader;

  final AudioItem audioItem;

  Audioplayer_1615555664_6d52c500d6$18(Audioplayer_1615555664_6d52c500d6 activity, AudioItem audioItem) {
    this.audioItemLoader = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    audioItemLoader.removeDialog(3);
    Audioplayer_1615555664_6d52c500d6.access$5300(audioItemLoader);
    Audioplayer_1615555664_6d52c500d6.access$5500(audioItemLoader);
    // No track info available. Display the item's own values.
    audioItemLoader.infoTitle = audioItem.title;
    // Empty strings replace any values left from an earlier item.
    audioItemLoader.infoArtist = "";
    audioItemLoader.infoAlbum = "";
    audioItemLoader.infoGenre = "";
    audioItemLoader.infoDate = "";
    audioItemLoader.infoDescription = audioItem.description;
    Audioplayer_1615555664_6d52c500d6.access$5100(audioItemLoader);
    // infoReady is set only after every info field is assigned, and before showDialog(2).
    audioItemLoader.infoReady = true;
    audioItemLoader.showDialog(2);
  }
}
