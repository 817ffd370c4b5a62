package com.garletia.mmc.agent.v3.exception;

/**
 * Represents an error when interacting with the Cluster Node API.
 */
public class ClusterNodeException extends AbstractServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause can be attached here.
     */
    public ClusterNodeException(String message) {
        super(message);
    }

}
