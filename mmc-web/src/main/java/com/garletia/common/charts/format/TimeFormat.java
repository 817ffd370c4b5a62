package com.garletia.common.charts.format;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.mule.galaxy.ee.common.util.CommonUIUtil;

/** Formats a time in milliseconds of a chart axis as ms, s, or minutes and hours. */
public class TimeFormat extends NumberFormat {
    private static final long serialVersionUID = 0L;

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // The cast drops any fraction, so 999.9 is formatted as 999 milliseconds.
        return format((long) number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(CommonUIUtil.processingTimeMillisToString(number));
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        // Axis labels are only formatted; any attempt to parse one throws.
        throw new UnsupportedOperationException();
    }
}
