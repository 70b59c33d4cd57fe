/*
 * Formats elapsed milliseconds as a clock time. For example, 3725000 gives 3725 seconds, which is
 * 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
 */
package com.prilezo.spanish.audio;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on; for example 65000 gives "1:05".
     */
    static String format(int millis) {
        // Integer division drops the sub-second part, so 65999 still gives "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
