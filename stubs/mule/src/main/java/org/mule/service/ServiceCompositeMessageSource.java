/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.service;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.source.MessageSource;
import org.mule.source.StartableCompositeMessageSource;

/**
 * The inbound endpoints of a service.
 */
public class ServiceCompositeMessageSource extends StartableCompositeMessageSource
{
    public List<InboundEndpoint> getEndpoints()
    {
        List<InboundEndpoint> endpoints = new ArrayList<InboundEndpoint>();
        for (MessageSource source : getSources())
        {
            if (source instanceof InboundEndpoint)
            {
                endpoints.add((InboundEndpoint) source);
            }
        }
        return endpoints;
    }

    public InboundEndpoint getEndpoint(String name)
    {
        for (InboundEndpoint endpoint : getEndpoints())
        {
            if (endpoint.getName().equals(name))
            {
                return endpoint;
            }
        }
        return null;
    }
}
