/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import org.mule.MessageExchangePattern;
import org.mule.api.endpoint.InboundEndpoint;

/**
 * Where a flow's messages come from: the connector's receiver for this endpoint hands them to the flow.
 */
public class ExampleInboundEndpoint extends ExampleEndpoint implements InboundEndpoint
{
    public ExampleInboundEndpoint(String name, String address, ExampleConnector connector, MessageExchangePattern exchangePattern)
    {
        super(name, address, connector, exchangePattern);
    }
}
