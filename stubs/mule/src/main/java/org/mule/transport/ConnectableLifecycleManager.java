/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.transport;

import org.mule.lifecycle.SimpleLifecycleManager;

/**
 * Lifecycle manager of connectors, receivers and other connectable objects.
 */
public class ConnectableLifecycleManager<O> extends SimpleLifecycleManager<O>
{
    public ConnectableLifecycleManager(String id, O object)
    {
        super(id, object);
    }
}
