/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.config;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ConfigurationException extends MuleException
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(Message message)
    {
        super(message);
    }

    public ConfigurationException(Message message, Throwable cause)
    {
        super(message, cause);
    }

    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }
}
