/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.transport;

import org.mule.api.NamedObject;

public interface Connector extends NamedObject
{
    String getProtocol();
}
