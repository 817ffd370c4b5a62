/*
 * Contract for auditing service messages: capture them, pause, continue or stop the audit, then
 * read or purge what was captured. Calls are keyed by a uuid, except the capture call.
 */
package com.garletia.mmc.agent.v2.service;

import com.garletia.mmc.agent.v2.dto.AuditMessages;
import com.garletia.mmc.agent.v2.dto.AuditStatus;
import com.garletia.mmc.agent.v2.dto.ServiceAuditMessageHolder;
import com.garletia.mmc.agent.v2.exception.AuditNotEnabledException;

public interface AuditService {

    /**
     * Takes a service name rather than a uuid and declares no checked exception.
     */
    public void captureNextBatch(String serviceName, int size);

    public void pauseServiceAudit(String uuid) throws AuditNotEnabledException;

    public void continueServiceAudit(String uuid) throws AuditNotEnabledException;

    public void stopServiceAudit(String uuid) throws AuditNotEnabledException;

    public AuditMessages getAuditMessages(String uuid) throws AuditNotEnabledException;

    /**
     * Overload that filters by the idFromGreater bound; how the bound is applied is left to
     * implementations.
     */
    public AuditMessages getAuditMessages(String uuid, long idFromGreater) throws AuditNotEnabledException;

    public ServiceAuditMessageHolder getAuditMessage(String uuid, String messageId)
            throws AuditNotEnabledException;

    public void purgeAuditMessages(String uuid) throws AuditNotEnabledException;

    /**
     * Unlike the other uuid calls, it declares no AuditNotEnabledException.
     */
    public AuditStatus getAuditStatus(String uuid);

}
