/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api;

import org.mule.config.i18n.Message;

/**
 * Base of the runtime's checked exceptions.
 */
public abstract class MuleException extends Exception
{
    private static final long serialVersionUID = 1L;

    protected MuleException(Message message)
    {
        super(message.getMessage());
    }

    protected MuleException(Message message, Throwable cause)
    {
        super(message.getMessage(), cause);
    }

    protected MuleException(Throwable cause)
    {
        super(cause == null ? null : cause.toString(), cause);
    }

    /**
     * The message of this exception followed by the messages of its causes.
     */
    public String getDetailedMessage()
    {
        StringBuilder builder = new StringBuilder(String.valueOf(getMessage()));
        for (Throwable cause = getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause())
        {
            builder.append(System.lineSeparator()).append("Caused by: ").append(cause);
        }
        return builder.toString();
    }
}
