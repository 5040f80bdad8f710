package com.velsalor.avb;

final class Audioplayer_1615473228_e6a8542974$17 implements MetadataCallback {
   final Audioplayer_1615473228_e6a8542974 outer;
   final AudioItem item;

   Audioplayer_1615473228_e6a8542974$17(Audioplayer_1615473228_e6a8542974 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   /**
    * Dialog 3 is removed before dialog 2 is shown, so both never appear together.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audioplayer_1615473228_e6a8542974.access$5300(this.outer);
      this.outer.infoTitle = this.item.title;
      if(info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoGenre = info.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      // The comment field is always cleared because TrackInfo does not supply it.
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audioplayer_1615473228_e6a8542974.access$5100(this.outer);
      // The pending flag is set before showDialog so the dialog setup can see it.
      this.outer.infoDialogPending = true;
      Audioplayer_1615473228_e6a8542974.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
