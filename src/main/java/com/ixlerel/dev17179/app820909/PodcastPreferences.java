package com.ixlerel.dev17179.app820909;

import android.content.Context;

/**
 * The podcast player's preferences.
 */
public final class PodcastPreferences {

    /**
     * The player type that plays the tracks: streaming, the only one the app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
