/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api;

import org.mule.config.i18n.Message;

/**
 * An exception raised while an event went through a flow; it keeps the event.
 */
public class MessagingException extends MuleException
{
    private static final long serialVersionUID = 1L;

    private final transient MuleEvent event;

    public MessagingException(Message message, MuleEvent event)
    {
        super(message);
        this.event = event;
    }

    public MessagingException(Message message, MuleEvent event, Throwable cause)
    {
        super(message, cause);
        this.event = event;
    }

    public MuleEvent getEvent()
    {
        return event;
    }
}
