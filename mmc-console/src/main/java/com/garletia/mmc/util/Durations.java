package com.garletia.mmc.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as the web client's duration fields write them: a number followed by
 * <code>ms</code> (milliseconds, also when no unit is given) or <code>s</code> (seconds).
 */
public final class Durations {

    /**
     * Digits only, so a sign or a decimal point does not match. Space may come between number and
     * unit. "150" gives 150, "2 s" gives 2000, and "1.5s" is rejected.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*(ms|s)?");

    private Durations() { }

    /**
     * @return the duration in milliseconds
     * @throws IllegalArgumentException if the text is not a duration
     */
    public static Long parse(String duration) {
        if (duration == null) {
            throw new IllegalArgumentException("null duration");
        }
        // Trimmed, so surrounding whitespace is allowed.
        Matcher matcher = DURATION.matcher(duration.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid duration <" + duration + ">: expected a number followed by 'ms' or 's'");
        }
        // A number too long for a long makes parseLong throw NumberFormatException, which is an
        // IllegalArgumentException.
        long value = Long.parseLong(matcher.group(1));
        return "s".equals(matcher.group(2)) ? value * 1000 : value;
    }

}
