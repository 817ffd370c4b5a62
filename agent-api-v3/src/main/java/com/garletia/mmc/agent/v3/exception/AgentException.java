package com.garletia.mmc.agent.v3.exception;

/**
 * Superclass for exceptions thrown by services exposed via the Agent.
 */
public class AgentException extends AbstractServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause can be attached here.
     */
    public AgentException(String message) {
        super(message);
    }

}
