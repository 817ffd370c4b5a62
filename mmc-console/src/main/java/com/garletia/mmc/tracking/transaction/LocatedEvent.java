/*
 * Pairs a tracked event with the id and name of the server it came from. Only the event is
 * required: the constructor rejects a null event, but stores a null server id or server name as
 * given.
 */
package com.garletia.mmc.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.event.Event;

/**
 * A tracked event with the server it happened on.
 */
public class LocatedEvent {

    private final Event event;
    private final String serverId;
    private final String serverName;

    public LocatedEvent(final Event event, final String serverId, final String serverName) {
        if (event == null) {
            throw new IllegalArgumentException("null event");
        }
        this.event = event;
        this.serverId = serverId;
        this.serverName = serverName;
    }

    public final Event getEvent() {
        return event;
    }

    public final String getServerId() {
        return serverId;
    }

    public final String getServerName() {
        return serverName;
    }

}
