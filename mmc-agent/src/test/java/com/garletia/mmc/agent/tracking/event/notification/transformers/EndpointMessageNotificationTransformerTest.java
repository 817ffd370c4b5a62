/*
 * Checks how EndpointMessageNotificationTransformer turns an endpoint notification into a tracking
 * event, one action code at a time. All tests share one message and one stub endpoint. The
 * transform helper wraps them with a new flow named "orders" and the given action. The tests
 * expect the event's type to follow the action, its name to be a direction prefix plus the
 * endpoint address, and an unknown action to raise IllegalArgumentException.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;

import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.routing.filter.Filter;
import org.mule.api.transaction.TransactionConfig;
import org.mule.api.transport.Connector;
import org.mule.construct.Flow;
import org.mule.context.notification.EndpointMessageNotification;

public class EndpointMessageNotificationTransformerTest {

    private final EndpointMessageNotificationTransformer transformer = new EndpointMessageNotificationTransformer();

    private final DefaultMuleMessage message = new DefaultMuleMessage("order");

    /**
     * Stub endpoint with only its name, address and one-way exchange pattern set; the rest return
     * null. Its name "orders-in" differs from its address, so the tests show which of the two the
     * event name uses.
     */
    private final ImmutableEndpoint endpoint = new ImmutableEndpoint() {
        public String getName() {
            return "orders-in";
        }

        public String getAddress() {
            return "vm://orders";
        }

        public EndpointURI getEndpointURI() {
            return null;
        }

        public Connector getConnector() {
            return null;
        }

        public Filter getFilter() {
            return null;
        }

        public MessageExchangePattern getExchangePattern() {
            return MessageExchangePattern.ONE_WAY;
        }

        public TransactionConfig getTransactionConfig() {
            return null;
        }
    };

    private Event transform(int action) {
        return transformer.transform(new EndpointMessageNotification(message, endpoint, new Flow("orders"), action));
    }

    @Test
    public void receivedMessageIsAnInboundEndpointEventOfTheMessageAndFlow() {
        Event event = transform(EndpointMessageNotification.MESSAGE_RECEIVED);
        assertEquals(DefaultTypes.INBOUND_ENDPOINT.id(), event.getType().name());
        // The name comes from the address, not the endpoint name, prefixed by "in: ".
        assertEquals("in: vm://orders", event.getName());
        assertEquals(message.getMessageRootId(), event.getMessageId());
        assertEquals("orders", event.getFlowName());
        assertFalse(event.isDisabled());
    }

    @Test
    public void beginningOfADispatchIsAnOutboundBeginning() {
        Event event = transform(EndpointMessageNotification.MESSAGE_DISPATCH_BEGIN);
        assertEquals(DefaultTypes.OUTBOUND_ENDPOINT_BEGINNING.id(), event.getType().name());
        assertEquals("out: vm://orders", event.getName());
    }

    @Test
    public void dispatchedAndSentMessagesAreOutboundEventsOtherEndsAreOutboundEnds() {
        // The end of a dispatch and the end of a send are both plain outbound events, while the
        // end of a request is an outbound end.
        assertEquals(DefaultTypes.OUTBOUND_ENDPOINT.id(), transform(EndpointMessageNotification.MESSAGE_DISPATCH_END).getType().name());
        assertEquals(DefaultTypes.OUTBOUND_ENDPOINT.id(), transform(EndpointMessageNotification.MESSAGE_SEND_END).getType().name());
        assertEquals(DefaultTypes.OUTBOUND_ENDPOINT_END.id(), transform(EndpointMessageNotification.MESSAGE_REQUEST_END).getType().name());
    }

    @Test
    public void responseIsNamedAsSuch() {
        assertEquals("response: vm://orders", transform(EndpointMessageNotification.MESSAGE_RESPONSE).getName());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownActionIsRejected() {
        // 899 is an action code the transformer is expected to have no mapping for.
        transform(899);
    }
}
