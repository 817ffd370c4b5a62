/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.routing;

import java.util.List;

import org.mule.api.processor.MessageProcessor;

public interface OutboundRouterCollection extends MessageProcessor
{
    List<MatchableMessageProcessor> getRoutes();

    boolean hasEndpoints();
}
