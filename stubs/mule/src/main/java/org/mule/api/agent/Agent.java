/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.agent;

import org.mule.api.NamedObject;
import org.mule.api.lifecycle.Lifecycle;

/**
 * A service plugged into a Mule context (JMX support, the management console's agent...).
 */
public interface Agent extends Lifecycle, NamedObject
{
    String getDescription();
}
