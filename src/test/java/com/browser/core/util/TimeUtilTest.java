/*
 * Checks that convertMilliSecondsToTimer writes minutes:seconds below an hour and
 * hours:minutes:seconds from one hour on, dropping fractions of a second.
 */
package com.browser.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilTest {

    @Test
    public void minutesUnderAnHourAndHoursFromAnHour() {
        // 999 ms is under a second, so it shows as 0:00.
        assertEquals("0:00", TimeUtil.convertMilliSecondsToTimer(999));
        assertEquals("1:30", TimeUtil.convertMilliSecondsToTimer(90000));
        assertEquals("59:59", TimeUtil.convertMilliSecondsToTimer(3599999));
        assertEquals("1:00:00", TimeUtil.convertMilliSecondsToTimer(3600000));
        // 36125000 ms is 10 h (36000000) plus 125 s, which is 2 min 5 s.
        assertEquals("10:02:05", TimeUtil.convertMilliSecondsToTimer(36125000));
    }
}
