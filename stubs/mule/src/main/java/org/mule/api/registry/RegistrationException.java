/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.registry;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class RegistrationException extends MuleException
{
    private static final long serialVersionUID = 1L;

    public RegistrationException(Message message)
    {
        super(message);
    }

    public RegistrationException(Throwable cause)
    {
        super(cause);
    }
}
