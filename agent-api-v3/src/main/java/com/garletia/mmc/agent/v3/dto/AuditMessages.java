/*
 * Serializable batch of message summaries, together with an audit status and a received-date mark.
 * The full constructor sets all three at once. There are no setters, so the no-argument
 * constructor leaves the list and the status null and the date zero.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.List;

public class AuditMessages
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private long lastReceivedDate;

  private List<AuditMessageSummary> messageSummaries;

  private AuditStatus status;

  public AuditMessages()
  {
  }

  public AuditMessages(long lastReceivedDate, List<AuditMessageSummary> messageSummaries, AuditStatus status)
  {
    this.lastReceivedDate = lastReceivedDate;
    this.messageSummaries = messageSummaries;
    this.status = status;
  }

  public long getLastReceivedDate() {
    return this.lastReceivedDate;
  }

  public List<AuditMessageSummary> getMessageSummaries() {
    return this.messageSummaries;
  }

  public AuditStatus getStatus() {
    return this.status;
  }
}
