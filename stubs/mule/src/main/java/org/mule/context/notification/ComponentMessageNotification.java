/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context.notification;

import org.mule.api.MuleMessage;
import org.mule.api.component.Component;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;

/**
 * A component of a flow is about to be, or was, invoked with a message.
 */
public class ComponentMessageNotification extends ServerNotification
{
    private static final long serialVersionUID = 1L;

    public static final int COMPONENT_PRE_INVOKE = 1401;
    public static final int COMPONENT_POST_INVOKE = 1402;

    static
    {
        registerAction("component pre invoke", COMPONENT_PRE_INVOKE);
        registerAction("component post invoke", COMPONENT_POST_INVOKE);
    }

    private final transient Component component;
    private final transient FlowConstruct flowConstruct;

    public ComponentMessageNotification(MuleMessage message, Component component, FlowConstruct flowConstruct, int action)
    {
        super(message, action, flowConstruct == null ? null : flowConstruct.getName());
        this.component = component;
        this.flowConstruct = flowConstruct;
    }

    @Override
    public MuleMessage getSource()
    {
        return (MuleMessage) super.getSource();
    }

    public Component getComponent()
    {
        return component;
    }

    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }
}
