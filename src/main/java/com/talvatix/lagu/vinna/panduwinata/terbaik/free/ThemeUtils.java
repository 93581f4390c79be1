package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from themes.
 */
public class ThemeUtils {

    /**
     * The colour the context's theme gives the attribute; 0 when unset.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // The default is 0, so an unset attribute cannot be told apart from a colour that is fully
        // transparent black.
        int color = a.getColor(0, 0);
        // The array goes back to the pool and must not be read after this.
        a.recycle();
        return color;
    }

    /**
     * The resource id (for example a style) the context's theme attribute points to; 0 when unset.
     */
    public static int getThemeAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * A new theme built from the context's resources, not the context's own theme. Passing
     * force=true lets the style replace values already set.
     */
    public static Resources.Theme loadTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's android:textColorPrimary; white when unset.
     */
    public static int extractColor(Resources.Theme theme) {
        return colorOf(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's android:textColorSecondary; fallback when unset.
     */
    public static int extractColor(Resources.Theme theme, int fallback) {
        return colorOf(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int colorOf(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
