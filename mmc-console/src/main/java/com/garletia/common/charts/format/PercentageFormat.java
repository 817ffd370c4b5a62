/*
 * Formats a number as a whole percentage by casting it to int and appending "%", so 42.9 becomes
 * "42%"; the value is not multiplied by 100, so 0.42 prints as "0%". Parsing is not supported and
 * always throws.
 */
package com.garletia.common.charts.format;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class PercentageFormat extends NumberFormat {
    private static final long serialVersionUID = 0L;

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(((int) number) + "%");
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        // The long is narrowed to int before formatting, so values beyond the int range wrap
        // rather than print as given.
        return toAppendTo.append(((int) number) + "%");
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        throw new UnsupportedOperationException();
    }
}
