/*
 * Returns the level found for one logger scope of an application as three strings. It extends
 * AgentReply, so it travels as an agent reply.
 */
package com.garletia.mmc.agent.v3.dto;

/**
 * The log level of one logger scope of an application.
 */
public class GetLogLevelReply extends AgentReply {
    private static final long serialVersionUID = 1L;

    private String applicationName;
    private String scope;
    /**
     * Held as text rather than an enum, so any level name the reply carries passes through as is.
     */
    private String logLevel;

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

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }
}
