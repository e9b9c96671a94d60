/*
 * Turns a playback position in milliseconds into a minutes-and-seconds string.
 */
package com.mivorio.dev781143.app1014473;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss" (whole seconds, minutes not wrapped into hours), "0:00" for zero.
     */
    public static String format(long millis) {
        // Integer division drops the remainder: 59999 ms gives 59 s, shown as "0:59", and 3725000
        // ms gives "62:05".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60); //$NON-NLS-1$
    }
}
