package com.velsalor.avb;

final class Audioplayer_1615472250_2bc919cce0$17 implements MetadataCallback {
    final Audioplayer_1615472250_2bc919cce0 this$0;
    final AudioItem audioItem;

    Audioplayer_1615472250_2bc919cce0$17(final Audioplayer_1615472250_2bc919cce0 this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    /**
     * Title and description always come from audioItem, and the comment is always cleared. Artist,
     * album and genre become empty strings when track is null. Dialog 3 is removed before dialog 2
     * is shown.
     */
    @Override public final void onTrackInfo(final TrackInfo track) {
        this$0.removeDialog(3);
        Audioplayer_1615472250_2bc919cce0.access$5300(this$0);
        this$0.trackTitle = audioItem.title;
        if (track != null) {
            this$0.trackArtist = track.artist;
            this$0.trackAlbum = track.album;
            this$0.trackGenre = track.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = audioItem.description;
        Audioplayer_1615472250_2bc919cce0.access$5100(this$0);
        this$0.trackInfoUpdated = true;
        Audioplayer_1615472250_2bc919cce0.access$5500(this$0);
        this$0.showDialog(2);
    }
}
