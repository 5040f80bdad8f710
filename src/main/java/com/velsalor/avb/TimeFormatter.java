/*
 * Counts whole seconds only, and treats a negative time as zero.
 */
package com.velsalor.avb;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {

    static String format(int millis) {
        // 3,725,000 ms gives 3725 s: 1 h, 62 % 60 = 2 min, 5 s, so "1:02:05"; 65,000 ms gives
        // "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
