/*
 * Derives a group's two identifiers: the natural ID is the first event's message ID, and the
 * custom ID is the first CUSTOM_TRANSACTION_ID property found scanning events in order.
 */
package com.garletia.mmc.agent.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.event.DefaultProperties;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.transaction.IdExtractor;

import java.util.List;
import java.util.Map;

public class DefaultIdExtractor implements IdExtractor {

  private static final String CUSTOM_TRANSACTION_ID_PROPERTY = DefaultProperties.CUSTOM_TRANSACTION_ID.name();

  @Override
  public String extractNaturalId(List<Event> events) {
    // Requires a non-empty list, since get(0) throws on an empty one.
    return events.get(0).getMessageId();
  }

  @Override
  public String extractCustomId(List<Event> events) {
    for (Event event : events) {
      Map<String, String> properties = event.getProperties();
      String customTransactionId = properties.get(CUSTOM_TRANSACTION_ID_PROPERTY);
      // Later events are not checked once a value is found, so the earliest event carrying the
      // property wins.
      if (customTransactionId != null) {
        return customTransactionId;
      }
    }
    return null;
  }

}
