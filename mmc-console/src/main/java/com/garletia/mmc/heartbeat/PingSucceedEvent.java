package com.garletia.mmc.heartbeat;

import com.garletia.common.agent.Update;

import java.util.Set;

/**
 * Event fired when a ping success occurs.
 */
public class PingSucceedEvent extends AbstractPingEvent
{
    private final Set<Update> updates;

    /**
     * Always reports UP and carries the updates returned by the ping.
     */
    public PingSucceedEvent(String serverId, Set<Update> updates)
    {
        super(serverId, Status.UP);
        this.updates = updates;
    }

    /**
     * @return the set of {@link Update}s obtained from the ping
     */
    public final Set<Update> getUpdates()
    {
        return updates;
    }
}
