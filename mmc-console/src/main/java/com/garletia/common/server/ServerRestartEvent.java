/*
 * Server event carrying only the server id, which it hands to its base class.
 */
package com.garletia.common.server;

public class ServerRestartEvent extends AbstractServerEvent {

    public ServerRestartEvent(String serverId) {
        super(serverId);
    }

}
