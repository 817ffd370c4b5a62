/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.processor;

import org.mule.api.processor.MessageProcessor;

/**
 * A processor that passes the event on to the next processor, its listener.
 */
public abstract class AbstractInterceptingMessageProcessor implements MessageProcessor
{
    protected MessageProcessor next;

    public void setListener(MessageProcessor next)
    {
        this.next = next;
    }

    public MessageProcessor getListener()
    {
        return next;
    }
}
