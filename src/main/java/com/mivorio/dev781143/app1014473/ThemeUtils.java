/*
 * Static helpers that turn theme attributes into resource ids, themes and colours. resolveAttr
 * asks the context's theme for the resource an attribute points to. resolveThemeStyle builds a
 * separate theme from the context's theme plus an overlay. The three colour readers all go through
 * colorOf, which reads one attribute through a one-element TypedArray and releases it afterwards.
 */
package com.mivorio.dev781143.app1014473;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points to (a style, a colour), 0 when the
     * theme doesn't set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to their end, so an attribute that points at
        // another attribute still yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with a style (a theme overlay) applied on top.
     */
    public static Resources.Theme resolveThemeStyle(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme into a new Theme first means the overlay changes only the
        // copy; the context's own theme is left as it was.
        theme.setTo(context.getTheme());
        // force=true lets the overlay's values replace attributes the copied theme already sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int primaryColorOf(Resources.Theme theme) {
        // Falls back to a fixed colour when the theme has no textColorPrimary.
        return colorOf(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    public static int tintOf(Resources.Theme theme, int defaultColor) {
        return colorOf(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * The colour an attribute of the context's theme gives, 0 when the theme doesn't set it.
     */
    public static int resolveColor(Context context, int attr) {
        return colorOf(context.getTheme(), attr, 0);
    }

    private static int colorOf(Resources.Theme theme, int attr, int defaultColor) {
        // The attribute sits at index 0 of the one-element array, which is why getColor reads
        // index 0.
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // recycle in finally releases the TypedArray even when getColor throws.
            array.recycle();
        }
    }
}
