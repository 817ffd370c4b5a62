/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.transport.Connector;
import org.mule.api.transport.MessageReceiver;

/**
 * A connector of one protocol, with the receivers of the inbound endpoints using it.
 */
public abstract class AbstractConnector implements Connector
{
    private final String name;
    private final Map<String, MessageReceiver> receivers = new ConcurrentHashMap<String, MessageReceiver>();

    protected AbstractConnector(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void registerReceiver(FlowConstruct flowConstruct, InboundEndpoint endpoint, MessageReceiver receiver)
    {
        receivers.put(receiverKey(flowConstruct, endpoint), receiver);
    }

    public MessageReceiver getReceiver(FlowConstruct flowConstruct, InboundEndpoint endpoint)
    {
        return receivers.get(receiverKey(flowConstruct, endpoint));
    }

    protected String receiverKey(FlowConstruct flowConstruct, InboundEndpoint endpoint)
    {
        return flowConstruct.getName() + "~" + endpoint.getEndpointURI().getAddress();
    }
}
