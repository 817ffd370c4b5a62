/*
 * Server event that carries only a server id, handed to the parent event class.
 */
package com.garletia.console.alert;

import com.garletia.common.server.AbstractServerEvent;

public class ServerAlertEvent extends AbstractServerEvent {
    
    public ServerAlertEvent(String serverId) {
        super(serverId);
    }
    
}
