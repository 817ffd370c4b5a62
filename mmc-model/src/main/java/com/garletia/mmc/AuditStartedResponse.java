/*
 * Reports the outcome of starting an audit: the flows that were not captured and the integer ids
 * of the audit sessions. Both lists are null until set and are stored and returned without
 * copying.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

public class AuditStartedResponse implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private List<FlowId> flowsNotCaptured;
    private List<Integer> auditSessionIds;

    public List<FlowId> getFlowsNotCaptured()
    {
        return flowsNotCaptured;
    }

    public void setFlowsNotCaptured(List<FlowId> flowsNotCaptured)
    {
        this.flowsNotCaptured = flowsNotCaptured;
    }

    public List<Integer> getAuditSessionIds()
    {
        return auditSessionIds;
    }

    public void setAuditSessionIds(List<Integer> auditSessionIds)
    {
        this.auditSessionIds = auditSessionIds;
    }

}
