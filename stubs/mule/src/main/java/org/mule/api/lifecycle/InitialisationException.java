/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.lifecycle;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class InitialisationException extends MuleException
{
    private static final long serialVersionUID = 1L;

    private final transient Object component;

    public InitialisationException(Message message, Object component)
    {
        super(message);
        this.component = component;
    }

    public InitialisationException(Throwable cause, Object component)
    {
        super(cause);
        this.component = component;
    }

    public Object getComponent()
    {
        return component;
    }
}
