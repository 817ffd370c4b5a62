package com.garletia.mmc.util;

import java.util.Calendar;

/**
 * Day bounds of calendar values, for date criteria that compare whole days.
 */
public final class Calendars {

    private Calendars() { }

    /**
     * @return a new calendar on the same day as the given one, at 00:00:00.000
     */
    public static Calendar beginningOf(Calendar calendar) {
        // Cloned, so the argument and its time zone stay untouched.
        Calendar result = (Calendar) calendar.clone();
        // HOUR_OF_DAY (0-23), not HOUR (0-11). The day is taken in the calendar's own time zone.
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * @return a new calendar on the same day as the given one, at 23:59:59.999
     */
    public static Calendar endOf(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        // The last millisecond of the day, so an inclusive comparison against it covers the whole
        // day.
        result.set(Calendar.HOUR_OF_DAY, 23);
        result.set(Calendar.MINUTE, 59);
        result.set(Calendar.SECOND, 59);
        result.set(Calendar.MILLISECOND, 999);
        return result;
    }

}
