/*
 * Carries one page of audit message summaries back to the caller, together with the current audit
 * status and the last received date. The page is a GXT PagingLoadResult, which carries the paging
 * information along with the items.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;

public class AuditMessages implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Stored as a raw long, not a Date, and zero until set.
     */
    private long lastReceivedDate;

    private PagingLoadResult<AuditMessageSummary> messageSummaries;

    private AuditStatus status;

    public long getLastReceivedDate()
    {
        return lastReceivedDate;
    }

    public void setLastReceivedDate(long lastReceivedDate)
    {
        this.lastReceivedDate = lastReceivedDate;
    }

    public PagingLoadResult<AuditMessageSummary> getMessageSummaries()
    {
        return messageSummaries;
    }

    public void setMessageSummaries(PagingLoadResult<AuditMessageSummary> messageSummaries)
    {
        this.messageSummaries = messageSummaries;
    }

    public AuditStatus getStatus()
    {
        return status;
    }

    public void setStatus(AuditStatus status)
    {
        this.status = status;
    }
}
