/*
 * Turns endpoint message notifications into tracking Events for inbound, outbound and response
 * traffic. extractTypeId runs first and picks the event type from the action code, and for some
 * codes from the action name as well. The name is a friendly name, or else the endpoint with a
 * direction label in front. The timestamp, the source's root message id and the flow name complete
 * the event, which is marked disabled when tracking is switched off for the notification.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import com.garletia.mmc.agent.tracking.event.notification.FlowConstructs;
import com.garletia.mmc.agent.tracking.event.notification.ServerNotifications;
import com.garletia.mmc.agent.util.FriendlyNameHelper;
import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Type;

import org.mule.context.notification.EndpointMessageNotification;

public class EndpointMessageNotificationTransformer
  implements Transformer<EndpointMessageNotification>
{
  public Class<EndpointMessageNotification> getApplicableType()
  {
    return EndpointMessageNotification.class;
  }
  
  public Event transform(EndpointMessageNotification notification)
  {
    // Every branch of extractTypeId either returns an id or throws, so an unknown action surfaces
    // from here as IllegalArgumentException.
    String typeId = extractTypeId(notification);
    if (typeId == null) {
      return null;
    }
    Event event = new Event(this, 
      extractName(notification), 
      new Type(typeId), 
      ServerNotifications.extractTimestamp(notification), 
      notification.getSource().getMessageRootId(), 
      FlowConstructs.extractFlowName(notification.getFlowConstruct()));
    if (!com.garletia.mule.tracking.event.ServerNotifications.isEventEnabled(notification)) {
      event.setDisabled();
    }
    return event;
  }
  
  protected final String extractName(EndpointMessageNotification notification)
  {
    String friendlyName = FriendlyNameHelper.getFriendlyName(notification.getImmutableEndpoint());
    if (friendlyName != null) {
      return friendlyName;
    }
    // Actions with no case here, such as 804 or 853, fall through with no prefix, and the name is
    // then just the endpoint.
    StringBuilder builder = new StringBuilder();
    switch (notification.getAction())
    {
    case 801: 
      builder.append("in: ");
      break;
    case 802: 
    case 803: 
    case 851: 
    case 852: 
      builder.append("out: ");
      break;
    case 805: 
      builder.append("response: ");
    }
    // The endpoint follows the prefix. For example, action 801 with endpoint X gives "in: X", and
    // action 852 gives "out: X".
    builder.append(notification.getEndpoint());
    
    return builder.toString();
  }
  
  protected final String extractTypeId(EndpointMessageNotification notification)
  {
    switch (notification.getAction())
    {
    case 801: 
      return DefaultTypes.INBOUND_ENDPOINT.id();
    // Response code 805 maps to the inbound type as well, so only the "response: " name prefix
    // tells it apart from 801.
    case 805: 
      return DefaultTypes.INBOUND_ENDPOINT.id();
    case 802: 
      return DefaultTypes.OUTBOUND_ENDPOINT_BEGINNING.id();
    case 803: 
      return DefaultTypes.OUTBOUND_ENDPOINT_BEGINNING.id();
    case 804: 
      return DefaultTypes.OUTBOUND_ENDPOINT_BEGINNING.id();
    // For codes 851 and 853, the action name "dispatched" yields the single OUTBOUND_ENDPOINT
    // type; for 852, the name "sent" does. Any other name under the same code counts as the end of
    // an outbound call.
    case 851: 
      if ("dispatched".equals(notification.getActionName())) {
        return DefaultTypes.OUTBOUND_ENDPOINT.id();
      }
      return DefaultTypes.OUTBOUND_ENDPOINT_END.id();
    case 852: 
      if ("sent".equals(notification.getActionName())) {
        return DefaultTypes.OUTBOUND_ENDPOINT.id();
      }
      return DefaultTypes.OUTBOUND_ENDPOINT_END.id();
    case 853: 
      if ("dispatched".equals(notification.getActionName())) {
        return DefaultTypes.OUTBOUND_ENDPOINT.id();
      }
      return DefaultTypes.OUTBOUND_ENDPOINT_END.id();
    }
    throw new IllegalArgumentException("Unknown action <" + notification
      .getActionName() + ">");
  }
}
