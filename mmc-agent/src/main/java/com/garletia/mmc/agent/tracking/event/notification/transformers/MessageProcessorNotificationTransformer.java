/*
 * Converts message processor notifications into begin and end tracking Events after filtering out
 * some of them. It returns null for processors that count as internal against the configured set,
 * for components, and for notifications without a source Mule event. The component notification
 * transformer handles components. The name comes from the injected extractor list, and the type
 * from the action code, where only 1601 and 1603 are accepted.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractors;
import com.garletia.mmc.agent.tracking.event.notification.FlowConstructs;
import com.garletia.mmc.agent.tracking.event.notification.ServerNotifications;
import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Type;

import java.util.List;
import java.util.Set;

import org.mule.api.MuleEvent;
import org.mule.api.component.Component;
import org.mule.api.processor.MessageProcessor;
import org.mule.context.notification.MessageProcessorNotification;

public class MessageProcessorNotificationTransformer implements Transformer<MessageProcessorNotification>
{
  /**
   * Passed to MessageProcessorNameExtractors.extractName to derive each processor's display name.
   */
  private final List<MessageProcessorNameExtractor> extractors;
  /**
   * Names checked by MessageProcessorNameExtractors.isInternal. Both collections are stored as
   * given, so later changes made by the caller are seen here.
   */
  private final Set<String> internalMessageProcessors;

  public MessageProcessorNotificationTransformer(List<MessageProcessorNameExtractor> extractors, Set<String> internalMessageProcessors)
  {
    this.extractors = extractors;
    this.internalMessageProcessors = internalMessageProcessors;
  }

  public Class<MessageProcessorNotification> getApplicableType()
  {
    return MessageProcessorNotification.class;
  }

  public Event transform(MessageProcessorNotification notification)
  {
    MessageProcessor messageProcessor = notification.getProcessor();

    // The internal and component checks use only the processor, so a filtered notification never
    // touches its source event.
    if (MessageProcessorNameExtractors.isInternal(messageProcessor, this.internalMessageProcessors)) {
      return null;
    }

    if ((messageProcessor instanceof Component)) {
      return null;
    }

    MuleEvent muleEvent = notification.getSource();
    if (muleEvent == null) {
      return null;
    }

    // extractTypeId throws for any action other than the two recognised codes. Such a notification
    // aborts the transform instead of returning null.
    Event event = new Event(this, extractName(notification), new Type(extractTypeId(notification)), 
      ServerNotifications.extractTimestamp(notification), muleEvent.getMessage().getMessageRootId(), 
      FlowConstructs.extractFlowName(muleEvent.getFlowConstruct()));

    if (!com.garletia.mule.tracking.event.ServerNotifications.isEventEnabled(notification)) {
      event.setDisabled();
    }

    return event;
  }

  protected final String extractName(MessageProcessorNotification notification)
  {
    return MessageProcessorNameExtractors.extractName(notification.getProcessor(), this.extractors);
  }

  protected final String extractTypeId(MessageProcessorNotification notification) {
    switch (notification.getAction()) {
    case 1601:
      return DefaultTypes.MESSAGE_PROCESSOR_BEGINNING.id();
    case 1603:
      return DefaultTypes.MESSAGE_PROCESSOR_END.id();
    }
    throw new IllegalArgumentException("Unrecognized action <" + notification
      .getActionName() + ">");
  }
}
