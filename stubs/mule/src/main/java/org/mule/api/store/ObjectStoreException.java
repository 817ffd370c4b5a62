/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.store;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ObjectStoreException extends MuleException
{
    private static final long serialVersionUID = 1L;

    public ObjectStoreException(Message message)
    {
        super(message);
    }

    public ObjectStoreException(Throwable cause)
    {
        super(cause);
    }
}
