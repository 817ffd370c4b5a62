/*
 * Groups a flat list of tracking events into transactions, one candidate per distinct message ID.
 * The injected status and ID extractors decide whether each group becomes a transaction and what
 * it carries. The first-seen order of message IDs sets the order of the result, and each group
 * keeps its events in input order. Groups with no status or no natural ID are logged and dropped,
 * while a missing custom ID is only logged.
 */
package com.garletia.mmc.agent.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.transaction.GroupingStrategy;
import com.garletia.mmc.agent.v3.tracking.transaction.IdExtractor;
import com.garletia.mmc.agent.v3.tracking.transaction.StatusExtractor;
import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultGroupingStrategy implements GroupingStrategy {

  private static final Log LOGGER = LogFactory.getLog("com.garletia.console.tracking");

  private final IdExtractor idExtractor;
  private final StatusExtractor statusExtractor;

  public DefaultGroupingStrategy(IdExtractor idExtractor, StatusExtractor statusExtractor) {
    this.idExtractor = idExtractor;
    this.statusExtractor = statusExtractor;
  }

  @Override
  public List<Transaction> group(String applicationName, List<Event> allEvents) {

    // LinkedHashMap keeps message IDs in first-seen order; it also accepts a null key, so all
    // events without a message ID fall into one shared group.
    Map<String, List<Event>> eventsPerMessageId = new LinkedHashMap<String, List<Event>>();
    // Example: events A(m1), B(m2), C(m1) give m1 -> [A, C] and m2 -> [B], so the transactions
    // come out in the order m1, m2.
    for (Event event : allEvents) {

      String messageId = event.getMessageId();
      if (eventsPerMessageId.containsKey(messageId)) {
        eventsPerMessageId.get(messageId).add(event);
      }
      else {
        List<Event> groupedEvents = new LinkedList<Event>();
        groupedEvents.add(event);
        eventsPerMessageId.put(messageId, groupedEvents);
      }
    }

    List<Transaction> allGroupedEvents = new ArrayList<Transaction>(eventsPerMessageId.size());
    for (List<Event> events : eventsPerMessageId.values()) {

      Transaction.Status status = statusExtractor.extract(events);
      // The isWarnEnabled and isDebugEnabled guards skip building the message string when that
      // level is off.
      if (status == null) {
        if (LOGGER.isWarnEnabled()) {
          LOGGER.warn(new StringBuilder().append("Failed to extract Status from <").append(events).append("> using <")
              .append(statusExtractor).append(">; skipping").toString());
        }
        continue;
      }

      String naturalId = idExtractor.extractNaturalId(events);
      if (naturalId == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(new StringBuilder().append("No natural ID for <").append(events).append("> using <")
              .append(idExtractor).append(">; skipping").toString());
        }
        continue;
      }

      String customId = idExtractor.extractCustomId(events);
      if (customId == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(new StringBuilder().append("No custom ID for <").append(events).append("> using <")
              .append(idExtractor).append(">").toString());
        }
      }

      // Start and end times are taken from list positions, not from the smallest and largest
      // timestamps: for m1 above, the start is A's time and the end is C's. Each group holds at
      // least one event, so both lookups succeed.
      allGroupedEvents.add(new Transaction(naturalId, customId, status, applicationName, getFirstEvent(events)
          .getTimestamp(), getLastEvent(events).getTimestamp(), events));
    }

    return allGroupedEvents;
  }

  protected final Event getFirstEvent(List<Event> events) {
    return events.get(0);
  }

  protected final Event getLastEvent(List<Event> events) {
    return events.get(events.size() - 1);
  }

}
