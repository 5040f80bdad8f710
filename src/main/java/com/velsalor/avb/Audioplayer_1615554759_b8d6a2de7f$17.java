package com.velsalor.avb;

/**
 * Title and path always come from the item, not the metadata. A null trackInfo leaves artist,
 * album and genre as empty strings. The comment is always cleared.
 */
final class Audioplayer_1615554759_b8d6a2de7f$17 implements MetadataCallback {
    final Audioplayer_1615554759_b8d6a2de7f player;
    final AudioItem item;

    Audioplayer_1615554759_b8d6a2de7f$17(Audioplayer_1615554759_b8d6a2de7f audioplayer_1615554759_b8d6a2de7f, AudioItem audioItem) {
        this.player = audioplayer_1615554759_b8d6a2de7f;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.player.removeDialog(3);
        Audioplayer_1615554759_b8d6a2de7f.access$5300(this.player);
        this.player.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoPath = this.item.uri;
        Audioplayer_1615554759_b8d6a2de7f.access$5100(this.player);
        this.player.showTrackInfo = true;
        Audioplayer_1615554759_b8d6a2de7f.access$5500(this.player);
        this.player.showDialog(2);
    }
}
