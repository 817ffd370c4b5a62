package com.garletia.console.alert;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Severity of an alert, from the least to the most severe. The constants have the names of the agent's
 * severities (com.garletia.common.agent.alert.Severity), so one converts to the other with valueOf(name()).
 */
public enum AlertSeverity implements IsSerializable
{
    /**
     * Order runs from least to most severe, so reordering changes ordinal() and compareTo()
     * results. A new constant needs a same-named agent severity, or valueOf(name()) throws
     * IllegalArgumentException.
     */
    INFORMATION("Information"),
    WARNING("Warning"),
    CRITICAL("Critical"),
    FATAL("Fatal");

    private final String name;

    private AlertSeverity(String name)
    {
        this.name = name;
    }

    /**
     * @return the name shown to users and stored in alert notification filters
     */
    public String getName()
    {
        return name;
    }
}
