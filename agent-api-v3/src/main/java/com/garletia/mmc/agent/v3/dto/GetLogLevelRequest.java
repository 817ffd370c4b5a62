package com.garletia.mmc.agent.v3.dto;

/**
 * Asks for the log level of one logger scope of an application.
 */
public class GetLogLevelRequest extends AgentRequest {
    private static final long serialVersionUID = 1L;

    private String applicationName;
    /**
     * Both fields default to null and are sent as given; nothing here requires them to be set.
     */
    private String scope;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
