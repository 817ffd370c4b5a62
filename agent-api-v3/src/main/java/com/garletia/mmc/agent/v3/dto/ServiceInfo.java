package com.garletia.mmc.agent.v3.dto;

import java.util.List;

/**
 * Flow statistics extended with per-service queue, execution-time and sent-event counters. It
 * overrides the received-event accessors of FlowInfo and keeps those counts in its own fields.
 */
public class ServiceInfo extends FlowInfo
{

    /**
     * @uml.property  name="serialVersionUID"
     */
    private static final long serialVersionUID = 1L;

    /**
     * @uml.property  name="queueSize"
     */
    private int queueSize;

    /**
     * @uml.property  name="modelName"
     */
    private String modelName;

    /**
     * @uml.property  name="averageExecutionTime"
     */
    private long averageExecutionTime;

    /**
     * @uml.property  name="averageQueueSize"
     */
    private long averageQueueSize;

    /**
     * @uml.property  name="maxQueueSize"
     */
    private long maxQueueSize;

    /**
     * @uml.property  name="maxExecutionTime"
     */
    private long maxExecutionTime;

    /**
     * @uml.property  name="minExecutionTime"
     */
    private long minExecutionTime;

    /**
     * @uml.property  name="totalExecutionTime"
     */
    private long totalExecutionTime;

    /**
     * @uml.property  name="queuedEvents"
     */
    private long queuedEvents;

    /**
     * @uml.property  name="asyncEventsReceived"
     */
    private long asyncEventsReceived;

    /**
     * @uml.property  name="syncEventsReceived"
     */
    private long syncEventsReceived;

    /**
     * @uml.property  name="replyToEventsSent"
     */
    private long replyToEventsSent;

    /**
     * @uml.property  name="syncEventsSent"
     */
    private long syncEventsSent;

    /**
     * @uml.property  name="asyncEventsSent"
     */
    private long asyncEventsSent;

    /**
     * @uml.property  name="totalEventsSent"
     */
    private long totalEventsSent;

    /**
     * @uml.property  name="totalEventsReceived"
     */
    private long totalEventsReceived;

    /**
     * @uml.property  name="executedEvents"
     */
    private long executedEvents;

    /**
     * @uml.property  name="outboundEndpoints"
     */
    private List<String> outboundEndpoints;

    /**
     * @uml.property  name="componentType"
     */
    private String componentType;

    /**
     * Leaves every counter at 0 and every reference at null; nothing is derived.
     */
    public ServiceInfo()
    {
        super();
    }

    /**
     * Copies the common flow properties of the given flow.
     * @param flowInfo  The flow to copy from.
     */
    public ServiceInfo(FlowInfo flowInfo)
    {
        // Copies only what FlowInfo exposes. Queue sizes, execution times, sent counts, executed
        // and queued events, outbound endpoints, model name and component type stay at 0 or null.
        // A null flowInfo throws NullPointerException before anything is set. If flowInfo is
        // itself a ServiceInfo, its overridden getters are the ones read.
        super();
        this.setClassType(flowInfo.getClassType());
        this.setFlowId(flowInfo.getFlowId());
        this.setState(flowInfo.getState());
        // This call dispatches to the override below, so the count lands in this class's field,
        // which is the field this class's getter returns.
        this.setAsyncEventsReceived(flowInfo.getAsyncEventsReceived());
        this.setSyncEventsReceived(flowInfo.getSyncEventsReceived());
        this.setFatalErrors(flowInfo.getFatalErrors());
        this.setExecutionErrors(flowInfo.getExecutionErrors());
        this.setAverageProcessingTime(flowInfo.getAverageProcessingTime());
        this.setMinProcessingTime(flowInfo.getMinProcessingTime());
        this.setMaxProcessingTime(flowInfo.getMaxProcessingTime());
        this.setTotalProcessingTime(flowInfo.getTotalProcessingTime());
        this.setProcessedEvents(flowInfo.getProcessedEvents());
        // Copied as given, not recomputed from the async and sync counts set above. It can differ
        // from their sum if the source's values did.
        this.setTotalEventsReceived(flowInfo.getTotalEventsReceived());
    }

    /**
     * Getter of the property <tt>modelName</tt>
     * @return  Returns the modelName.
     * @uml.property  name="modelName"
     */
    public String getModelName()
    {
        return this.modelName;
    }

    /**
     * Setter of the property <tt>modelName</tt>
     * @param modelName  The modelName to set.
     * @uml.property  name="modelName"
     */
    public void setModelName(String modelName)
    {
        this.modelName = modelName;
    }

    /**
     * Getter of the property <tt>queueSize</tt>
     * @return  Returns the queueSize.
     * @uml.property  name="queueSize"
     */
    public int getQueueSize()
    {
        // The current queue size is an int, while the average and maximum queue sizes are long.
        return this.queueSize;
    }

    /**
     * Setter of the property <tt>queueSize</tt>
     * @param queueSize  The queueSize to set.
     * @uml.property  name="queueSize"
     */
    public void setQueueSize(int queueSize)
    {
        this.queueSize = queueSize;
    }

    /**
     * Getter of the property <tt>averageExecutionTime</tt>
     * @return  Returns the averageExecutionTime.
     * @uml.property  name="averageExecutionTime"
     */
    public long getAverageExecutionTime()
    {
        return averageExecutionTime;
    }

    /**
     * Setter of the property <tt>averageExecutionTime</tt>
     * @param averageExecutionTime  The averageExecutionTime to set.
     * @uml.property  name="averageExecutionTime"
     */
    public void setAverageExecutionTime(long averageExecutionTime)
    {
        this.averageExecutionTime = averageExecutionTime;
    }

    /**
     * Getter of the property <tt>averageQueueSize</tt>
     * @return  Returns the averageQueueSize.
     * @uml.property  name="averageQueueSize"
     */
    public long getAverageQueueSize()
    {
        return averageQueueSize;
    }

    /**
     * Setter of the property <tt>averageQueueSize</tt>
     * @param averageQueueSize  The averageQueueSize to set.
     * @uml.property  name="averageQueueSize"
     */
    public void setAverageQueueSize(long averageQueueSize)
    {
        this.averageQueueSize = averageQueueSize;
    }

    /**
     * Getter of the property <tt>maxQueueSize</tt>
     * @return  Returns the maxQueueSize.
     * @uml.property  name="maxQueueSize"
     */
    public long getMaxQueueSize()
    {
        return maxQueueSize;
    }

    /**
     * Setter of the property <tt>maxQueueSize</tt>
     * @param maxQueueSize  The maxQueueSize to set.
     * @uml.property  name="maxQueueSize"
     */
    public void setMaxQueueSize(long maxQueueSize)
    {
        this.maxQueueSize = maxQueueSize;
    }

    /**
     * Getter of the property <tt>maxExecutionTime</tt>
     * @return  Returns the maxExecutionTime.
     * @uml.property  name="maxExecutionTime"
     */
    public long getMaxExecutionTime()
    {
        return maxExecutionTime;
    }

    /**
     * Setter of the property <tt>maxExecutionTime</tt>
     * @param maxExecutionTime  The maxExecutionTime to set.
     * @uml.property  name="maxExecutionTime"
     */
    public void setMaxExecutionTime(long maxExecutionTime)
    {
        this.maxExecutionTime = maxExecutionTime;
    }

    /**
     * Getter of the property <tt>minExecutionTime</tt>
     * @return  Returns the minExecutionTime.
     * @uml.property  name="minExecutionTime"
     */
    public long getMinExecutionTime()
    {
        return minExecutionTime;
    }

    /**
     * Setter of the property <tt>minExecutionTime</tt>
     * @param minExecutionTime  The minExecutionTime to set.
     * @uml.property  name="minExecutionTime"
     */
    public void setMinExecutionTime(long minExecutionTime)
    {
        this.minExecutionTime = minExecutionTime;
    }

    /**
     * Getter of the property <tt>totalExecutionTime</tt>
     * @return  Returns the totalExecutionTime.
     * @uml.property  name="totalExecutionTime"
     */
    public long getTotalExecutionTime()
    {
        return totalExecutionTime;
    }

    /**
     * Setter of the property <tt>totalExecutionTime</tt>
     * @param totalExecutionTime  The totalExecutionTime to set.
     * @uml.property  name="totalExecutionTime"
     */
    public void setTotalExecutionTime(long totalExecutionTime)
    {
        this.totalExecutionTime = totalExecutionTime;
    }

    /**
     * Getter of the property <tt>queuedEvents</tt>
     * @return  Returns the queuedEvents.
     * @uml.property  name="queuedEvents"
     */
    public long getQueuedEvents()
    {
        return queuedEvents;
    }

    /**
     * Setter of the property <tt>queuedEvents</tt>
     * @param queuedEvents  The queuedEvents to set.
     * @uml.property  name="queuedEvents"
     */
    public void setQueuedEvents(long queuedEvents)
    {
        this.queuedEvents = queuedEvents;
    }

    /**
     * Getter of the property <tt>asyncEventsReceived</tt>
     * @return  Returns the asyncEventsReceived.
     * @uml.property  name="asyncEventsReceived"
     */
    @Override
    public long getAsyncEventsReceived()
    {
        // Overrides the parent's getter, so callers holding a FlowInfo reference also read this
        // class's field.
        return asyncEventsReceived;
    }

    /**
     * Setter of the property <tt>asyncEventsReceived</tt>
     * @param asyncEventsReceived  The asyncEventsReceived to set.
     * @uml.property  name="asyncEventsReceived"
     */
    @Override
    public void setAsyncEventsReceived(long asyncEventsReceived)
    {
        // Overrides the parent's setter, so writes through a FlowInfo reference also go to this
        // class's field. The getter and setter must stay overridden as a pair, or reads and writes
        // would use different storage.
        this.asyncEventsReceived = asyncEventsReceived;
    }

    /**
     * Getter of the property <tt>syncEventsReceived</tt>
     * @return  Returns the syncEventsReceived.
     * @uml.property  name="syncEventsReceived"
     */
    @Override
    public long getSyncEventsReceived()
    {
        return syncEventsReceived;
    }

    /**
     * Setter of the property <tt>syncEventsReceived</tt>
     * @param syncEventsReceived  The syncEventsReceived to set.
     * @uml.property  name="syncEventsReceived"
     */
    @Override
    public void setSyncEventsReceived(long syncEventsReceived)
    {
        this.syncEventsReceived = syncEventsReceived;
    }

    /**
     * Getter of the property <tt>replyToEventsSent</tt>
     * @return  Returns the replyToEventsSent.
     * @uml.property  name="replyToEventsSent"
     */
    public long getReplyToEventsSent()
    {
        return replyToEventsSent;
    }

    /**
     * Setter of the property <tt>replyToEventsSent</tt>
     * @param replyToEventsSent  The replyToEventsSent to set.
     * @uml.property  name="replyToEventsSent"
     */
    public void setReplyToEventsSent(long replyToEventsSent)
    {
        this.replyToEventsSent = replyToEventsSent;
    }

    /**
     * Getter of the property <tt>syncEventsSent</tt>
     * @return  Returns the syncEventsSent.
     * @uml.property  name="syncEventsSent"
     */
    public long getSyncEventsSent()
    {
        return syncEventsSent;
    }

    /**
     * Setter of the property <tt>syncEventsSent</tt>
     * @param syncEventsSent  The syncEventsSent to set.
     * @uml.property  name="syncEventsSent"
     */
    public void setSyncEventsSent(long syncEventsSent)
    {
        this.syncEventsSent = syncEventsSent;
    }

    /**
     * Getter of the property <tt>asyncEventsSent</tt>
     * @return  Returns the asyncEventsSent.
     * @uml.property  name="asyncEventsSent"
     */
    public long getAsyncEventsSent()
    {
        return asyncEventsSent;
    }

    /**
     * Setter of the property <tt>asyncEventsSent</tt>
     * @param asyncEventsSent  The asyncEventsSent to set.
     * @uml.property  name="asyncEventsSent"
     */
    public void setAsyncEventsSent(long asyncEventsSent)
    {
        this.asyncEventsSent = asyncEventsSent;
    }

    /**
     * Getter of the property <tt>totalEventsSent</tt>
     * @return  Returns the totalEventsSent.
     * @uml.property  name="totalEventsSent"
     */
    public long getTotalEventsSent()
    {
        // Stored as given; nothing here keeps it equal to the sync, async and reply-to sent counts
        // combined.
        return totalEventsSent;
    }

    /**
     * Setter of the property <tt>totalEventsSent</tt>
     * @param totalEventsSent  The totalEventsSent to set.
     * @uml.property  name="totalEventsSent"
     */
    public void setTotalEventsSent(long totalEventsSent)
    {
        this.totalEventsSent = totalEventsSent;
    }

    /**
     * Getter of the property <tt>totalEventsReceived</tt>
     * @return  Returns the totalEventsReceived.
     * @uml.property  name="totalEventsReceived"
     */
    @Override
    public long getTotalEventsReceived()
    {
        // Like the received counts above, this overrides the parent's accessor pair. The total is
        // stored as given and is not derived from the async and sync counts.
        return totalEventsReceived;
    }

    /**
     * Setter of the property <tt>totalEventsReceived</tt>
     * @param totalEventsReceived  The totalEventsReceived to set.
     * @uml.property  name="totalEventsReceived"
     */
    @Override
    public void setTotalEventsReceived(long totalEventsReceived)
    {
        this.totalEventsReceived = totalEventsReceived;
    }

    /**
     * Getter of the property <tt>executedEvents</tt>
     * @return  Returns the executedEvents.
     * @uml.property  name="executedEvents"
     */
    public long getExecutedEvents()
    {
        return executedEvents;
    }

    /**
     * Setter of the property <tt>executedEvents</tt>
     * @param executedEvents  The executedEvents to set.
     * @uml.property  name="executedEvents"
     */
    public void setExecutedEvents(long executedEvents)
    {
        this.executedEvents = executedEvents;
    }

    /**
     * Getter of the property <tt>outboundEndpoints</tt>
     * @return  Returns the outboundEndpoints.
     * @uml.property  name="outboundEndpoints"
     */
    public List<String> getOutboundEndpoints()
    {
        // Returns the stored list itself, not a copy, or null if the list was never set.
        return outboundEndpoints;
    }

    /**
     * Setter of the property <tt>outboundEndpoints</tt>
     * @param outboundEndpoints  The outboundEndpoints to set.
     * @uml.property  name="outboundEndpoints"
     */
    public void setOutboundEndpoints(List<String> outboundEndpoints)
    {
        // Keeps the caller's list by reference. It must be a serializable list for this object to
        // serialize.
        this.outboundEndpoints = outboundEndpoints;
    }

    /**
     * Getter of the property <tt>componentType</tt>
     * @return  Returns the componentType.
     * @uml.property  name="componentType"
     */
    public String getComponentType()
    {
        return componentType;
    }

    /**
     * Setter of the property <tt>componentType</tt>
     * @param componentType  The componentType to set.
     * @uml.property  name="componentType"
     */
    public void setComponentType(String componentType)
    {
        this.componentType = componentType;
    }
}
