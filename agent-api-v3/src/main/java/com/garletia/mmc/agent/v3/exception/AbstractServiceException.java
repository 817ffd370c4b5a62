package com.garletia.mmc.agent.v3.exception;

/**
 * Superclass for all agent exceptions
 */
public abstract class AbstractServiceException extends Exception {

    private static final long serialVersionUID = 1L;
    private String serviceName;

    /**
     * The message is passed straight to Exception and is what getMessage() returns.
     */
    public AbstractServiceException(String serviceMessage) {
        super(serviceMessage);
    }

    /**
     * Get the fully-qualified name of the service that threw this exception
     *
     * @return the fully-qualified name of the service that threw this exception, ex: "com.garletia.mmc.agent.service.impl.ApplicationServiceImpl"
     */
    public String getServiceName() {
        return serviceName;
    }

}
