/*
 * Adds three exception texts to the fields inherited from AlertInfo. All three are plain strings
 * set and read through the accessors, so this class holds no Throwable, only its text.
 */
package com.garletia.mmc.agent.v2.dto;

import com.garletia.common.agent.alert.AlertInfo;

/**
 * An alert raised for an exception, with its message, full message and root cause.
 */
public class ExceptionAlertInfo extends AlertInfo {
    /**
     * Each serializable class in a hierarchy has its own version id, so this one is separate from
     * any id declared in AlertInfo.
     */
    private static final long serialVersionUID = 1L;

    private String message;
    private String fullMessage;
    private String rootCause;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public void setFullMessage(String fullMessage) {
        this.fullMessage = fullMessage;
    }

    public String getRootCause() {
        return rootCause;
    }

    public void setRootCause(String rootCause) {
        this.rootCause = rootCause;
    }
}
