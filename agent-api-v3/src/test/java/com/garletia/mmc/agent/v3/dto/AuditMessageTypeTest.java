/*
 * Checks the audit message types nested in AuditMessage: their constructors reject an empty name
 * or a null phase with IllegalArgumentException, and the component and inbound endpoint types
 * carry fixed display names.
 */
package com.garletia.mmc.agent.v3.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AuditMessageTypeTest {

    @Test(expected = IllegalArgumentException.class)
    public void messageProcessorTypeNeedsAName() {
        new AuditMessage.MessageProcessorType("", AuditMessage.Phase.BEFORE, false);
    }

    @Test(expected = IllegalArgumentException.class)
    public void phasedTypeNeedsAPhase() {
        // The one-argument ComponentType constructor takes only the phase, so passing null here
        // exercises the phase check alone.
        new AuditMessage.ComponentType(null);
    }

    @Test
    public void componentTypeIsANonInternalProcessorNamedComponent() {
        AuditMessage.ComponentType type = new AuditMessage.ComponentType(AuditMessage.Phase.AFTER);
        assertEquals("Component", type.getName());
        assertEquals(AuditMessage.Phase.AFTER, type.getPhase());
        assertFalse(type.isInternal());
        // Read statically, without constructing an instance, unlike the component type above.
        assertEquals("Inbound Endpoint", AuditMessage.EndpointType.INBOUND.getName());
    }
}
