package com.velsalor.avb;

/**
 * Bound to one player and one item, so a result that arrives late is still handed back with the
 * item it was requested for.
 */
final class Audioplayer_1615554759_b8d6a2de7f$16 implements AudioLoader.Callback {
    final Audioplayer_1615554759_b8d6a2de7f player;
    final AudioItem item;

    Audioplayer_1615554759_b8d6a2de7f$16(Audioplayer_1615554759_b8d6a2de7f audioplayer_1615554759_b8d6a2de7f, AudioItem audioItem) {
        this.player = audioplayer_1615554759_b8d6a2de7f;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1615554759_b8d6a2de7f.access$3300(this.player, this.item, loadResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes keep the message
        if (i == -3 || i == -1) {
            this.player.errorMessage = str;
        }
    }
}
