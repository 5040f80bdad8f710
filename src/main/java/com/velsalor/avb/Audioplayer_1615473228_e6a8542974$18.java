package com.velsalor.avb;

/**
 * This is the fallback when no metadata is fetched. It fills the same fields as the metadata
 * callback, using only the item's title and description.
 */
final class Audioplayer_1615473228_e6a8542974$18 implements Runnable {
   final Audioplayer_1615473228_e6a8542974 outer;
   final AudioItem item;

   Audioplayer_1615473228_e6a8542974$18(Audioplayer_1615473228_e6a8542974 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1615473228_e6a8542974.access$5300(this.outer);
      Audioplayer_1615473228_e6a8542974.access$5500(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audioplayer_1615473228_e6a8542974.access$5100(this.outer);
      this.outer.infoDialogPending = true;
      this.outer.showDialog(2);
   }
}
