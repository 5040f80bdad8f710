package com.velsalor.avb;

/**
 * Fills the info fields from the item alone, with artist, album, genre and comment left empty.
 * access$5500 runs before the fields are set here, not after as in the metadata callback.
 */
final class Audioplayer_1615554759_b8d6a2de7f$18 implements Runnable {
    final Audioplayer_1615554759_b8d6a2de7f player;
    final AudioItem item;

    Audioplayer_1615554759_b8d6a2de7f$18(Audioplayer_1615554759_b8d6a2de7f audioplayer_1615554759_b8d6a2de7f, AudioItem audioItem) {
        this.player = audioplayer_1615554759_b8d6a2de7f;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1615554759_b8d6a2de7f.access$5300(this.player);
        Audioplayer_1615554759_b8d6a2de7f.access$5500(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoPath = this.item.uri;
        Audioplayer_1615554759_b8d6a2de7f.access$5100(this.player);
        this.player.showTrackInfo = true;
        this.player.showDialog(2);
    }
}
