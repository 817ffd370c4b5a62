/*
 * Builds CUSTOM-typed tracking Events from the agent's own EventNotification. The source Mule
 * event provides the root message id and the flow name. The name is a friendly name for the
 * notifying processor, or else the notification's own name, and the notification's metadata plus
 * an optional transaction id become the event's properties.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import com.garletia.mmc.agent.tracking.event.notification.FlowConstructs;
import com.garletia.mmc.agent.tracking.event.notification.ServerNotifications;
import com.garletia.mmc.agent.util.FriendlyNameHelper;
import com.garletia.mmc.agent.v3.tracking.event.DefaultProperties;
import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Type;
import com.garletia.mule.tracking.event.EventNotification;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleEvent;

public class EventNotificationTransformer
  implements Transformer<EventNotification>
{
  public Class<EventNotification> getApplicableType()
  {
    return EventNotification.class;
  }
  
  public Event transform(EventNotification notification)
  {
    MuleEvent muleEvent = notification.getSource();
    
    Event event = new Event(this, extractName(notification), new Type(DefaultTypes.CUSTOM.id()), 
    
      ServerNotifications.extractTimestamp(notification), muleEvent.getMessage().getMessageRootId(), 
      FlowConstructs.extractFlowName(muleEvent.getFlowConstruct()), extractProperties(notification));
    if (!com.garletia.mule.tracking.event.ServerNotifications.isEventEnabled(notification)) {
      event.setDisabled();
    }
    return event;
  }
  
  protected final String extractName(EventNotification notification)
  {
    String friendlyName = FriendlyNameHelper.getFriendlyName(notification.getProcessor());
    if (friendlyName != null) {
      return friendlyName;
    }
    return notification.getName();
  }
  
  protected final Map<String, String> extractProperties(EventNotification notification)
  {
    // A fresh map is filled, so adding the transaction id does not touch the notification's own
    // metadata map.
    Map<String, String> properties = new HashMap();
    properties.putAll(notification.getMetaDatas());
    // The transaction id is written after the metadata, so it replaces any metadata entry under
    // the same key. When the id is null, the key is left out entirely.
    if (notification.getTransactionId() != null) {
      properties.put(DefaultProperties.CUSTOM_TRANSACTION_ID.name(), notification.getTransactionId());
    }
    return properties;
  }
}
