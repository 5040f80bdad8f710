/*
 * Reads the app's identity from the platform: the primary colour from the context's theme and the
 * name from the application info's label.
 */
package com.velsalor.avb;

import android.content.Context;

/**
 * What the app says about itself.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app's primary colour, from its theme.
     */
    public static int getDefaultColor(Context context) {
        return DeviceUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's name, as the launcher shows it; the colour it is shown in does not change it.
     */
    public static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
