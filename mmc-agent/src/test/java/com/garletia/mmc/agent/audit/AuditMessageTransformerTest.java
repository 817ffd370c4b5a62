/*
 * Checks how AuditMessageTransformer turns a Mule message into an AuditMessage, using serializers
 * for strings, byte arrays, null and any object. Construction must include a serializer for any
 * object. Properties are copied by scope with their values as strings. Byte payloads are decoded
 * with the message's encoding, and a null payload becomes the NullPayload marker. Objects without
 * their own toString are described field by field, and a null event gives a null message.
 */
package com.garletia.mmc.agent.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garletia.mmc.agent.audit.transformer.ByteArrayPayloadSerializer;
import com.garletia.mmc.agent.audit.transformer.NullPayloadSerializer;
import com.garletia.mmc.agent.audit.transformer.ObjectPayloadSerializer;
import com.garletia.mmc.agent.audit.transformer.PayloadSerializer;
import com.garletia.mmc.agent.audit.transformer.StringPayloadSerializer;
import com.garletia.mmc.agent.v3.dto.AuditMessage;
import com.garletia.mmc.agent.v3.dto.NullPayload;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.transport.PropertyScope;

public class AuditMessageTransformerTest {

    /**
     * The serializer for any object is listed last, after the specific types.
     */
    private final AuditMessageTransformer transformer = new AuditMessageTransformer(Arrays.<PayloadSerializer>asList(
        new StringPayloadSerializer(), new ByteArrayPayloadSerializer(), new NullPayloadSerializer(), new ObjectPayloadSerializer()));

    @Test(expected = IllegalArgumentException.class)
    public void aSerializerForAnyObjectIsRequired() {
        // A string serializer alone cannot handle every payload, so construction fails.
        new AuditMessageTransformer(Collections.<PayloadSerializer>singletonList(new StringPayloadSerializer()));
    }

    @Test
    public void propertiesAreCopiedByScopeAsStrings() {
        DefaultMuleMessage message = new DefaultMuleMessage("hello");
        message.setProperty("http.status", 200, PropertyScope.INBOUND);
        message.setProperty("target", "queue", PropertyScope.OUTBOUND);
        // The null value is left out, so the session map ends up empty.
        message.setProperty("skipped", null, PropertyScope.SESSION);

        AuditMessage audit = transformer.toAuditMessage(message);

        // The integer 200 is copied as the string "200".
        assertEquals(Collections.singletonMap("http.status", "200"), audit.getInboundProperties());
        assertEquals(Collections.singletonMap("target", "queue"), audit.getOutboundProperties());
        assertTrue(audit.getSessionProperties().isEmpty());
        assertEquals("hello", audit.getPayload());
    }

    @Test
    public void bytesAreDecodedWithTheMessageEncodingAndNoPayloadIsNullPayload() {
        // é is one byte in ISO-8859-1, and decoding it with the message's encoding gives é back.
        DefaultMuleMessage message = new DefaultMuleMessage("é".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        message.setEncoding("ISO-8859-1");
        assertEquals("é", transformer.toAuditMessage(message).getPayload());
        assertTrue(transformer.toAuditMessage(new DefaultMuleMessage(null)).getPayload() instanceof NullPayload);
    }

    @Test
    public void objectsWithoutTheirOwnToStringAreDescribedFieldByField() {
        // An anonymous class has only Object's toString, so the field-by-field text is what shows
        // quantity=3.
        Object payload = new Object() {
            @SuppressWarnings("unused")
            private final int quantity = 3;
        };
        assertTrue(String.valueOf(transformer.toAuditMessage(new DefaultMuleMessage(payload)).getPayload()).contains("quantity=3"));
        List<String> list = Arrays.asList("a", "b");
        // A list has its own toString, so that text is used as it is.
        assertEquals("[a, b]", transformer.toAuditMessage(new DefaultMuleMessage(list)).getPayload());
    }

    @Test
    public void noEventGivesNoMessage() {
        // The cast selects the MuleEvent overload for the null argument.
        assertNull(transformer.toAuditMessage((MuleEvent) null));
    }
}
