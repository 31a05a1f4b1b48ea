/*
 * Holds the podcast player setting, which the code fixes at streaming for every caller.
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;

/**
 * The user's podcast settings.
 */
public class PodcastPreferences
{
    /**
     * The app offers no choice of player, so podcasts are always streamed.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
