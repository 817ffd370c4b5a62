/*
 * Holds an agent's name and description in a serializable bean; each setter stores the given
 * string unchanged, each getter returns it, and both stay null until set.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;

/**
 * A Mule agent running in the Mule context.
 */
public class AgentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
