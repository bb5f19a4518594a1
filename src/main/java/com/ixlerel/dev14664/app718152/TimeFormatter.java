/*
 * Turns a millisecond count into minutes and zero-padded seconds.
 */
package com.ixlerel.dev14664.app718152;

import java.util.Locale;

/** Formats a track time in milliseconds as "m:ss". */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative times show as 0:00; 125999 ms is 125 s, shown as 2:05, and minutes never roll
        // into hours.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
