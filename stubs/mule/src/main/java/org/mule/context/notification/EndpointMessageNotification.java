/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context.notification;

import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.endpoint.ImmutableEndpoint;

/**
 * A message went through an endpoint.
 */
public class EndpointMessageNotification extends ServerNotification
{
    private static final long serialVersionUID = 1L;

    public static final int MESSAGE_RECEIVED = 801;
    public static final int MESSAGE_DISPATCH_BEGIN = 802;
    public static final int MESSAGE_SEND_BEGIN = 803;
    public static final int MESSAGE_REQUEST_BEGIN = 804;
    public static final int MESSAGE_RESPONSE = 805;
    public static final int MESSAGE_DISPATCH_END = 851;
    public static final int MESSAGE_SEND_END = 852;
    public static final int MESSAGE_REQUEST_END = 853;

    static
    {
        registerAction("receive", MESSAGE_RECEIVED);
        registerAction("begin dispatch", MESSAGE_DISPATCH_BEGIN);
        registerAction("begin send", MESSAGE_SEND_BEGIN);
        registerAction("begin request", MESSAGE_REQUEST_BEGIN);
        registerAction("response", MESSAGE_RESPONSE);
        registerAction("dispatched", MESSAGE_DISPATCH_END);
        registerAction("sent", MESSAGE_SEND_END);
        registerAction("requested", MESSAGE_REQUEST_END);
    }

    private final transient ImmutableEndpoint endpoint;
    private final transient FlowConstruct flowConstruct;

    public EndpointMessageNotification(MuleMessage message, ImmutableEndpoint endpoint, FlowConstruct flowConstruct, int action)
    {
        super(message, action, flowConstruct == null ? null : flowConstruct.getName());
        this.endpoint = endpoint;
        this.flowConstruct = flowConstruct;
    }

    @Override
    public MuleMessage getSource()
    {
        return (MuleMessage) super.getSource();
    }

    public ImmutableEndpoint getImmutableEndpoint()
    {
        return endpoint;
    }

    /**
     * The address of the endpoint.
     */
    public String getEndpoint()
    {
        return endpoint == null ? null : endpoint.getAddress();
    }

    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }
}
