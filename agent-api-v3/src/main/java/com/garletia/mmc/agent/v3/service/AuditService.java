package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.AuditMessageHolder;
import com.garletia.mmc.agent.v3.dto.AuditMessages;
import com.garletia.mmc.agent.v3.dto.AuditStatus;
import com.garletia.mmc.agent.v3.dto.FlowId;
import com.garletia.mmc.agent.v3.exception.AuditNotEnabledException;

import java.util.Map;

/**
 * Exposes the runtime audit feature.
 */
public interface AuditService {

    /**
     * Configures the audit to capture the given amount of events.
     * 
     * @param flowId - flow identifier.
     * @param numMessagesToCapture - number of events to capture.
     */
    void captureNextBatch(FlowId flowId, int numMessagesToCapture);

    /**
     * Pauses the audit for the given flow.
     * 
     * @param flowId - flow identifier.
     * @throws AuditNotEnabledException If audit is not enabled.
     */
    void pause(FlowId flowId) throws AuditNotEnabledException;

    /**
     * Continues the audit for the given flow.
     * 
     * @param flowId - flow identifier.
     * @throws AuditNotEnabledException If audit is not enabled.
     */
    void continueAudit(FlowId flowId) throws AuditNotEnabledException;

    /**
     * Stops the audit for the given flow. Remaining messages are discarded.
     * 
     * @param flowId - flow identifier.
     * @throws AuditNotEnabledException If audit is not enabled.
     */
    void stop(FlowId flowId) throws AuditNotEnabledException;

    /**
     * Gets all audited messages for the given flow.
     * 
     * @param flowId - flow identifier.
     * @return Audited messages.
     * @throws AuditNotEnabledException If audit is not enabled.
     */
    AuditMessages getMessages(FlowId flowId) throws AuditNotEnabledException;

    /**
     * Gets audited messages for the given flow from the given offset on.
     * 
     * @param flowId - flow identifier.
     * @param offset - message offset.
     * @return Audited messages.
     * @throws AuditNotEnabledException If audit is not enabled.
     */

    AuditMessages getMessages(FlowId flowId, long offset) throws AuditNotEnabledException;

    /**
     * Gets all messages for the flows given.
     * 
     * @param messagesByFlow - set of flows with initial offsets.
     * @return Audited messages for each flow.
     * @throws AuditNotEnabledException If audit is not enabled.
     */
    Map<FlowId, AuditMessages> getMessages(Map<FlowId, Long> messagesByFlow) throws AuditNotEnabledException;

    /**
     * Gets the message with the given id for the given flow.
     * 
     * @param flowId - flow identifier.
     * @param id - message identifier.
     * @return Audit message.
     * @throws AuditNotEnabledException If audit is not enabled.
     */
    AuditMessageHolder getMessage(FlowId flowId, String id) throws AuditNotEnabledException;

    /**
     * Clears audit messages for the given flow.
     * 
     * @param flowId - flow identifier.
     * @throws AuditNotEnabledException If audit is not enabled.
     */
    void purgeMessages(FlowId flowId) throws AuditNotEnabledException;

    /**
     * Gets the current audit status for the given flow.
     * 
     * @param flowId - flow identifier.
     * @return audit status for the given flow.
     */
    AuditStatus getStatus(FlowId flowId);

}
