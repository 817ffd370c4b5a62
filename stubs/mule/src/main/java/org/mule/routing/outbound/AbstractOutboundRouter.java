/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.routing.outbound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.OutboundRouter;
import org.mule.management.stats.RouterStatistics;

/**
 * An outbound router: the routes (usually endpoints) it sends messages to.
 */
public abstract class AbstractOutboundRouter implements OutboundRouter
{
    private final List<MessageProcessor> routes = new CopyOnWriteArrayList<MessageProcessor>();
    private RouterStatistics routerStatistics = new RouterStatistics();

    @Override
    public List<MessageProcessor> getRoutes()
    {
        return routes;
    }

    public void addRoute(MessageProcessor route)
    {
        routes.add(route);
    }

    public RouterStatistics getRouterStatistics()
    {
        return routerStatistics;
    }

    public void setRouterStatistics(RouterStatistics routerStatistics)
    {
        this.routerStatistics = routerStatistics;
    }
}
