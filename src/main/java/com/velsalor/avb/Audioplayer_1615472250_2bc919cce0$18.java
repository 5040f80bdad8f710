package com.velsalor.avb;

final class Audioplayer_1615472250_2bc919cce0$18 implements Runnable {
    final Audioplayer_1615472250_2bc919cce0 this$0;
    final AudioItem audioItem;

    Audioplayer_1615472250_2bc919cce0$18(final Audioplayer_1615472250_2bc919cce0 this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    /**
     * Same result as a null track in $17, without metadata. Here access$5500 runs before the
     * fields are set and before trackInfoUpdated, not after.
     */
    @Override public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1615472250_2bc919cce0.access$5300(this$0);
        Audioplayer_1615472250_2bc919cce0.access$5500(this$0);
        this$0.trackTitle = audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = audioItem.description;
        Audioplayer_1615472250_2bc919cce0.access$5100(this$0);
        this$0.trackInfoUpdated = true;
        this$0.showDialog(2);
    }
}
