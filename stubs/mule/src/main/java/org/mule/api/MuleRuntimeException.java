/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api;

import org.mule.config.i18n.Message;

public class MuleRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public MuleRuntimeException(Message message)
    {
        super(message.getMessage());
    }

    public MuleRuntimeException(Message message, Throwable cause)
    {
        super(message.getMessage(), cause);
    }

    public MuleRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
