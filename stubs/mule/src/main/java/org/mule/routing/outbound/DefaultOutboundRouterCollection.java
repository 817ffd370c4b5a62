/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.routing.outbound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.MatchableMessageProcessor;
import org.mule.api.routing.OutboundRouter;
import org.mule.api.routing.OutboundRouterCollection;
import org.mule.management.stats.RouterStatistics;

/**
 * The outbound routers of a service.
 */
public class DefaultOutboundRouterCollection implements OutboundRouterCollection
{
    private final List<MatchableMessageProcessor> routes = new CopyOnWriteArrayList<MatchableMessageProcessor>();
    private final RouterStatistics routerStatistics = new RouterStatistics();

    @Override
    public List<MatchableMessageProcessor> getRoutes()
    {
        return routes;
    }

    public void addRoute(MatchableMessageProcessor route)
    {
        routes.add(route);
    }

    /**
     * True when one of the routes is, or routes to, an endpoint.
     */
    @Override
    public boolean hasEndpoints()
    {
        for (MatchableMessageProcessor route : routes)
        {
            if (route instanceof ImmutableEndpoint)
            {
                return true;
            }
            if (route instanceof OutboundRouter)
            {
                for (MessageProcessor processor : ((OutboundRouter) route).getRoutes())
                {
                    if (processor instanceof ImmutableEndpoint)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public RouterStatistics getRouterStatistics()
    {
        return routerStatistics;
    }
}
