/*
 * Signals a service whose audit is not enabled, with the service name placed in the message.
 */
package com.garletia.mmc.agent.v2.exception;

public class AuditNotEnabledException extends AbstractServiceException {

    private static final long serialVersionUID = 1L;

    public AuditNotEnabledException(String serviceName) {
        super(String.format("Audit not enabled for service %s", serviceName));
    }

}
