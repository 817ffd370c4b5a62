package com.garletia.common.charts.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AxisFormatTest {

    @Test
    public void byteAxisShowsWholeUnits() {
        ByteFormat format = new ByteFormat();
        assertEquals("512 bytes", format.format(512));
        assertEquals("2 KB", format.format(2048.7));
        assertEquals("3 MB", format.format(3L * 1024 * 1024 + 5));
        assertEquals("1 GB", format.format(1024L * 1024 * 1024));
    }

    @Test
    public void timeAxisShowsMillisecondsThenSeconds() {
        TimeFormat format = new TimeFormat();
        assertEquals("250 ms", format.format(250));
        assertEquals("1.050 s", format.format(1050));
        assertEquals("2m 5s", format.format(125000));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void axisLabelsAreNotParsed() {
        new ByteFormat().parse("2 KB", new java.text.ParsePosition(0));
    }
}
