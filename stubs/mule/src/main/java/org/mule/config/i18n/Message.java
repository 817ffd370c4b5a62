/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config.i18n;

import java.io.Serializable;

public class Message implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String message;

    public Message(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
