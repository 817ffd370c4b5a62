/*
 * Base checked exception for service errors, where each subclass builds its message text before
 * passing it to the constructor.
 */
package com.garletia.mmc.agent.v2.exception;

public abstract class AbstractServiceException extends Exception {

    private static final long serialVersionUID = 1L;
    private String serviceName;

    public AbstractServiceException(String message) {
        super(message);
    }

    public String getServiceName() {
        return serviceName;
    }

}
