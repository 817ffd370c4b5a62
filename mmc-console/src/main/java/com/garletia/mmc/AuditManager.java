/*
 * Controls message auditing of single flows, each addressed by server id and flow id, and reads
 * the messages captured. Most operations declare AuditNotEnabledException; getStatus, getAuditTTL,
 * getAuditedFlows and cancelScheduledTimers do not. Messages are read incrementally after a given
 * sequence number, for one flow or for several at once.
 */
package com.garletia.mmc;

import com.garletia.mmc.agent.v3.exception.AuditNotEnabledException;

import java.util.List;
import java.util.Map;

public interface AuditManager {

    AuditMessageHolder getMessage(String serverId, FlowId flowId, String messageId) throws AuditNotEnabledException;
    
    /**
     * Only messages after afterSequenceNumber are returned, so a caller can pass the last number
     * it saw to page forward.
     */
    AuditMessages getMessages(String serverId, FlowId flowId, long afterSequenceNumber) throws AuditNotEnabledException;
    
    /**
     * Batch form of the call above: each flow id maps to its own after-sequence number, and the
     * results come back keyed by flow id.
     */
    Map<FlowId, AuditMessages> getMessages(String serverId, Map<FlowId, Long> flowsWithAfterSequenceNumber) throws AuditNotEnabledException;
    
    AuditStatus getStatus(String serverId, FlowId flowId);

    void captureNextBatch(String serverId, FlowId flowId) throws AuditNotEnabledException;

    void pause(String serverId, FlowId flowId) throws AuditNotEnabledException;
    
    void continueAudit(String serverId, FlowId flowId) throws AuditNotEnabledException;

    void stop(String serverId, FlowId flowId, boolean purge) throws AuditNotEnabledException;

    /**
     * Timer ids are Integers, the same type that start returns.
     */
    void cancelScheduledTimers(List<Integer> timers);

    void purgeMessages(String serverId, FlowId flowId) throws AuditNotEnabledException;

    Long getAuditTTL(String serverId, FlowId flowId);
    
    /**
     * Starts auditing a flow with the given batch size.
     */
    Integer start(String serverId, FlowId flowId, long batchSize) throws AuditNotEnabledException;

    List<ServerFlowId> getAuditedFlows();

}
