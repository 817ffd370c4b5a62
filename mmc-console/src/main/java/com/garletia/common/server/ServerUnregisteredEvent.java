/*
 * Server event carrying only the server id, which it hands to its base class.
 */
package com.garletia.common.server;

public class ServerUnregisteredEvent extends AbstractServerEvent {

    public ServerUnregisteredEvent(String serverId) {
        super(serverId);
    }

}
