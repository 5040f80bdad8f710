package com.velsalor.avb;

/**
 * Fills in the activity's info values from the track info received, then shows the info dialog.
 */
final class Audioplayer_1615555664_6d52c500d6$17 implements MetadataCallback {

  final Audioplayer_1615555664_6d52c500d6 audioItemLoader;

  /** Item to load. */
  final AudioItem audioItem;

  Audioplayer_1615555664_6d52c500d6$17(Audioplayer_1615555664_6d52c500d6 activity, AudioItem audioItem) {
    this.audioItemLoader = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before the info fields change and dialog 2 is shown.
    audioItemLoader.removeDialog(3);
    Audioplayer_1615555664_6d52c500d6.access$5300(audioItemLoader);
    // Display the item's own values even if no track info retrieved.
    audioItemLoader.infoTitle = audioItem.title;
    // With no track info, artist, album and genre become empty strings, so nothing from an earlier
    // item carries over.
    if (trackInfo != null) {
      audioItemLoader.infoArtist = trackInfo.artist;
      audioItemLoader.infoAlbum = trackInfo.album;
      audioItemLoader.infoGenre = trackInfo.genre;
    } else {
      audioItemLoader.infoArtist = "";
      audioItemLoader.infoAlbum = "";
      audioItemLoader.infoGenre= "";
    }
    audioItemLoader.infoDate = "";
    audioItemLoader.infoDescription = audioItem.description;
    Audioplayer_1615555664_6d52c500d6.access$5100(audioItemLoader);
    // infoReady is set only after every info field is assigned, and before showDialog(2).
    audioItemLoader.infoReady = true;
    Audioplayer_1615555664_6d52c500d6.access$5500(audioItemLoader);
    audioItemLoader.showDialog(2);
  }
}
