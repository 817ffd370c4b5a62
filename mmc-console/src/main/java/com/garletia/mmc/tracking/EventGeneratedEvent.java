/*
 * Server event carrying only the server id passed to its constructor.
 */
package com.garletia.mmc.tracking;

import com.garletia.common.server.AbstractServerEvent;

public class EventGeneratedEvent extends AbstractServerEvent {

    public EventGeneratedEvent(String serverId) {
        super(serverId);
    }

}
