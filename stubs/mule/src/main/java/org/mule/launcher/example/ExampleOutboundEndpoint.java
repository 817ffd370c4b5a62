/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleEvent;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.context.notification.EndpointMessageNotification;

/**
 * Sends the event's message to the receiver listening on the same address of the
 * connector (another flow's inbound endpoint); one-way sends do not wait for it.
 */
public class ExampleOutboundEndpoint extends ExampleEndpoint implements OutboundEndpoint, ExampleProcessor
{
    public ExampleOutboundEndpoint(String name, String address, ExampleConnector connector)
    {
        super(name, address, connector, MessageExchangePattern.ONE_WAY);
    }

    @Override
    public MuleEvent process(MuleEvent event) throws Exception
    {
        DefaultMuleMessage message = new DefaultMuleMessage(event.getMessage().getPayload(), event.getMessage());
        getExampleConnector().dispatch(getAddress(), message);
        getExampleConnector().getMuleContext().getNotificationManager().fireNotification(
            new EndpointMessageNotification(message, this, event.getFlowConstruct(), EndpointMessageNotification.MESSAGE_DISPATCH_END));
        return event;
    }
}
