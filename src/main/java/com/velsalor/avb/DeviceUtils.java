/*
 * Static helpers that read booleans, dimensions, colours and styles from resources and themes.
 * Each colour helper reads one attribute into a TypedArray, applies a fallback and recycles the
 * array. getThemeResId and getThemeStyle work as a pair: the first resolves an attribute to a
 * style, and the second lays that style over a copy of the context's theme. getForegroundColor and
 * getSecondaryColor then read from that copy.
 */
package com.velsalor.avb;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Device and theme helpers shared by the app's screens and controls.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Whether grids pick their column count from their width (see ColumnGridLayoutManager).
     */
    public static boolean usesDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.uses_dynamic_columns);
    }

    /**
     * The width, in pixels, that a grid's default column count is meant to fill.
     */
    public static int getColumnReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }

    /**
     * The resource a theme attribute points at (a style such as the toolbar theme), or 0.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; resourceId stays 0 when the attribute
        // holds a plain value rather than a reference.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style themeResId laid over it.
     */
    public static Resources.Theme getThemeStyle(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first so the new theme starts with its values; force true
        // lets the style's values replace existing ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour: what shows on its background.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The primary colour dimmed by the theme's disabled alpha, for controls that are off.
     */
    public static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte is scaled and the RGB bits are kept: an opaque 0xFF202020 with
        // disabledAlpha 0.5 gives round(127.5) = 128, so 0x80202020.
        return (Math.round(Color.alpha(primaryColor) * alpha) << 24) | (primaryColor & 0xffffff);
    }

    /**
     * The colour a theme attribute of the context gives, or 0.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
