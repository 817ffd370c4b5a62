package com.garletia.common.server;

/**
 * Fired when a server is found up (answering its heartbeat) or down.
 */
public class ServerHealthEvent extends AbstractServerEvent {

    /**
     * True when the server answered its heartbeat, false when it was found down.
     */
    private final boolean up;

    public ServerHealthEvent(String serverId, boolean up) {
        super(serverId);
        this.up = up;
    }

    public boolean isUp() {
        return up;
    }

}
