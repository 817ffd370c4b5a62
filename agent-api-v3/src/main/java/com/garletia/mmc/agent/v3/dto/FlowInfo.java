/*
 * Abstract serializable snapshot of one flow: its identity, class type, HA mode, audit status, run
 * state, event and error counters, processing-time figures and inbound endpoint names. Every field
 * is a plain get and set pair, and no counter or timing is computed or cross-checked here. For
 * example, the average is not derived from the total processing time and the processed-event
 * count. Nested enums list the run states and the HA modes.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.List;

public abstract class FlowInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private FlowId flowId;
  private String classType;
  private FlowInfo.HAMode haMode;
  private AuditStatus auditStatus;
  /**
   * The enum-typed fields start null until they are set.
   */
  private FlowInfo.State state;
  private long asyncEventsReceived;
  private long syncEventsReceived;
  /**
   * Counters are long and read 0 until set.
   */
  private long fatalErrors;
  private long executionErrors;
  /**
   * Stored as supplied. To keep it consistent with the totals, the caller must compute it, e.g.
   * totalProcessingTime 900 over 3 processedEvents gives 300.
   */
  private long averageProcessingTime;
  private long minProcessingTime;
  private long maxProcessingTime;
  private long totalProcessingTime;
  private long processedEvents;
  /**
   * Independent of the async and sync counts; nothing enforces that it equals their sum.
   */
  private long totalEventsReceived;
  /**
   * Null until set, unlike the empty default list in BaseFlowInfo.
   */
  private List<String> inboundEndpoints;

  public FlowId getFlowId()
  {
    return this.flowId;
  }

  public void setFlowId(FlowId flowId) {
    this.flowId = flowId;
  }

  public String getClassType() {
    return this.classType;
  }

  public void setClassType(String type) {
    this.classType = type;
  }

  /**
   * The getter and setter capitalize the mode, so bean introspection names this property HAMode
   * rather than haMode.
   */
  public FlowInfo.HAMode getHAMode() {
    return this.haMode;
  }

  public void setHAMode(FlowInfo.HAMode haMode) {
    this.haMode = haMode;
  }

  public AuditStatus getAuditStatus() {
    return this.auditStatus;
  }

  public void setAuditStatus(AuditStatus auditStatus) {
    this.auditStatus = auditStatus;
  }

  public FlowInfo.State getState() {
    return this.state;
  }

  public void setState(FlowInfo.State state) {
    this.state = state;
  }

  public long getAsyncEventsReceived() {
    return this.asyncEventsReceived;
  }

  public void setAsyncEventsReceived(long asyncEventsReceived) {
    this.asyncEventsReceived = asyncEventsReceived;
  }

  public long getSyncEventsReceived() {
    return this.syncEventsReceived;
  }

  public void setSyncEventsReceived(long syncEventsReceived) {
    this.syncEventsReceived = syncEventsReceived;
  }

  public long getFatalErrors() {
    return this.fatalErrors;
  }

  public void setFatalErrors(long fatalErrors) {
    this.fatalErrors = fatalErrors;
  }

  public long getExecutionErrors() {
    return this.executionErrors;
  }

  public void setExecutionErrors(long executionErrors) {
    this.executionErrors = executionErrors;
  }

  public long getAverageProcessingTime() {
    return this.averageProcessingTime;
  }

  public void setAverageProcessingTime(long averageProcessingTime) {
    this.averageProcessingTime = averageProcessingTime;
  }

  public long getMinProcessingTime() {
    return this.minProcessingTime;
  }

  public void setMinProcessingTime(long minProcessingTime) {
    this.minProcessingTime = minProcessingTime;
  }

  public long getMaxProcessingTime() {
    return this.maxProcessingTime;
  }

  public void setMaxProcessingTime(long maxProcessingTime) {
    this.maxProcessingTime = maxProcessingTime;
  }

  public long getTotalProcessingTime() {
    return this.totalProcessingTime;
  }

  public void setTotalProcessingTime(long totalProcessingTime) {
    this.totalProcessingTime = totalProcessingTime;
  }

  public long getProcessedEvents() {
    return this.processedEvents;
  }

  public void setProcessedEvents(long processedEvents) {
    this.processedEvents = processedEvents;
  }

  public long getTotalEventsReceived() {
    return this.totalEventsReceived;
  }

  public void setTotalEventsReceived(long totalEventsReceived) {
    this.totalEventsReceived = totalEventsReceived;
  }

  public List<String> getInboundEndpoints() {
    return this.inboundEndpoints;
  }

  public void setInboundEndpoints(List<String> inboundEndpoints) {
    this.inboundEndpoints = inboundEndpoints;
  }

  public static enum State
  {
    PAUSED, RUNNING, STOPPED, STOPPING;
  }

  public static enum HAMode
  {
    ACTIVE, PASSIVE;
  }
}
