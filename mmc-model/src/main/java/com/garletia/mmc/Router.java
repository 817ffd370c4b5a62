/*
 * Mutable serializable record for one router. It holds the router's name, its counters for
 * recorded, routed, not routed and caught messages, the endpoints attached to it, and whether it
 * is inbound.
 */
package com.garletia.mmc;

import java.io.Serializable;
import java.util.List;

/**
 * No constructor is declared, so a new instance starts with a null name and endpoint list, zero
 * counters and inbound false until the setters fill them.
 */
public class Router implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private long totalRecorded;
    private long totalRouted;
    private long notRouted;
    private long caughtMessages;
    private List<Endpoint> endpoints;
    private boolean inbound;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public long getTotalRecorded() {
        return totalRecorded;
    }
    
    public void setTotalRecorded(long totalRecorded) {
        this.totalRecorded = totalRecorded;
    }
    
    public long getTotalRouted() { return totalRouted;
    }
    
    public void setTotalRouted(long totalRouted) {
        this.totalRouted = totalRouted;
    }
    
    public long getNotRouted() {
        return notRouted;
    }
    
    public void setNotRouted(long notRouted) {
        this.notRouted = notRouted;
    }
    
    public long getCaughtMessages() {
        return caughtMessages;
    }
    
    public void setCaughtMessages(long caughtMessages) {
        this.caughtMessages = caughtMessages;
    }

    public List<Endpoint> getEndpoints() {
        return endpoints;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through
     * getEndpoints.
     */
    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    
    public boolean isInbound() {
        return inbound;
    }

    
    public void setInbound(boolean inbound) {
        this.inbound = inbound;
    }
    
    
}
