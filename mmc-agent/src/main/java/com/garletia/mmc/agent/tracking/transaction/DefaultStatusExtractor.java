/*
 * Marks a group FAILED if any of its events has the EXCEPTION type, otherwise COMPLETED. It never
 * returns null, including for an empty list, so groups are never skipped for lack of a status.
 */
package com.garletia.mmc.agent.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.transaction.StatusExtractor;
import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;

import java.util.List;

public class DefaultStatusExtractor implements StatusExtractor {

  @Override
  public Transaction.Status extract(List<Event> events) {

    for (Event event : events) {

      // Types are matched by name() rather than by identity.
      if (event.getType().name().equals(DefaultTypes.EXCEPTION.name())) {
        return DefaultStatuses.FAILED.create();
      }
    }

    return DefaultStatuses.COMPLETED.create();
  }

}
