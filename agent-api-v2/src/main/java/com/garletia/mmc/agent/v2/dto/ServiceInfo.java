/*
 * Holds a snapshot of one service: its identity, state, cluster role, queue and execution
 * statistics, event counters, endpoint names, audit status and component type. Each field has one
 * getter and one setter with no validation, so every value is exactly what the producer set;
 * numbers default to zero and references to null. None of the totals or averages are computed here
 * from the other counters.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;
import java.util.List;

public class ServiceInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Flow environment states
	 */
	public static enum ServiceState {
		/**
		 * Lifecycle states a service can be in; a null state field means none was set.
		 */
		RUNNING, PAUSED, STOPPING, STOPPED
	}

	/**
	 * HA mode represents server is active or passive in the cluster
	 */
	public static enum HAMode {
		/**
		 * Exactly two roles; the haMode field is null until setHAMode is called.
		 */
		ACTIVE, PASSIVE
	}

	/**
	 * FlowId is mutable and stored by reference, so changing the object returned by getFlowId
	 * changes this info too.
	 */
	private FlowId flowId;
	/**
	 * Current queue size as an int, separate from the long averageQueueSize and maxQueueSize
	 * fields, which are not updated from it.
	 */
	private int queueSize;
	private ServiceState state;
	private String modelName;
	private HAMode haMode;
	
	/**
	 * Execution timing statistics; min, max, average and total are stored separately, so nothing
	 * here keeps minExecutionTime at or below maxExecutionTime.
	 */
	private long averageExecutionTime;
	private long averageQueueSize;
	private long maxQueueSize;
	private long maxExecutionTime;
	private long fatalErrors;
	private long minExecutionTime;
	private long totalExecutionTime;

	/**
	 * Event counters set one by one; totalEventsSent and totalEventsReceived are not sums of the
	 * sync, async and reply-to counters unless the producer makes them so.
	 */
	private long queuedEvents;
	private long asyncEventsReceived;
	private long syncEventsReceived;
	private long replyToEventsSent;
	private long syncEventsSent;
	private long asyncEventsSent;
	private long totalEventsSent;
	private long totalEventsReceived;
	private long executedEvents;
	private long executionErrors;
	
	/**
	 * Endpoint names kept as the caller's list references; both stay null until set.
	 */
	private List<String> inboundEndpoints;
	private List<String> outboundEndpoints;
	
	/**
	 * Shares AuditStatus with AuditMessages, so both report capture state with the same four
	 * values.
	 */
	private AuditStatus auditStatus;
	
	private String componentType;

	public FlowId getFlowId()
	{
		return this.flowId;
	}

	public void setFlowId(FlowId flowId)
	{
		this.flowId = flowId;
	}

	public String getModelName()
	{
		return this.modelName;
	}

	public void setModelName(String modelName)
	{
		this.modelName = modelName;
	}

	/**
	 * JavaBeans introspection reports this property as HAMode, not haMode, because the first two
	 * letters after get are capitals.
	 */
	public HAMode getHAMode()
	{
		return this.haMode;
	}

	public void setHAMode(HAMode haMode)
	{
		this.haMode = haMode;
	}

	public int getQueueSize()
	{
		return this.queueSize;
	}

	public void setQueueSize(int queueSize)
	{
		this.queueSize = queueSize;
	}

	public ServiceState getState()
	{
		return this.state;
	}

	public void setState(ServiceState state)
	{
		this.state = state;
	}

	public long getAverageExecutionTime()
	{
		return averageExecutionTime;
	}

	public void setAverageExecutionTime(long averageExecutionTime)
	{
		this.averageExecutionTime = averageExecutionTime;
	}

	public long getAverageQueueSize()
	{
		return averageQueueSize;
	}

	public void setAverageQueueSize(long averageQueueSize)
	{
		this.averageQueueSize = averageQueueSize;
	}

	public long getMaxQueueSize()
	{
		return maxQueueSize;
	}

	public void setMaxQueueSize(long maxQueueSize)
	{
		this.maxQueueSize = maxQueueSize;
	}

	public long getMaxExecutionTime()
	{
		return maxExecutionTime;
	}

	public void setMaxExecutionTime(long maxExecutionTime)
	{
		this.maxExecutionTime = maxExecutionTime;
	}

	public long getFatalErrors()
	{
		return fatalErrors;
	}

	public void setFatalErrors(long fatalErrors)
	{
		this.fatalErrors = fatalErrors;
	}

	public long getMinExecutionTime()
	{
		return this.minExecutionTime;
	}

	public void setMinExecutionTime(long minExecutionTime)
	{
		this.minExecutionTime = minExecutionTime;
	}

	public long getTotalExecutionTime()
	{
		return totalExecutionTime;
	}

	public void setTotalExecutionTime(long totalExecutionTime)
	{
		this.totalExecutionTime = totalExecutionTime;
	}

	public long getQueuedEvents()
	{
		return queuedEvents;
	}

	public void setQueuedEvents(long queuedEvents)
	{
		this.queuedEvents = queuedEvents;
	}

	public long getAsyncEventsReceived()
	{
		return asyncEventsReceived;
	}

	public void setAsyncEventsReceived(long asyncEventsReceived)
	{
		this.asyncEventsReceived = asyncEventsReceived;
	}

	public long getSyncEventsReceived()
	{
		return syncEventsReceived;
	}

	public void setSyncEventsReceived(long syncEventsReceived)
	{
		this.syncEventsReceived = syncEventsReceived;
	}

	public long getReplyToEventsSent()
	{
		return replyToEventsSent;
	}

	public void setReplyToEventsSent(long replyToEventsSent)
	{
		this.replyToEventsSent = replyToEventsSent;
	}

	public long getSyncEventsSent()
	{
		return syncEventsSent;
	}

	public void setSyncEventsSent(long syncEventsSent)
	{
		this.syncEventsSent = syncEventsSent;
	}

	public long getAsyncEventsSent()
	{
		return asyncEventsSent;
	}

	public void setAsyncEventsSent(long asyncEventsSent)
	{
		this.asyncEventsSent = asyncEventsSent;
	}

	public long getTotalEventsSent()
	{
		return totalEventsSent;
	}

	public void setTotalEventsSent(long totalEventsSent)
	{
		this.totalEventsSent = totalEventsSent;
	}

	public long getTotalEventsReceived()
	{
		return totalEventsReceived;
	}

	public void setTotalEventsReceived(long totalEventsReceived)
	{
		this.totalEventsReceived = totalEventsReceived;
	}

	public long getExecutedEvents()
	{
		return executedEvents;
	}

	public void setExecutedEvents(long executedEvents)
	{
		this.executedEvents = executedEvents;
	}

	public long getExecutionErrors()
	{
		return executionErrors;
	}

	public void setExecutionErrors(long executionErrors)
	{
		this.executionErrors = executionErrors;
	}
	
	public List<String> getInboundEndpoints() {
		return inboundEndpoints;
	}
	
	/**
	 * Stores the list without copying, so later edits to the caller's list show through
	 * getInboundEndpoints.
	 */
	public void setInboundEndpoints(List<String> inboundEndpoints) {
		this.inboundEndpoints = inboundEndpoints;
	}
	
	public List<String> getOutboundEndpoints() {
		return outboundEndpoints;
	}

	public void setOutboundEndpoints(List<String> outboundEndpoints) {
		this.outboundEndpoints = outboundEndpoints;
	}
	
	public AuditStatus getAuditStatus() {
		return auditStatus;
	}
	
	public void setAuditStatus(AuditStatus auditStatus) {
		this.auditStatus = auditStatus;
	}

	public String getComponentType() {
		return componentType;
	}

	/**
	 * Free-form string; no check against known component kinds.
	 */
	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}
	
}
