/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.endpoint.inbound;

import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.processor.MessageProcessor;

/**
 * The step of an inbound endpoint that announces received messages.
 */
public class InboundNotificationMessageProcessor implements MessageProcessor
{
    /**
     * Nothing is announced here, unlike Mule's processor, which fires MESSAGE_RECEIVED for each
     * event.
     */
    private final InboundEndpoint endpoint;

    public InboundNotificationMessageProcessor(InboundEndpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    public InboundEndpoint getInboundEndpoint()
    {
        return endpoint;
    }
}
