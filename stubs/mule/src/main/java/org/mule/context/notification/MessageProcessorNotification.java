/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context.notification;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.processor.MessageProcessor;

/**
 * A message processor of a flow is about to be, or was, invoked with an event.
 */
public class MessageProcessorNotification extends ServerNotification
{
    private static final long serialVersionUID = 1L;

    public static final int MESSAGE_PROCESSOR_PRE_INVOKE = 1601;
    public static final int MESSAGE_PROCESSOR_POST_INVOKE = 1603;

    static
    {
        registerAction("message processor pre invoke", MESSAGE_PROCESSOR_PRE_INVOKE);
        registerAction("message processor post invoke", MESSAGE_PROCESSOR_POST_INVOKE);
    }

    private final transient MessageProcessor processor;

    public MessageProcessorNotification(MuleEvent event, MessageProcessor processor, int action)
    {
        super(event, action, event == null || event.getFlowConstruct() == null ? null : event.getFlowConstruct().getName());
        this.processor = processor;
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
}
