/*
 * Checks PortRangeParser on single ports and dash-separated ranges. A range iterates every port
 * from its low end to its high end inclusive, and a single port or a one-port range is not a
 * range. A non-numeric port, zero, 70000 or a descending range each make the constructor throw
 * IllegalArgumentException.
 */
package com.garletia.mmc.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PortRangeParserTest {

    @Test
    public void rangeIteratesFromMinToMaxPort() {
        PortRangeParser parser = new PortRangeParser("7777-7779");
        assertTrue(parser.isRange());
        List<Integer> ports = new ArrayList<Integer>();
        for (Integer port : parser) {
            ports.add(port);
        }
        // Both ends are included: 7777-7779 gives three ports.
        assertEquals(Arrays.asList(7777, 7778, 7779), ports);
    }

    @Test
    public void singlePortIsNotARange() {
        PortRangeParser parser = new PortRangeParser("8080");
        assertFalse(parser.isRange());
        // A single port still iterates, yielding that one port.
        assertEquals(Integer.valueOf(8080), parser.iterator().next());
    }

    @Test
    public void rangeOfOnePortIsNotARange() {
        // Equal ends give just one port, which isRange treats like a single port.
        assertFalse(new PortRangeParser("7777-7777").isRange());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nonNumericPortIsRejected() {
        new PortRangeParser("http");
    }

    @Test(expected = IllegalArgumentException.class)
    public void portOutOfRangeIsRejected() {
        new PortRangeParser("7777-70000");
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroPortIsRejected() {
        new PortRangeParser("0");
    }

    @Test(expected = IllegalArgumentException.class)
    public void descendingRangeIsRejected() {
        new PortRangeParser("7877-7777");
    }
}
