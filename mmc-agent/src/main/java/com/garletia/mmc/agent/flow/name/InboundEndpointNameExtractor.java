/*
 * Names inbound notification processors after the endpoint they wrap; for example, an endpoint
 * named orders yields "inbound-enpoint (orders)".
 */
package com.garletia.mmc.agent.flow.name;

import org.mule.api.processor.MessageProcessor;
import org.mule.endpoint.inbound.InboundNotificationMessageProcessor;

public class InboundEndpointNameExtractor implements MessageProcessorNameExtractor
{
    private static final String INBOUND_ENDPOINT = "inbound-enpoint";

    public Class<?> getApplicableType()
    {
        return InboundNotificationMessageProcessor.class;
    }

    public String extract(MessageProcessor messageProcessor)
    {
        // The cast is guarded only by the type check in extractName; a direct call with another
        // processor throws ClassCastException.
        String inboundEndpointName = InboundNotificationMessageProcessor.class.cast(messageProcessor).getInboundEndpoint().getName();
        return INBOUND_ENDPOINT + " (" + inboundEndpointName + ")";
    }
}
