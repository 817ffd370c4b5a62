/*
 * Pins the util helpers: Durations reads milliseconds or seconds, Versions pulls the version entry
 * out of metadata properties text, and Calendars gives the first and last millisecond of a day.
 */
package com.garletia.mmc.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DurationsAndVersionsTest {

    @Test
    public void durationsAreMillisecondsUnlessGivenInSeconds() {
        assertEquals(Long.valueOf(250), Durations.parse("250"));
        assertEquals(Long.valueOf(250), Durations.parse("250 ms"));
        // Surrounding spaces are ignored, and the "s" unit scales 3 to 3000 milliseconds.
        assertEquals(Long.valueOf(3000), Durations.parse(" 3s "));
    }

    @Test(expected = IllegalArgumentException.class)
    public void durationWithOtherUnitIsRefused() {
        Durations.parse("3 min");
    }

    @Test
    public void versionIsReadFromMetadataProperties() {
        // Spaces around '=' and after the value are dropped, and the other entry is ignored.
        assertEquals("3.4.1", Versions.extractFromMetadata("type=standalone\nversion = 3.4.1 \n"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void metadataWithoutVersionIsRefused() {
        Versions.extractFromMetadata("type=standalone\n");
    }

    @Test
    public void dayBoundsKeepTheDayAndLeaveTheArgumentAlone() {
        Calendar noon = new GregorianCalendar(2013, Calendar.MARCH, 5, 12, 30, 15);
        Calendar begin = Calendars.beginningOf(noon);
        Calendar end = Calendars.endOf(noon);

        assertEquals(new GregorianCalendar(2013, Calendar.MARCH, 5).getTimeInMillis(), begin.getTimeInMillis());
        // The end of the day is the next midnight minus 1 ms, and the last assertion shows the
        // argument keeps its 12:30 time.
        assertEquals(new GregorianCalendar(2013, Calendar.MARCH, 6).getTimeInMillis() - 1, end.getTimeInMillis());
        assertEquals(12, noon.get(Calendar.HOUR_OF_DAY));
    }
}
