/*
 * A server event that carries only a server id, which it passes to the parent class.
 */
package com.garletia.mmc.events;

import com.garletia.common.server.AbstractServerEvent;

public class ServerStatusChangedEvent extends AbstractServerEvent {

    public ServerStatusChangedEvent(String serverId) {
        super(serverId);
    }

}
