/*
 * Gathers the audit messages of one captured event and turns them into before/after pairs for
 * display. It accepts two input shapes: a flat messages list, or separately set endpoint and
 * component messages. getMessagesAsPairs uses the flat list when it is non-empty and falls back to
 * the separate fields otherwise. It then sorts every pair by the timestamp of its first non-null
 * message.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AuditMessageHolder implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private AuditMessage beforeComponentMessage;

    private AuditMessage afterComponentMessage;

    private AuditMessage inEndpointMessage;

    private List<AuditMessage> outEndpointMessages;

    /**
     * When non-empty, this list takes precedence over the four fields above in getMessagesAsPairs.
     */
    private List<AuditMessage> messages;

    public AuditMessage getBeforeMessage()
    {
        return beforeComponentMessage;
    }

    public void setBeforeMessage(AuditMessage beforeMessage)
    {
        this.beforeComponentMessage = beforeMessage;
    }

    public AuditMessage getAfterMessage()
    {
        return this.afterComponentMessage;
    }

    public void setAfterMessage(AuditMessage afterMessage)
    {
        this.afterComponentMessage = afterMessage;
    }

    public AuditMessage getInEndpointMessage()
    {
        return inEndpointMessage;
    }

    public void setInEndpointMessage(AuditMessage inEndpointMessage)
    {
        this.inEndpointMessage = inEndpointMessage;
    }

    public List<AuditMessage> getOutEndpointMessages()
    {
        return outEndpointMessages;
    }

    public void setOutEndpointMessages(List<AuditMessage> outEndpointMessages)
    {
        this.outEndpointMessages = outEndpointMessages;
    }

    public List<AuditMessage> getMessages()
    {
        return messages;
    }

    public void setMessages(List<AuditMessage> messages)
    {
        this.messages = messages;
    }

    public List<AuditMessagePair> getMessagesAsPairs()
    {
        final List<AuditMessagePair> pairs = new LinkedList<AuditMessagePair>();
        // The TreeMap keeps names in sorted order and each LinkedList keeps that name's messages
        // in list order, which fixes the pairing before the final sort.
        final Map<String, List<AuditMessage>> messagesPerName = new TreeMap<String, List<AuditMessage>>();
        // Match the messages up by name.
        if (!this.messages.isEmpty())
        {
            for (final AuditMessage message : this.messages)
            {
                final String name = message.getType().getName();
                final List<AuditMessage> messages;
                if (messagesPerName.containsKey(name))
                {
                    messages = messagesPerName.get(name);
                }
                else
                {
                    messages = new LinkedList<AuditMessage>();
                    messagesPerName.put(name, messages);
                }
                messages.add(message);
            }
            for (final Map.Entry<String, List<AuditMessage>> auditMessagePair : messagesPerName.entrySet())
            {
                final AuditMessage[] messagesForName = auditMessagePair.getValue().toArray(new AuditMessage[auditMessagePair.getValue().size()]);
                // Pairs consecutive messages of the same name in list order. For example, three
                // messages named "Logger" at positions 0, 1 and 2 give the pairs (0, 1) and (2,
                // null); a lone message becomes a pair with no after.
                for (int i = 0; i < messagesForName.length; i += 2)
                {
                    final AuditMessage before = messagesForName[i];
                    final AuditMessage after = i + 1 < messagesForName.length ? messagesForName[i + 1] : null;
                    pairs.add(new AuditMessagePair(before, after));
                }
            }
        }
        else
        {
            // Fallback shape: the inbound endpoint message is an after-only pair, the component
            // messages form one pair, and each outbound endpoint message is a before-only pair.
            // inEndpointMessage and at least one component message must be non-null, because
            // AuditMessagePair rejects a pair with both sides null.
            pairs.add(new AuditMessagePair(null, inEndpointMessage));
            pairs.add(new AuditMessagePair(beforeComponentMessage, afterComponentMessage));
            // outEndpointMessages must be non-null on this path; an empty list adds no pairs.
            for (final AuditMessage outEndpointMessage : outEndpointMessages)
            {
                pairs.add(new AuditMessagePair(outEndpointMessage, null));
            }
        }
        // Collections.sort is stable, so pairs with equal timestamps keep the order they were
        // built in above.
        Collections.sort(pairs, new Comparator<AuditMessagePair>()
        {
            public int compare(AuditMessagePair o1, AuditMessagePair o2)
            {
                // Compares as Long in ascending order, so the earliest timestamp comes first.
                return new Long(timestampOf(o1)).compareTo(timestampOf(o2));
            }
        });
        return pairs;
    }

    // Pairs without a before message are ordered by their after message.
    private static long timestampOf(AuditMessagePair pair)
    {
        final AuditMessage message = pair.getBefore() != null ? pair.getBefore() : pair.getAfter();
        return message.getTimestamp();
    }
}
