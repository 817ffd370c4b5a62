package com.garletia.mmc;

/**
 * Exception thrown when a deployment fails.
 */
public class DeploymentException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Create a new DeploymentException instance
     */
    public DeploymentException(String cause) 
    {
        // The string becomes the exception message, not a chained Throwable cause.
        super(cause);
    }
}
