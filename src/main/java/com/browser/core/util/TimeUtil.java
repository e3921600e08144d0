package com.browser.core.util;

import java.util.Locale;

public class TimeUtil {

    /**
     * "m:ss" under an hour and "h:mm:ss" from an hour on: 90000 gives "1:30".
     */
    public static String convertMilliSecondsToTimer(long milliSeconds) {
        long hours = milliSeconds / 3600000;
        long minutes = (milliSeconds % 3600000) / 60000;
        long seconds = (milliSeconds % 60000) / 1000;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
