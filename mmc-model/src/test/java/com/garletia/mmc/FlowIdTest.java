package com.garletia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowIdTest
{
    @Test
    public void flowsOutsideApplicationsAreEqualByName()
    {
        assertEquals(new FlowId("f"), new FlowId(null, "f"));
        assertEquals(new FlowId("f").hashCode(), new FlowId(null, "f").hashCode());
    }

    @Test
    public void sameNameInAnotherApplicationIsAnotherFlow()
    {
        assertFalse(new FlowId("app1", "f").equals(new FlowId("app2", "f")));
        assertFalse(new FlowId("app1", "f").equals(new FlowId("f")));
    }

    @Test
    public void applicationIsShownAfterTheName()
    {
        assertEquals("f (app)", new FlowId("app", "f").toString());
        assertEquals("f [app]", new FlowId("app", "f").getFullName());
        assertEquals("f", new FlowId("f").toString());
        assertTrue(new FlowId("app", "f").isDefinedInApplication());
    }
}
