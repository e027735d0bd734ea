/*
 * Checks that formatDuration turns milliseconds into m:ss and drops partial seconds (999 gives
 * 0:00), then switches to h:mm:ss from one hour on (3723000 gives 1:02:03).
 */
package com.calrelin.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSecondsAndHoursFromOneHourOn() {
        TimeFormatter formatter = new TimeFormatter();
        assertEquals("0:00", formatter.formatDuration(999));
        assertEquals("1:05", formatter.formatDuration(65000));
        assertEquals("59:59", formatter.formatDuration(3599999));
        assertEquals("1:02:03", formatter.formatDuration(3723000));
    }
}
