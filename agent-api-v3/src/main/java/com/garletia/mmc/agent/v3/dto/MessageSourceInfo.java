/*
 * Holds a flow's message source type as a serializable string; EndpointInfo extends this class and
 * inherits the field.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

/**
 * The message source of a flow.
 */
public class MessageSourceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
