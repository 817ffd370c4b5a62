/*
 * Builds transaction statuses whose numeric code is the constant's ordinal: COMPLETED gives 0 and
 * FAILED gives 1, so reordering the constants changes the codes.
 */
package com.garletia.mmc.agent.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;

public enum DefaultStatuses {

  COMPLETED("Completed"),
  FAILED("Failed");

  private final String label;

  private DefaultStatuses(String label) {
    this.label = label;
  }

  public final Transaction.Status create() {
    return new Transaction.Status(label, ordinal());
  }

}
