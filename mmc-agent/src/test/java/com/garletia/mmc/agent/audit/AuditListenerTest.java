/*
 * Builds one AuditServiceImpl per test instance, and an AuditListener per test, from a shared
 * transformer, name extractors and a set of internal processor class names. The tests then feed
 * the listener hand-made notifications for the orders flow. received wraps a message in an
 * endpoint MESSAGE_RECEIVED notification, and processed wraps one in a processor PRE_INVOKE
 * notification through an anonymous MuleEvent. The tests cover the window size rule, how a full
 * window treats new and known messages, growing the buffer, hiding messages seen only by internal
 * processors, and filtering by time.
 */
package com.garletia.mmc.agent.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garletia.mmc.agent.audit.transformer.ObjectPayloadSerializer;
import com.garletia.mmc.agent.audit.transformer.PayloadSerializer;
import com.garletia.mmc.agent.flow.name.DefaultMessageProcessorNameExtractor;
import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.service.impl.AuditServiceImpl;
import com.garletia.mmc.agent.v3.dto.AuditMessages;
import com.garletia.mmc.agent.v3.dto.AuditStatus;
import com.garletia.mmc.agent.v3.dto.FlowId;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.processor.MessageProcessor;
import org.mule.construct.Flow;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.MessageProcessorNotification;

public class AuditListenerTest {

    /**
     * Its class name is the one listed as internal, so notifications from it count as internal
     * processing.
     */
    static class Internal implements MessageProcessor {
    }

    private final List<MessageProcessorNameExtractor> extractors =
        Collections.<MessageProcessorNameExtractor>singletonList(new DefaultMessageProcessorNameExtractor());
    /**
     * Holds the name in Class.getName form, with a $ before Internal since the class is nested.
     */
    private final Set<String> internal = Collections.singleton(Internal.class.getName());
    private final AuditMessageTransformer transformer =
        new AuditMessageTransformer(Collections.<PayloadSerializer>singletonList(new ObjectPayloadSerializer()));
    private final AuditServiceImpl auditService = new AuditServiceImpl(transformer, extractors, internal);
    private final Flow flow = new Flow("orders");

    private AuditListener listener(int windowSize) {
        // Each listener audits flow orders of application app, with the given window size.
        return new AuditListener(auditService, new FlowId("app", "orders"), windowSize, transformer, extractors, internal);
    }

    private EndpointMessageNotification received(MuleMessage message) {
        return new EndpointMessageNotification(message, null, flow, EndpointMessageNotification.MESSAGE_RECEIVED);
    }

    private MessageProcessorNotification processed(final MuleMessage message, MessageProcessor processor) {
        // Supplies the message and the orders flow to the processor notification.
        MuleEvent event = new MuleEvent() {
            public MuleMessage getMessage() {
                return message;
            }

            public FlowConstruct getFlowConstruct() {
                return flow;
            }
        };
        return new MessageProcessorNotification(event, processor, MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE);
    }

    @Test(expected = IllegalArgumentException.class)
    public void windowSizeMustBePositive() {
        // Zero is refused; 1 is the smallest window the other tests use.
        listener(0);
    }

    @Test
    public void fullWindowOnlyAddsToMessagesAlreadyAudited() {
        AuditListener listener = listener(1);
        DefaultMuleMessage first = new DefaultMuleMessage("1");
        DefaultMuleMessage second = new DefaultMuleMessage("2");

        // With window 1, first fills the window and second is dropped, but the later notification
        // for first is still added, so first ends with two entries.
        listener.onNotification(received(first));
        listener.onNotification(received(second));
        listener.onNotification(processed(first, new Internal()));

        assertTrue(listener.isFull());
        assertEquals(2, listener.getAuditMessages(first.getUniqueId()).getMessages().size());
        // second was never stored, so its id gives no messages.
        assertNull(listener.getAuditMessages(second.getUniqueId()));
    }

    @Test
    public void increasingTheBufferMakesRoomForMoreMessages() {
        AuditListener listener = listener(1);
        listener.onNotification(received(new DefaultMuleMessage("1")));
        // Growing the buffer by one makes room for a second message, which is stored this time.
        listener.increaseBuffer(1);
        DefaultMuleMessage second = new DefaultMuleMessage("2");
        listener.onNotification(received(second));
        assertNotNull(listener.getAuditMessages(second.getUniqueId()));
    }

    @Test
    public void messagesSeenOnlyByInternalProcessorsAreNotListed() {
        AuditListener listener = listener(10);
        // This message's only notification comes from an Internal processor, so no summary is
        // listed for it.
        listener.onNotification(processed(new DefaultMuleMessage("internal"), new Internal()));
        DefaultMuleMessage visible = new DefaultMuleMessage("visible");
        listener.onNotification(received(visible));

        // -1 is earlier than any message's time, so every listed message qualifies.
        AuditMessages messages = listener.getAuditMessages(-1L);

        assertEquals(1, messages.getMessageSummaries().size());
        assertEquals(visible.getUniqueId(), messages.getMessageSummaries().get(0).getId());
        assertEquals(AuditStatus.DISABLED, messages.getStatus());
    }

    @Test
    public void onlyMessagesChangedAfterTheGivenTimeAreListed() {
        AuditListener listener = listener(10);
        listener.onNotification(received(new DefaultMuleMessage("old")));
        // Asking again with the latest received date gives nothing back, so a message changed
        // exactly at the given time is not listed.
        long latest = listener.getAuditMessages(-1L).getLastReceivedDate();
        assertTrue(listener.getAuditMessages(latest).getMessageSummaries().isEmpty());
    }
}
