/*
 * Checks that ExceptionNotificationTransformer names the tracking event after the exception's
 * simple class name. For a MessagingException it takes the message id and flow name from the
 * exception's MuleEvent; for any other exception it leaves both null.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;

import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.config.i18n.MessageFactory;
import org.mule.construct.Flow;
import org.mule.context.notification.ExceptionNotification;

public class ExceptionNotificationTransformerTest {

    private final ExceptionNotificationTransformer transformer = new ExceptionNotificationTransformer();

    @Test
    public void messagingExceptionGivesTheMessageAndFlowOfItsEvent() {
        final DefaultMuleMessage message = new DefaultMuleMessage("order");
        final Flow flow = new Flow("orders");
        // Minimal MuleEvent giving only the message and the flow that the transformer is expected
        // to read through the exception.
        MuleEvent event = new MuleEvent() {
            public MuleMessage getMessage() {
                return message;
            }

            public FlowConstruct getFlowConstruct() {
                return flow;
            }
        };
        Event tracked = transformer.transform(new ExceptionNotification(
            new MessagingException(MessageFactory.createStaticMessage("no route"), event)));

        assertEquals(DefaultTypes.EXCEPTION.id(), tracked.getType().name());
        assertEquals("MessagingException", tracked.getName());
        // The expected message id is the message's root id, as for endpoint events.
        assertEquals(message.getMessageRootId(), tracked.getMessageId());
        assertEquals("orders", tracked.getFlowName());
    }

    @Test
    public void otherExceptionsHaveNoMessageNorFlow() {
        Event tracked = transformer.transform(new ExceptionNotification(new IllegalStateException("boom")));
        // A plain exception carries no MuleEvent, so there is nothing to read a message id or a
        // flow from.
        assertNull(tracked.getMessageId());
        assertNull(tracked.getFlowName());
        assertEquals("IllegalStateException", tracked.getName());
    }
}
