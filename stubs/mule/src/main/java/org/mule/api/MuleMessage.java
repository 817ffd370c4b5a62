/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api;

import java.util.Set;

import org.mule.api.transport.PropertyScope;

public interface MuleMessage
{
    Object getPayload();

    String getEncoding();

    String getUniqueId();

    /**
     * Id of the message this one was created from (its own id for an original message).
     */
    String getMessageRootId();

    Set<String> getPropertyNames(PropertyScope scope);

    Object getProperty(String name, PropertyScope scope);
}
