/*
 * Server event carrying only the server id, which it hands to its base class.
 */
package com.garletia.common.server;

public class ServerRegisteredEvent extends AbstractServerEvent {

    public ServerRegisteredEvent(String serverId) {
        super(serverId);
    }

}
