/*
 * Reads the setting fresh on every call, so a change takes effect at the next call.
 */
package com.velsalor.avb;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The app's playback settings, in its default shared preferences.
 */
public class PodcastPreferences {

    /**
     * The "player_type" setting, a PlayerType name; STREAM when none is set.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored string that is no PlayerType name makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
