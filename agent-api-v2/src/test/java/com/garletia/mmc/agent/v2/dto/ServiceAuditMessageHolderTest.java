/*
 * Checks how ServiceAuditMessageHolder files messages by their Type. Each of the three single
 * slots takes the message of its own type, and outbound messages collect in a list. A message
 * without a type is refused, and no slot is filled.
 */
package com.garletia.mmc.agent.v2.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServiceAuditMessageHolderTest {

    /**
     * Sets only the type, because the type alone decides where the holder files a message.
     */
    private static ServiceAuditMessage message(ServiceAuditMessage.Type type) {
        ServiceAuditMessage message = new ServiceAuditMessage();
        message.setType(type);
        return message;
    }

    @Test
    public void addMessagePutsEachMessageInTheSlotOfItsType() {
        ServiceAuditMessageHolder holder = new ServiceAuditMessageHolder("id", null);
        ServiceAuditMessage in = message(ServiceAuditMessage.Type.INBOUND_ENDPOINT);
        ServiceAuditMessage before = message(ServiceAuditMessage.Type.BEFORE_COMPONENT);
        ServiceAuditMessage out1 = message(ServiceAuditMessage.Type.OUTBOUND_ENDPOINT);
        ServiceAuditMessage out2 = message(ServiceAuditMessage.Type.OUTBOUND_ENDPOINT);

        // Adding the outbound message first shows that the holder fills slots by type, not by the
        // order messages arrive in.
        holder.addMessage(out1);
        holder.addMessage(in);
        holder.addMessage(before);
        // The after slot stays empty until an AFTER_COMPONENT message arrives, even though other
        // messages are already held.
        assertFalse(holder.hasAfterMessage());
        holder.addMessage(out2);
        ServiceAuditMessage after = message(ServiceAuditMessage.Type.AFTER_COMPONENT);
        holder.addMessage(after);

        assertSame(in, holder.getInEndpointMessage());
        assertSame(before, holder.getBeforeComponentMessage());
        assertSame(after, holder.getAfterComponentMessage());
        assertTrue(holder.hasAfterMessage());
        // Outbound messages keep their order of arrival: out1 at index 0, then out2 at index 1.
        assertEquals(2, holder.getOutEndpointMessages().size());
        assertSame(out1, holder.getOutEndpointMessages().get(0));
        assertSame(out2, holder.getOutEndpointMessages().get(1));
    }

    @Test
    public void addMessageRejectsAMessageWithoutType() {
        ServiceAuditMessageHolder holder = new ServiceAuditMessageHolder("id", null);
        try {
            holder.addMessage(new ServiceAuditMessage());
            fail("an untyped message was accepted");
        } catch (RuntimeException expected) {
            // rejected (as a NullPointerException: see the helper's report)
        }
        assertNull(holder.getInEndpointMessage());
        // A fresh holder has no outbound list at all, and the failed add leaves it null rather
        // than creating an empty one.
        assertNull(holder.getOutEndpointMessages());
    }
}
