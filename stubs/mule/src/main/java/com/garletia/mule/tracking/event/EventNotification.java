/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.tracking.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.processor.MessageProcessor;

/**
 * A business event raised by a flow, with its meta data and, optionally, the id
 * of the business transaction it belongs to.
 */
public class EventNotification extends ServerNotification
{
    private static final long serialVersionUID = 1L;

    public static final int EVENT_ACTION = 7001;

    static
    {
        registerAction("business event", EVENT_ACTION);
    }

    private final transient MessageProcessor processor;
    private final String name;
    private final Map<String, String> metaDatas;
    private final String transactionId;

    public EventNotification(MuleEvent event, MessageProcessor processor, String name, Map<String, String> metaDatas,
                             String transactionId)
    {
        super(event, EVENT_ACTION, event.getFlowConstruct() == null ? null : event.getFlowConstruct().getName());
        this.processor = processor;
        this.name = name;
        this.metaDatas = metaDatas == null ? new HashMap<String, String>() : new HashMap<String, String>(metaDatas);
        this.transactionId = transactionId;
    }

    @Override
    public MuleEvent getSource()
    {
        return (MuleEvent) super.getSource();
    }

    public MessageProcessor getProcessor()
    {
        return processor;
    }

    public String getName()
    {
        return name;
    }

    public Map<String, String> getMetaDatas()
    {
        return Collections.unmodifiableMap(metaDatas);
    }

    public String getTransactionId()
    {
        return transactionId;
    }
}
