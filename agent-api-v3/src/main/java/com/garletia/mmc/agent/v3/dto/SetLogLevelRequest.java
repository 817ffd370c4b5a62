/*
 * Asks the agent to apply a list of level assignments to loggers of one application. The request
 * starts with an empty list that callers can add to or replace.
 */
package com.garletia.mmc.agent.v3.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks to set the log levels of logger scopes of an application.
 */
public class SetLogLevelRequest extends AgentRequest {
    private static final long serialVersionUID = 1L;

    private String applicationName;
    private List<LogLevelAssignment> logLevelAssignments;

    public SetLogLevelRequest() {
        // Starting with an empty list lets callers add to it directly on a new request, though
        // setLogLevelAssignments can still replace it with null.
        this.logLevelAssignments = new ArrayList<LogLevelAssignment>();
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public List<LogLevelAssignment> getLogLevelAssignments() {
        return logLevelAssignments;
    }

    public void setLogLevelAssignments(List<LogLevelAssignment> logLevelAssignments) {
        this.logLevelAssignments = logLevelAssignments;
    }
}
