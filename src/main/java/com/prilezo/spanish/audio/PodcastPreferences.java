/*
 * Reads the player type that the app keeps by name in its default shared preferences.
 */
package com.prilezo.spanish.audio;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type stored in the default preferences by name, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
