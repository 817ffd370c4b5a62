/*
 * Converts a Mule component message notification into a tracking Event that marks the start or end
 * of a processor, or returns null when the notification carries no message. The name is taken from
 * a friendly name when one exists, else from the component's object type, else from its class. The
 * type id comes from the action code, and the timestamp, root message id and flow name fill in the
 * rest.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import com.garletia.mmc.agent.tracking.event.notification.FlowConstructs;
import com.garletia.mmc.agent.tracking.event.notification.ServerNotifications;
import com.garletia.mmc.agent.util.FriendlyNameHelper;
import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Type;

import org.mule.api.MuleMessage;
import org.mule.api.component.Component;
import org.mule.api.component.JavaComponent;
import org.mule.context.notification.ComponentMessageNotification;

public class ComponentMessageNotificationTransformer
  implements Transformer<ComponentMessageNotification>
{
  public Class<ComponentMessageNotification> getApplicableType()
  {
    return ComponentMessageNotification.class;
  }
  
  public Event transform(ComponentMessageNotification notification)
  {
    MuleMessage muleMessage = notification.getSource();
    // Returns null instead of throwing when the source message is absent, so callers must handle a
    // null Event.
    if (muleMessage == null) {
      return null;
    }
    Event event = new Event(this, 
      extractName(notification.getComponent()), 
      new Type(extractTypeId(notification)), 
      ServerNotifications.extractTimestamp(notification), 
      muleMessage.getMessageRootId(), 
      FlowConstructs.extractFlowName(notification.getFlowConstruct()));
    // This uses the fully qualified ServerNotifications class, not the imported one that supplies
    // the timestamp. The event is still built and returned; it is only marked disabled.
    if (!com.garletia.mule.tracking.event.ServerNotifications.isEventEnabled(notification)) {
      event.setDisabled();
    }
    return event;
  }
  
  protected final String extractName(Component component)
  {
    String friendlyName = FriendlyNameHelper.getFriendlyName(component);
    if (friendlyName != null) {
      return friendlyName;
    }
    // For a Java component, the configured object type names the event. For example, a component
    // wrapping a class OrderService gives "OrderService" rather than the wrapper's own class name.
    if ((component instanceof JavaComponent)) {
      return ((JavaComponent)JavaComponent.class.cast(component)).getObjectType().getSimpleName();
    }
    return component.getClass().getSimpleName();
  }
  
  protected final String extractTypeId(ComponentMessageNotification notification)
  {
    // Only the two codes below are recognised. Any other action makes transform throw
    // IllegalArgumentException instead of returning null.
    switch (notification.getAction())
    {
    case 1401: 
      return DefaultTypes.MESSAGE_PROCESSOR_BEGINNING.id();
    case 1402: 
      return DefaultTypes.MESSAGE_PROCESSOR_END.id();
    }
    throw new IllegalArgumentException("Unrecognized action <" + notification
      .getActionName() + ">");
  }
}
