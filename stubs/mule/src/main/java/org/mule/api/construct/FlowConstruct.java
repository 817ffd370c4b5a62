/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.construct;

import org.mule.api.NamedObject;
import org.mule.api.lifecycle.LifecycleState;
import org.mule.management.stats.FlowConstructStatistics;

/**
 * A flow, service or other construct that messages go through.
 */
public interface FlowConstruct extends NamedObject
{
    LifecycleState getLifecycleState();

    FlowConstructStatistics getStatistics();
}
