/*
 * Gives screens an ad-loading entry point whose methods do nothing, so every call returns at once
 * and leaves the given ad layout as it is.
 */
package com.velsalor.avb;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in: no ad network is part of this app, so it shows no ads. The screens' ad layouts
 * stay empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
