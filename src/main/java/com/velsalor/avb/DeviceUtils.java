package com.velsalor.avb;

import android.content.Context;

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
}
