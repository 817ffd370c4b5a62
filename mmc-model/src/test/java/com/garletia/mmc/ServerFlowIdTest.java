package com.garletia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ServerFlowIdTest
{
    @Test
    public void equalityIsByServerAndFlowOnly()
    {
        ServerFlowId a = new ServerFlowId("s1", new FlowId("app", "f"), 1L, (short) 1);
        ServerFlowId b = new ServerFlowId("s1", new FlowId("app", "f"), 99L, (short) 5);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(a.equals(new ServerFlowId("s2", new FlowId("app", "f"), 1L, (short) 1)));
    }

    @Test
    public void nameIsServerNameWithFlowInBrackets()
    {
        ServerFlowId id = new ServerFlowId("s1", new FlowId("app", "f"), 1L, (short) 1);
        id.setServerName("server one");
        assertEquals("server one[f (app)]", id.getFullName());
    }
}
