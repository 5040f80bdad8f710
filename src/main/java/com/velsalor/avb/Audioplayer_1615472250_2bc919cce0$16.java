package com.velsalor.avb;

/**
 * AudioLoader callback bound to one audioItem of this$0.
 */
final class Audioplayer_1615472250_2bc919cce0$16 implements AudioLoader.Callback {
    final Audioplayer_1615472250_2bc919cce0 this$0;
    final AudioItem audioItem;

    Audioplayer_1615472250_2bc919cce0$16(final Audioplayer_1615472250_2bc919cce0 this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override public final void onResult(LoadResult result) {
        // Hands the item and its result to access$3300.
        Audioplayer_1615472250_2bc919cce0.access$3300(this.this$0, this.audioItem, result);
    }

    @Override public final void onError(String errMsg, int errorCode) {
        // Only codes -3 and -1 store the message. Other codes are ignored.
        if (errorCode == -3) {
            this$0.errorMessage = errMsg;
        } else if (errorCode == -1){
            this$0.errorMessage = errMsg;
        }
    }
}
