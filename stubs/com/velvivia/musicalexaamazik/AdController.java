/*
 * Stand-in: stands in for an ad network that cannot be had. It shows no ad; it has only the
 * members the screens call.
 */
package com.velvivia.musicalexaamazik;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdController
{
    /**
     * Would load a banner into the screen's ad container (which may be null); shows none.
     */
    public static void loadBanner(Activity activity, LinearLayout adContainer)
    {
    }

    /**
     * Would refresh the ads when a screen restarts; there are none.
     */
    public static void refresh()
    {
    }
}
