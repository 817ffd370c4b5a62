/*
 * A serializable summary keyed by an id, holding summaries of the incoming and outgoing payloads,
 * a timestamp and a processing time in nanoseconds. It has plain accessors only, so nothing
 * derives or checks these values, and callers must keep the units consistent.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

public class AuditMessageSummary
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String id;
  private Serializable inPayloadSummary;
  private Serializable outPayloadSummary;
  private long timestamp;
  private long nanoProcessingTime;

  public String getId()
  {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Serializable getInPayloadSummary() {
    return this.inPayloadSummary;
  }

  public void setInPayloadSummary(Serializable inPayloadSummary) {
    this.inPayloadSummary = inPayloadSummary;
  }

  public Serializable getOutPayloadSummary() {
    return this.outPayloadSummary;
  }

  public void setOutPayloadSummary(Serializable outPayloadSummary) {
    this.outPayloadSummary = outPayloadSummary;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getNanoProcessingTime() {
    return this.nanoProcessingTime;
  }

  /**
   * Stores the value as given; no unit conversion happens here.
   */
  public void setNanoProcessingTime(long processingTime) {
    this.nanoProcessingTime = processingTime;
  }
}
