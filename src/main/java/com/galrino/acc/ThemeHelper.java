/*
 * Static helpers resolve one attribute at a time through a TypedArray, either against the
 * context's theme or against a theme built by obtainTheme. The toolbar colours are then derived
 * from the resolved text colours.
 */
package com.galrino.acc;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Reads colours and styles from the current theme and from the toolbar theme it names.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The colour the theme gives the attribute, or -1 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    /**
     * The resource (for example a style) the theme gives the attribute, or 0 when it sets none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        // A one-element attribute array, so the value sits at index 0; 0 is the fallback when no
        // resource is set.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resourceId = values.getResourceId(0, 0);
        // Recycled at once, since the TypedArray must not be used afterwards.
        values.recycle();
        return resourceId;
    }

    /**
     * The context's theme with the given style applied over it, as a view themed with that style
     * sees it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme into the new one, so applyStyle never changes the
        // context's own theme.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace ones the theme already has.
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour with the transparency of the theme's secondary text, so drawn on the
     * toolbar it blends with the background the way secondary text does.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        int secondary = getColor(theme, android.R.attr.textColorSecondary);
        // Alphas multiply on a 0 to 255 scale: an opaque active colour over secondary alpha 138
        // gives 138, and active alpha 128 gives 128 × 138 / 255 = 69.
        int alpha = Color.alpha(activeColor) * Color.alpha(secondary) / 255;
        return ColorUtils.setAlphaComponent(activeColor, alpha);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        // A colour state list yields its default colour.
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }
}
