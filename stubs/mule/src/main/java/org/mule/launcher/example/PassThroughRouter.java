/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.service.Service;
import org.mule.management.stats.ServiceStatistics;
import org.mule.routing.outbound.AbstractOutboundRouter;

/**
 * An outbound router of an example service: sends every message to all its routes. Its own statistics and the
 * service's outbound router statistics count what it received and routed; the service's count the events sent.
 */
public class PassThroughRouter extends AbstractOutboundRouter implements ExampleProcessor
{
    @Override
    public MuleEvent process(MuleEvent event) throws Exception
    {
        ServiceStatistics serviceStatistics = event.getFlowConstruct() instanceof Service
            ? ((Service) event.getFlowConstruct()).getStatistics() : null;
        getRouterStatistics().incrementReceived();
        if (serviceStatistics != null)
        {
            serviceStatistics.getOutboundRouterStat().incrementReceived();
        }
        for (MessageProcessor route : getRoutes())
        {
            if (route instanceof ExampleProcessor)
            {
                ((ExampleProcessor) route).process(event);
            }
        }
        getRouterStatistics().incrementRouted();
        if (serviceStatistics != null)
        {
            serviceStatistics.getOutboundRouterStat().incrementRouted();
            serviceStatistics.incSentEventAsync();
        }
        return event;
    }
}
