package com.garletia.mmc.agent.v3.exception;

import com.garletia.mmc.agent.v3.dto.FlowId;

/**
 * Indicates that the requested operation can't be performed because audit is not enabled. 
 */
public class AuditNotEnabledException extends AbstractServiceException {

    private static final long serialVersionUID = 1L;

    public AuditNotEnabledException(FlowId flowId) {
        // The flow is printed through %s, so a null flowId appears as "null".
        super(String.format("Audit not enabled for flow %s", flowId));

    }

}
