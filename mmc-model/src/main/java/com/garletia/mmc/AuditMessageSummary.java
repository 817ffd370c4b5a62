/*
 * Records one message seen while auditing a flow, as a mutable bean: the flow it passed through,
 * short summaries of its payload before and after, when it was seen and how long processing took.
 * Setters store values as given, and nothing is checked or derived.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A message captured while auditing a flow: payload summaries in and out, when, and the processing time in nanoseconds.
 */
public class AuditMessageSummary implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;
    private FlowId flowId;
    private String inPayloadSummary;
    private String outPayloadSummary;
    private long timestamp;
    /**
     * In nanoseconds, so divide by 1,000,000 for milliseconds: a value of 2,500,000 is 2.5 ms.
     */
    private long processingTime;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public FlowId getFlowId()
    {
        return flowId;
    }

    public void setFlowId(FlowId flowId)
    {
        this.flowId = flowId;
    }

    public String getInPayloadSummary()
    {
        return inPayloadSummary;
    }

    public void setInPayloadSummary(String inPayloadSummary)
    {
        this.inPayloadSummary = inPayloadSummary;
    }

    public String getOutPayloadSummary()
    {
        return outPayloadSummary;
    }

    public void setOutPayloadSummary(String outPayloadSummary)
    {
        this.outPayloadSummary = outPayloadSummary;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getProcessingTime()
    {
        return processingTime;
    }

    public void setProcessingTime(long processingTime)
    {
        this.processingTime = processingTime;
    }
}
