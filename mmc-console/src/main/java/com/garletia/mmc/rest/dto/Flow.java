/*
 * Holds the state and statistics of one flow on one server for REST output: identity (an id string
 * plus a com.garletia.mmc.FlowId), descriptive fields, HA mode, audit status, flow status, and
 * long counters for events, errors and processing times. Each accessor stores or returns its value
 * as is and none derives one figure from another, so whoever fills the object must keep totals,
 * averages, minimum and maximum consistent. Two endpoint lists are kept side by side, and only one
 * of them reaches JSON.
 */
package com.garletia.mmc.rest.dto;

import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.FlowStatus;
import com.garletia.mmc.HAMode;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Flow
{
    /**
     * A plain string set separately from flowId; nothing here ties the two together.
     */
    private String id;
    /**
     * Written fully qualified because the simple name FlowId in this package resolves to the local
     * FlowId class.
     */
    private com.garletia.mmc.FlowId flowId;
    private String description;
    private boolean favorite;
    private HAMode haMode;
    private AuditStatus auditStatus;
    private String type;
    private FlowStatus status;
    private String serverId;
    private String serverName;

    /**
     * The counters default to 0, so a statistic that was never set cannot be told apart from a
     * real zero.
     */
    private long asyncEventsReceived;
    private long syncEventsReceived;
    private long fatalErrors;
    private long executionErrors;
    /**
     * For example, setting totalProcessingTime to 300 and processedEvents to 3 leaves this field
     * at whatever was set, or 0 if nothing was set, rather than 100.
     */
    private long averageProcessingTime;
    private long minProcessingTime;
    private long maxProcessingTime;
    private long totalProcessingTime;
    private long processedEvents;    
    private long totalEventsReceived;
    private List<String> inboundEndpoints;
    private List<String> inboundEndpointsStripAuthInfo;
    
    public com.garletia.mmc.FlowId getFlowId()
    {
        return flowId;
    }

    public void setFlowId(com.garletia.mmc.FlowId flowId)
    {
        this.flowId = flowId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
    
    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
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

    public long getFatalErrors()
    {
        return fatalErrors;
    }

    public void setFatalErrors(long fatalErrors)
    {
        this.fatalErrors = fatalErrors;
    }

    public long getExecutionErrors()
    {
        return executionErrors;
    }

    public void setExecutionErrors(long executionErrors)
    {
        this.executionErrors = executionErrors;
    }

    public long getAverageProcessingTime()
    {
        return averageProcessingTime;
    }

    public void setAverageProcessingTime(long averageProcessingTime)
    {
        this.averageProcessingTime = averageProcessingTime;
    }

    public long getMinProcessingTime()
    {
        return minProcessingTime;
    }

    public void setMinProcessingTime(long minProcessingTime)
    {
        this.minProcessingTime = minProcessingTime;
    }

    public long getMaxProcessingTime()
    {
        return maxProcessingTime;
    }

    public void setMaxProcessingTime(long maxProcessingTime)
    {
        this.maxProcessingTime = maxProcessingTime;
    }

    public long getTotalProcessingTime()
    {
        return totalProcessingTime;
    }

    public void setTotalProcessingTime(long totalProcessingTime)
    {
        this.totalProcessingTime = totalProcessingTime;
    }

    public long getProcessedEvents()
    {
        return processedEvents;
    }

    public void setProcessedEvents(long processedEvents)
    {
        this.processedEvents = processedEvents;
    }

    public long getTotalEventsReceived()
    {
        return totalEventsReceived;
    }

    public void setTotalEventsReceived(long totalEventsReceived)
    {
        this.totalEventsReceived = totalEventsReceived;
    }

    /**
     * Excluded from JSON in both directions, so this list is available only to Java callers.
     */
    @JsonIgnore
    public List<String> getInboundEndpoints()
    {
        return inboundEndpoints;
    }

    @JsonIgnore
    public void setInboundEndpoints(List<String> inboundEndpoints)
    {
        this.inboundEndpoints = inboundEndpoints;
    }

    /**
     * Serialized under the name inboundEndpoints, so JSON clients see this list in place of the
     * one returned by getInboundEndpoints.
     */
    @JsonProperty("inboundEndpoints")
    public List<String> getInboundEndpointsStripAuthInfo()
    {
        return inboundEndpointsStripAuthInfo;
    }

    /**
     * An inboundEndpoints property in incoming JSON is stored here, not in inboundEndpoints. The
     * list is kept as given, with no change to its entries.
     */
    @JsonProperty("inboundEndpoints")
    public void setInboundEndpointsStripAuthInfo(List<String> inboundEndpoints)
    {
        this.inboundEndpointsStripAuthInfo = inboundEndpoints;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setStatus(FlowStatus status)
    {
        this.status = status;
    }

    public FlowStatus getStatus()
    {
        return status;
    }

    public void setHaMode(HAMode haMode)
    {
        this.haMode = haMode;
    }

    public HAMode getHaMode()
    {
        return haMode;
    }

    public void setAuditStatus(AuditStatus auditStatus)
    {
        this.auditStatus = auditStatus;
    }

    public AuditStatus getAuditStatus()
    {
        return auditStatus;
    }

}
