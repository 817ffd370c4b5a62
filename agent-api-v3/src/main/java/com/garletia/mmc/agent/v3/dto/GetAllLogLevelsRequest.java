package com.garletia.mmc.agent.v3.dto;

/**
 * Asks for the log levels set for all loggers of an application.
 */
public class GetAllLogLevelsRequest extends AgentRequest {
    /**
     * A version id of its own, apart from AgentRequest's, covering only this field.
     */
    private static final long serialVersionUID = 1L;

    private String applicationName;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
}
