/*
 * Extends Flow with per-service statistics: component type, model, outbound endpoint names,
 * execution times, queue sizes, and event counts split into sync, async and reply-to traffic. Each
 * value is a plain field with a getter and setter. The only computed value is the outbound
 * endpoint count. Three received-event accessor pairs override Flow methods and keep their values
 * in this class's own fields.
 */
package com.garletia.mmc;

import java.util.List;

public class Service extends Flow {

  private static final long serialVersionUID = 1L;
  private String componentType;
  private String model;
  /**
   * May be null; getOutboundEndpointCount treats that as zero endpoints.
   */
  private List<String> outboundEndpoints;
  private long avgExecutionTime;
  private long avgQueueSize;
  private long queuedEvents;
  private long eventsProcessed;
  private long asyncEventsSent;
  private long asyncEventsReceived;
  private long maxExecutionTime;
  private long maxQueueSize;
  private long minExecutionTime;
  /**
   * Held as int, while the average and maximum queue sizes are long.
   */
  private int queueSize;
  private long replyToEventsSent;
  private long syncEventsReceived;
  private long syncEventsSent;
  private long totalEventsReceived;
  private long totalEventsSent;
  private long totalExecutionTime;

  public String getComponentType() {
    return this.componentType; 
  }
  
  public void setComponentType(String type) {
    this.componentType = type;
  }

  public String getModel() {
    return this.model; 
  }
  
  public void setModel(String model) {
    this.model = model;
  }

  public long getAvgExecutionTime() {
    return this.avgExecutionTime;
  }

  public void setAvgExecutionTime(long avgExecutionTime) {
    this.avgExecutionTime = avgExecutionTime;
  }

  public long getAvgQueueSize() {
    return this.avgQueueSize;
  }

  public void setAvgQueueSize(long avgQueueSize) {
    this.avgQueueSize = avgQueueSize;
  }
  
  public long getQueuedEvents() {
    return this.queuedEvents;
  }

  public void setQueuedEvents(long count) {
    this.queuedEvents = count;
  }

  public long getEventsProcessed() {
    return this.eventsProcessed;
  }

  public void setEventsProcessed(long count) {
    this.eventsProcessed = count;
  }

  public List<String> getOutboundEndpoints() {
    return this.outboundEndpoints;
  }

  public void setOutboundEndpoints(List<String> endpoints) {
    this.outboundEndpoints = endpoints;
  }

  public int getOutboundEndpointCount() {
    // Returns 0 when no list was set and its size otherwise, so two endpoint names give 2.
    return this.outboundEndpoints != null ? (outboundEndpoints.size()) : 0;
  }
  
  /**
   * Overrides the Flow setter and writes this class's field; the overriding getAsyncEventsReceived
   * reads the same field, so the pair stays consistent within Service.
   */
  @Override
  public void setAsyncEventsReceived(long asyncEventsReceived) {
    this.asyncEventsReceived = asyncEventsReceived;
  }

  public void setAsyncEventsSent(long asyncEventsSent) {
    this.asyncEventsSent = asyncEventsSent;
  }

  public void setMaxExecutionTime(long maxExecutionTime) {
    this.maxExecutionTime = maxExecutionTime;
  }

  public void setMaxQueueSize(long maxQueueSize) {
    this.maxQueueSize = maxQueueSize;
  }

  public void setMinExecutionTime(long minExecutionTime) {
    this.minExecutionTime = minExecutionTime;
  }

  public void setQueueSize(int queueSize) {
    this.queueSize = queueSize;
  }

  public void setReplyToEventsSent(long replyToEventsSent) {
    this.replyToEventsSent = replyToEventsSent;
  }
  
  /**
   * Like the async pair, this override and getSyncEventsReceived share the field declared here.
   */
  @Override
  public void setSyncEventsReceived(long syncEventsReceived) {
    this.syncEventsReceived = syncEventsReceived;
  }

  public void setSyncEventsSent(long syncEventsSent) {
    this.syncEventsSent = syncEventsSent;
  }
  
  /**
   * Overrides the Flow setter and pairs with the overriding getTotalEventsReceived.
   * totalEventsSent is a separate counter, and neither total is derived from the sync and async
   * counts.
   */
  @Override
  public void setTotalEventsReceived(long totalEventsReceived) {
    this.totalEventsReceived = totalEventsReceived;
  }

  public void setTotalEventsSent(long totalEventsSent) {
    this.totalEventsSent = totalEventsSent;
  }

  /**
   * The average execution time is not derived from this total; each is set on its own.
   */
  public void setTotalExecutionTime(long totalExecutionTime) {
    this.totalExecutionTime = totalExecutionTime;
  }

  

  /**
   * Reads this class's field, which only the overriding setter above writes.
   */
  @Override
  public long getAsyncEventsReceived() {
    return asyncEventsReceived;
  }

  public long getAsyncEventsSent() {
    return asyncEventsSent;
  }

  public long getMaxExecutionTime() {
    return maxExecutionTime;
  }

  public long getMaxQueueSize() {
    return maxQueueSize;
  }

  public long getMinExecutionTime() {
    return minExecutionTime;
  }

  public int getQueueSize() {
    return queueSize;
  }

  public long getReplyToEventsSent() {
    return replyToEventsSent;
  }
  
  @Override
  public long getSyncEventsReceived() {
    return syncEventsReceived;
  }

  public long getSyncEventsSent() {
    return syncEventsSent;
  }
  
  @Override
  public long getTotalEventsReceived() {
    return totalEventsReceived;
  }

  public long getTotalEventsSent() {
    return totalEventsSent;
  }

  public long getTotalExecutionTime() {
    return totalExecutionTime;
  }

  
}
