package com.garletia.mmc.agent.v3.exception;

import com.garletia.mmc.agent.v3.dto.FlowId;

/**
 * Exception for situations where the request flow could not be found.
 */
public class FlowNotFoundException extends AbstractServiceException {

    private static final long serialVersionUID = 1L;

    public FlowNotFoundException(FlowId id) {
        // Reads name and application from id, so a null id throws NullPointerException.
        super(String.format("Flow '%s' of '%s' not found", id.getName(), id.getApplication()));
    }

    public FlowNotFoundException(String message) {
        super(message);
    }

}
