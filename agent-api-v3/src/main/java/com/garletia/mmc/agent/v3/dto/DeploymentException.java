package com.garletia.mmc.agent.v3.dto;

/**
 * A deployment of an application failed on the agent.
 * <p/>
 * The agent sends it to the console, which does not know the Mule runtime's
 * exception classes: built from a cause, it keeps the cause's text and stack trace,
 * not the cause itself, so that it stays serializable on both sides.
 */
public class DeploymentException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        // String.valueOf keeps a null cause from throwing: the message is then "null" and the
        // stack trace stays this exception's own.
        super(String.valueOf(cause));
        if (cause != null) {
            setStackTrace(cause.getStackTrace());
        }
    }
}
