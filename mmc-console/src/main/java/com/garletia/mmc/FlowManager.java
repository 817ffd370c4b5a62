/*
 * Reads and controls flows on targets given by MuleTargetId, and lists flows for a group or
 * cluster. Single-flow calls pause, start or stop one flow, or start and stop some of its
 * endpoints. The batch forms take a map from target to flow ids, declare no exceptions and return
 * a list of flow ids. Listing calls take forceRefresh or includeDetails flags.
 */
package com.garletia.mmc;

import com.garletia.mmc.agent.v3.exception.FlowNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;

public interface FlowManager {

    Flow getFlow(MuleTargetId target, FlowId flowId, boolean forceRefresh) throws ServerDownException, Exception;

    List<Flow> listFlowsForGroup(String groupId, boolean forceRefresh) throws QueryException, RegistryException,
            org.mule.galaxy.NotFoundException, IOException, AccessException, ServerDownException;

    List<Flow> listFlows(String groupId, MuleTargetId target, boolean includeDetails) throws ServerDownException, Exception;

    List<Flow> listFlows(MuleTargetId target, boolean includeDetails) throws ServerDownException, Exception;

    void pauseFlow(String serverId, FlowId flowId) throws Exception;

    /**
     * Only start takes a timeout, used both here and in the batch startFlows.
     */
    void startFlow(String serverId, FlowId flowId, long timeout) throws Exception;

    void stopFlow(String serverId, FlowId flowId) throws Exception;

    /**
     * Batch calls declare no checked exceptions, so callers must learn about individual flows from
     * the returned list.
     */
    List<FlowId> startFlows(Map<MuleTargetId, List<FlowId>> flows, long timeout);

    List<FlowId> stopFlows(Map<MuleTargetId, List<FlowId>> flows);

    List<FlowId> pauseFlows(Map<MuleTargetId, List<FlowId>> flows);

    List<FlowId> clearFlowStatistics(Map<MuleTargetId, List<FlowId>> flows);

    void setDirtyServer(String serverId);

    /**
     * Clears statistics for the listed flows on one server, addressed by server id rather than
     * MuleTargetId.
     */
    void clearFlowStatistics(String serverId, List<FlowId> toPurge) throws ServerDownException, FlowNotFoundException;

    /**
     * toStart names the endpoints of the given flow to start.
     */
    void startEndpoints(MuleTargetId target, FlowId flowId, List<String> toStart) throws FlowNotFoundException, Exception;

    void stopEndpoints(MuleTargetId target, FlowId flowId, List<String> toStop)  throws FlowNotFoundException, Exception;

    void clearRouterStatistics(MuleTargetId target, List<FlowId> toPurge) throws ServerDownException, FlowNotFoundException, AccessException,
            org.mule.galaxy.NotFoundException, RegistryException, IOException;

    List<Router> getRouters(MuleTargetId target, FlowId flowId) throws FlowNotFoundException, Exception;

    List<Endpoint> getEndpoints(MuleTargetId target, FlowId flowId) throws FlowNotFoundException, Exception;

    List<Flow> listFlowsForCluster(String clusterId, boolean forceRefresh) throws AccessException, org.mule.galaxy.NotFoundException, RegistryException,
            IOException;
}
