/*
 * Signals a missing service, taking either a plain name or a flow identifier and building the
 * message from it.
 */
package com.garletia.mmc.agent.v2.exception;

import com.garletia.mmc.agent.v2.dto.FlowId;

public class ServiceNotFoundException extends AbstractServiceException {

    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException(String name) {
        super(formatMessage(name));
    }

    public ServiceNotFoundException(FlowId flowId) {
        super(formatMessage(flowId));
    }

    /**
     * If the flow belongs to an application, the message names both, e.g. Service 'orders' of
     * 'shop' not found; otherwise it uses the name-only form.
     */
    private static String formatMessage(FlowId flowId) {
        if (flowId.isDefinedInApplication()) {
            return String.format("Service '%s' of '%s' not found", flowId.getName(), flowId.getApplication());
        }
        return formatMessage(flowId.getName());
    }

    private static String formatMessage(String name) {
        return String.format("Service '%s' not found", name);
    }

}
