/*
 * Resolves colours from a theme, either the context's own or one with an overlay applied through a
 * ContextThemeWrapper, and derives matching colours from them. Every colour lookup goes through
 * getColor, which reads one attribute with obtainStyledAttributes and returns the fallback when
 * the theme leaves it unset.
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of a theme overlay (the toolbar theme), for tinting the controls to match the toolbar.
 */
public class ThemeUtils
{
    /**
     * The resource id the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeAttribute(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; an attribute holding
        // a literal value rather than a resource leaves resourceId at 0, the same as unset.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given theme (overlay) applied on top.
     */
    public static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, the colour of text drawn on it (white when unset).
     */
    public static int getPrimaryTextColor(Context themedContext)
    {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * The theme's accent colour, or the fallback when the theme does not set one.
     */
    public static int getAccentColor(Context themedContext, int fallback)
    {
        return getColor(themedContext, android.R.attr.colorAccent, fallback);
    }

    /**
     * colorPrimary of the context's theme with the given theme applied.
     */
    public static int getPrimaryColor(Context context, int themeResId)
    {
        return getColor(createThemedContext(context, themeResId), android.R.attr.colorPrimary, 0xFFFFFFFF);
    }

    /**
     * A colour readable on the given one: dark text on a light colour, white on a dark one.
     */
    public static int getContrastColor(int color)
    {
        // Luminance runs from 0 to 1; above 0.5 the result is black with alpha 0xDE, otherwise
        // opaque white, so pure white gets the dark colour and mid-grey at exactly 0.5 gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? 0xDE000000 : 0xFFFFFFFF;
    }

    public static int blendColors(int color1, int color2)
    {
        // Mixes the two colours half and half per ARGB channel, e.g. 0xFF000000 and 0xFFFFFFFF
        // give 0xFF7F7F7F.
        return ColorUtils.blendARGB(color1, color2, 0.5f);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        // The TypedArray must be recycled after use; the colour has already been copied out.
        a.recycle();
        return color;
    }
}
