/*
 * Describes one endpoint as a serializable bean of plain fields that callers fill through setters
 * and read back unchanged. Nothing is checked or derived here. Strings stay null and flags false
 * until set, and the message count starts at zero.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;

/**
 * An endpoint of a service (inbound or outbound), with its connector, address and state.
 */
public class EndpointInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Free text for the endpoint's kind. Nothing here limits it to inbound or outbound, so readers
     * must accept any value or null.
     */
    private String type;
    private String address;
    private String connector;
    /**
     * A String rather than an enum, so any state text the caller sets is kept as is.
     */
    private String status;
    private boolean filtered;
    private boolean synchronous;
    private boolean tx;
    /**
     * A long that starts at 0 and holds only the count the caller set; nothing here increments it.
     */
    private long routedMessages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public boolean isTx() {
        return tx;
    }

    public void setTx(boolean tx) {
        this.tx = tx;
    }

    public long getRoutedMessages() {
        return routedMessages;
    }

    public void setRoutedMessages(long routedMessages) {
        this.routedMessages = routedMessages;
    }
}
