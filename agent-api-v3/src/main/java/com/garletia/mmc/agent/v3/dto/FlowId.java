package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

/**
 * Identifies a flow: its name and, when the flow is defined in an application,
 * the application's name.
 * <p/>
 * Two ids are equal when both their names and their applications are equal, so that
 * ids can key the maps the agent and the console keep per flow.
 */
public class FlowId implements Serializable {
    private static final long serialVersionUID = 1L;

    private String application;
    private String name;

    public FlowId() {
    }

    public FlowId(String name) {
        this.name = name;
    }

    public FlowId(String application, String name) {
        this.application = application;
        this.name = name;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefinedInApplication() {
        return application != null;
    }

    @Override
    public int hashCode() {
        // Uses both fields, as equals does, so ids differing only by application usually hash
        // apart; both null gives 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (application == null ? 0 : application.hashCode());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof FlowId)) {
            return false;
        }
        FlowId other = (FlowId) object;
        // A null field equals only null, so FlowId("a") and FlowId("app", "a") are different keys.
        return (name == null ? other.name == null : name.equals(other.name))
                && (application == null ? other.application == null : application.equals(other.application));
    }

    /**
     * Returns the flow id in a readable format, with the application name if the flow
     * is defined in an application.
     */
    @Override
    public String toString() {
        if (isDefinedInApplication()) {
            // String.valueOf prints a null name as "null" instead of throwing; application
            // "orders" and name "sync" give "sync (orders)".
            return new StringBuilder(String.valueOf(name)).append(" (").append(application).append(")").toString();
        }
        return String.valueOf(name);
    }
}
