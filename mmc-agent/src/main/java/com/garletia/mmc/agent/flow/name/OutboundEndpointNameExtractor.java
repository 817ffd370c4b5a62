/*
 * Names outbound endpoints used as processors; for example, an endpoint named audit yields
 * "outbound-enpoint (audit)".
 */
package com.garletia.mmc.agent.flow.name;

import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.processor.MessageProcessor;

public class OutboundEndpointNameExtractor implements MessageProcessorNameExtractor
{
    private static final String OUTBOUND_ENDPOINT = "outbound-enpoint";

    public Class<?> getApplicableType()
    {
        return OutboundEndpoint.class;
    }

    public String extract(MessageProcessor messageProcessor)
    {
        // This cast relies on extractName having checked the applicable type first.
        OutboundEndpoint endpoint = (OutboundEndpoint)messageProcessor;
        return OUTBOUND_ENDPOINT + " (" + endpoint.getName() + ")";
    }
}
