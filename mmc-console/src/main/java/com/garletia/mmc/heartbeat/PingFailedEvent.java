package com.garletia.mmc.heartbeat;

/**
 * Event fired when a ping failure occurs.
 */
public class PingFailedEvent extends AbstractPingEvent
{
    /**
     * Always reports DOWN and carries only the server id, no updates.
     */
    public PingFailedEvent(String serverId)
    {
        super(serverId, Status.DOWN);
    }
}
