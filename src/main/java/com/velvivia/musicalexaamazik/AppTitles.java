/*
 * Gives the screens the app's label as a fallback title, either through its string resource id or
 * loaded as text.
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;

/**
 * The app's title, which the screens share when there is no track to name.
 */
public class AppTitles
{
    /**
     * The string id of the app's label, 0 when the label is not a resource (never -1, which the
     * screens use for "not read yet").
     */
    public static int getDefaultTitleId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId)
    {
        // Any id not above 0, both 0 and -1, loads the label through the package manager, which
        // also covers a label that is not a resource.
        return titleId > 0 ? context.getString(titleId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
