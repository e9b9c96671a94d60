/*
 * Static-only holder: the private constructor prevents instances, and getPlayerType turns the
 * stored string back into a PlayerType.
 */
package com.mivorio.dev781143.app1014473;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type"; //$NON-NLS-1$

    private PodcastPreferences() {
    }

    /**
     * The stored player type's name; STREAM when none or an unknown one is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // A missing key yields STREAM's name as the default.
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Names are matched in a loop rather than with valueOf, so an unrecognised stored string
        // falls through to STREAM instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
