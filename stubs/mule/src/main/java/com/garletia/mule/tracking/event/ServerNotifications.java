/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.tracking.event;

import javax.xml.namespace.QName;

import org.mule.api.AnnotatedObject;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;
import org.mule.context.notification.ComponentMessageNotification;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.MessageProcessorNotification;

public final class ServerNotifications
{
    /**
     * Annotation by which a flow turns its default (non business) events off.
     */
    public static final QName ENABLE_DEFAULT_EVENTS =
        new QName("http://www.mulesoft.org/schema/mule/ee/tracking", "enable-default-events");

    private ServerNotifications()
    {
    }

    /**
     * Business events are always enabled; the other events are enabled unless
     * their flow is annotated with enable-default-events="false".
     */
    public static boolean isEventEnabled(ServerNotification notification)
    {
        if (notification instanceof EventNotification)
        {
            return true;
        }
        FlowConstruct flowConstruct = null;
        if (notification instanceof ComponentMessageNotification)
        {
            flowConstruct = ((ComponentMessageNotification) notification).getFlowConstruct();
        }
        else if (notification instanceof EndpointMessageNotification)
        {
            flowConstruct = ((EndpointMessageNotification) notification).getFlowConstruct();
        }
        else if (notification instanceof MessageProcessorNotification && ((MessageProcessorNotification) notification).getSource() != null)
        {
            flowConstruct = ((MessageProcessorNotification) notification).getSource().getFlowConstruct();
        }
        if (flowConstruct instanceof AnnotatedObject)
        {
            Object enabled = ((AnnotatedObject) flowConstruct).getAnnotation(ENABLE_DEFAULT_EVENTS);
            return enabled == null || Boolean.parseBoolean(enabled.toString());
        }
        return true;
    }
}
