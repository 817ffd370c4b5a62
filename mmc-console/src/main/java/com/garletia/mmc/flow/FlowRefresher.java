package com.garletia.mmc.flow;

import com.garletia.mmc.Flow;
import com.garletia.mmc.ServerDownException;

import java.util.List;

/**
 * Synchronously retrieve the flow information contained in a Server, if possible
 *
 * @see com.garletia.mmc.flow.FlowCache
 */
public interface FlowRefresher {

    /**
     * userId may be null on event-driven refreshes. FlowCache caches the returned list as it is.
     */
    List<Flow> getRemoteFlows(String userId, String serverId) throws ServerDownException, Exception;

}
