package com.garletia.mmc.heartbeat;

import com.garletia.common.server.AbstractServerEvent;

/**
 * Super type for all events related to the Ping process.
 */
public abstract class AbstractPingEvent extends AbstractServerEvent
{
    public enum Status
    {
        UP,
        DOWN
    }

    /**
     * UP for a successful ping, DOWN for a failed one. It is fixed at construction by the
     * subclass.
     */
    private final Status status;

    public AbstractPingEvent(String serverId, Status status)
    {
        super(serverId);
        this.status = status;
    }

    /**
     * @return {@link Status} of the related server
     */
    public final Status getStatus()
    {
        return status;
    }

}
