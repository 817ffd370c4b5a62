/*
 * Checks FlowId's equality, hashing and text form. Ids with the same application and flow name
 * find the same HashMap entry. An id without an application differs from one with an application,
 * in either direction. toString appends the application in parentheses only when one is set.
 */
package com.garletia.mmc.agent.v3.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FlowIdTest {

    @Test
    public void idsWithSameApplicationAndNameKeyTheSameEntry() {
        Map<FlowId, String> map = new HashMap<FlowId, String>();
        map.put(new FlowId("app", "flow"), "x");
        // The test expects this id and the one-argument new FlowId("flow") below to key the same
        // entry.
        map.put(new FlowId(null, "flow"), "y");

        assertEquals("x", map.get(new FlowId("app", "flow")));
        assertEquals("y", map.get(new FlowId("flow")));
        assertNull(map.get(new FlowId("other", "flow")));
    }

    @Test
    public void equalityIsSymmetricWhenOneApplicationIsMissing() {
        FlowId inApp = new FlowId("app", "flow");
        FlowId noApp = new FlowId("flow");
        assertFalse(inApp.equals(noApp));
        assertFalse(noApp.equals(inApp));
    }

    @Test
    public void toStringNamesTheApplicationOnlyWhenThereIsOne() {
        assertEquals("flow (app)", new FlowId("app", "flow").toString());
        assertEquals("flow", new FlowId("flow").toString());
    }
}
