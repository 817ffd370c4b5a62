package com.garletia.common.server;

import org.mule.galaxy.event.GalaxyEvent;

/**
 * Base of the events about one registered server, named by its registry id.
 */
public abstract class AbstractServerEvent extends GalaxyEvent {

    /**
     * The registry id of the server; it is not checked for null.
     */
    private final String serverId;

    protected AbstractServerEvent(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

}
