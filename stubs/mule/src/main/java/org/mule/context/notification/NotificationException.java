/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context.notification;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class NotificationException extends MuleException
{
    private static final long serialVersionUID = 1L;

    public NotificationException(Message message)
    {
        super(message);
    }
}
