/*
 * Models one flow on a server or cluster target: its identity, status, HA mode, audit setting,
 * inbound endpoints and the event, error and processing-time counters, kept in plain fields behind
 * getters and setters. Derived views such as isManageable, getFullName, getId and the stripped
 * endpoint list are computed from those fields on each call. Equality and hashing depend only on
 * flowId. ClusterFlowBuilder creates instances of the runtime flow class through its public
 * no-argument constructor, then fills these fields from the node flows.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Flow implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;
    /**
     * Identity of the flow; equals and hashCode use only this field, and getName reads its name.
     */
    private FlowId flowId;
    private String description;
    private boolean favorite;
    private HAMode haMode;
    private AuditStatus auditStatus;
    private String type;
    private FlowStatus status;
    private MuleTargetId muleTargetId;
    private String muleTargetName;
    private long asyncEventsReceived;
    private long syncEventsReceived;
    private long fatalErrors;
    private long executionErrors;
    private long averageProcessingTime;
    private long minProcessingTime;
    private long maxProcessingTime;
    private long totalProcessingTime;
    private long processedEvents;
    private long totalEventsReceived;
    private List<String> inboundEndpoints;

    public FlowId getFlowId()
    {
        return flowId;
    }

    public void setFlowId(FlowId flowId)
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

    public HAMode getHAMode()
    {
        return haMode;
    }

    public void setHAMode(HAMode haMode)
    {
        this.haMode = haMode;
    }

    /**
     * A null auditStatus counts as auditing here, because only DISABLED makes this false.
     */
    public boolean isAuditing()
    {
        return AuditStatus.DISABLED != auditStatus;
    }

    public boolean isAuditFull()
    {
        return AuditStatus.FULL == auditStatus;
    }

    public AuditStatus getAuditStatus()
    {
        return auditStatus;
    }

    public void setAuditStatus(AuditStatus auditStatus)
    {
        this.auditStatus = auditStatus;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public FlowStatus getStatus()
    {
        return status;
    }

    public void setStatus(FlowStatus status)
    {
        this.status = status;
    }

    /**
     * True only when status isn't STOPPED and the HA mode isn't PASSIVE, so RUNNING, STOPPING and
     * PAUSED flows with an active or unset HA mode all qualify.
     */
    public boolean isManageable()
    {
        return (this.status != FlowStatus.STOPPED && this.isActive());
    }

    /**
     * A null haMode counts as active, since only PASSIVE.equals returns true.
     */
    public boolean isActive()
    {
        return !HAMode.PASSIVE.equals(haMode);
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

    /**
     * Returns null when no flowId is set.
     */
    public String getName()
    {
        if(flowId != null)
        {
            return flowId.getName();
        }
        return null;
    }
    
    /**
     * With name orders and target nodeA this gives "orders (nodeA)"; a null part appears as the
     * text null.
     */
    public String getFullName()
    {
        return getName() + " ("+muleTargetName+")";
    }

    /**
     * Joins the target id and flow name with a slash; muleTargetId must be set first or this
     * throws NullPointerException.
     */
    public String getId()
    {
        return this.muleTargetId.getId() + "/" + this.getName();
    }

    public String getServerId()
    {
        return muleTargetId.getId();
    }

    public String getMuleTargetName()
    {
        return muleTargetName;
    }
    
    public void setMuleTargetName(String muleTargetName)
    {
        this.muleTargetName = muleTargetName;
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

    public int getInboundEndpointCount()
    {
        return this.inboundEndpoints != null ? this.inboundEndpoints.size() : 0;
    }

    public List<String> getInboundEndpoints()
    {
        return this.inboundEndpoints;
    }

    private String removeURIPasswordInformation(String uri)
    {
        int protocol = uri.indexOf("://");
        if( protocol >= 0)
        {
            protocol+=3;
            return uri.substring(0, protocol) + uri.substring(protocol).replaceFirst(".*:.*@", "");
        }
        
        return uri;
    }

    /**
     * Builds a fresh list on each call, and a null endpoint list yields an empty list.
     */
    public List<String> getInboundEndpointsStripAuthInfo()
    {
        List<String> strippedEndpoints = new ArrayList<String>();

        if (inboundEndpoints != null)
        {
            for (String endpoint : inboundEndpoints)
            {
                strippedEndpoints.add(removeURIPasswordInformation(endpoint));
            }
        }
        return strippedEndpoints;
    }

    /**
     * Stores the given list itself; ClusterFlowBuilder passes the first node flow's list here, so
     * the cluster flow and that node flow share one list.
     */
    public void setInboundEndpoints(List<String> inboundEndpoints)
    {
        this.inboundEndpoints = inboundEndpoints;
    }

    public MuleTargetId getMuleTargetId()
    {
        return this.muleTargetId;
    }

    public void setMuleTargetId(MuleTargetId muleTargetId)
    {
        this.muleTargetId = muleTargetId;
    }

    @Override
    public int hashCode()
    {
        // Hashes only flowId, matching equals; a null flowId gives 7 * 79 = 553.
        int hash = 7;
        hash = 79 * hash + (this.flowId != null ? this.flowId.hashCode() : 0);
        return hash;
    }



    @Override
    public boolean equals(Object object)
    {
        // Compares flowIds only, ignoring target, counters and status, so a node flow and its
        // cluster flow built from it are equal.
        if (!(object instanceof Flow))
        {
            return false;
        }
        return ((Flow)object).flowId.equals(this.flowId);
    }
}
