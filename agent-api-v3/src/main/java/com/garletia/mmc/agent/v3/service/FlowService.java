package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.EndpointInfo;
import com.garletia.mmc.agent.v3.dto.FlowId;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.RouterInfo;
import com.garletia.mmc.agent.v3.exception.FlowNotFoundException;

import java.util.List;

/**
 * Exposes a set of flow-specific operations that are available via the Agent.
 */
public interface FlowService {

    /**
     * Returns specific information about a flow identified with a
     * {@link FlowId}.
     *
     * @param flowId Flow identifier.
     * @return Specific information about a flow identified with a
     * {@link FlowId}, or null if no such flow exits.
     */
    FlowInfo getFlow(FlowId flowId) throws FlowNotFoundException;

    /**
     * Lists all deployed flows within an Application.
     *
     * @param applicationName Application name.
     * @return Information on all deployed flows inside an Application.
     */
    List<FlowInfo> getFlows(String applicationName);

    /**
     * Lists all deployed flows within a Mule agent.
     *
     * @return Information on all deployed flows inside a Mule agent.
     */
    List<FlowInfo> getFlows();

    /**
     * Returns a flow's message source information identified with a
     * {@link FlowId}.
     *
     * @param flowId Flow identifier.
     * @return Flow's message source information identified with a
     * {@link FlowId}, or null if no such flow exits.
     */
    EndpointInfo getMessageSource(FlowId flowId) throws FlowNotFoundException;

    /**
     * Returns the flow's message processors identified with a
     * {@link FlowId}.
     *
     * @param flowId Flow identifier.
     * @return The flow's message processors identified with a
     * {@link FlowId}, or null if no such flow exits.
     */
    List<EndpointInfo> getMessageProcessors(FlowId flowId) throws FlowNotFoundException;

    /**
     * Returns the flow's routers identified with a
     * {@link FlowId}.
     *
     * @param flowId Flow identifier.
     * @return The flow's routers identified with a
     * {@link FlowId}, or null if no such flow exits.
     */
    List<RouterInfo> getRouters(FlowId flowId) throws FlowNotFoundException;

    /**
     * Starts listening on a flow.
     *
     * @param flowId Flow identifier.
     */
    void start(FlowId flowId) throws FlowNotFoundException;

    /**
     * Pauses a flow if it's not already paused.
     * Once paused, any transport, such as the HTTP listener, that
     * connects to the flow will receive an error until it's back
     * up and running..
     *
     * @param flowId Flow identifier.
     */
    void pause(FlowId flowId) throws FlowNotFoundException;

    /**
     * Stops a flow if it's not already stopped. Once stopped, to start the
     * flow again an explicit call to
     * {@link FlowService#start(FlowId)} is required.
     *
     * @param flowId Flow identifier.
     */
    void stop(FlowId flowId) throws FlowNotFoundException;


    /**
     * Starts inbound endpoints for given flow. Will throw exception if
     * flow is not started.
     *
     * @param flowId        Flow identifier.
     * @param endpointNames Flow inbound endpoints (case sensitive).
     * @throws FlowNotFoundException
     * @throws Exception
     */
    void startEndpoints(FlowId flowId, List<String> endpointNames) throws FlowNotFoundException, Exception;


    /**
     * Stops inbound endpoints for given flow. Will throw exception if
     * flow is not started.
     *
     * @param flowId        Flow identifier.
     * @param endpointNames Flow inbound endpoints (case sensitive).
     */
    void stopEndpoints(FlowId flowId, List<String> endpointNames) throws FlowNotFoundException, Exception;

    /**
     * Resets all statistics for a flow if the
     * given flow isn't stopped.
     *
     * @param flowId Flow identifier.
     */
    void clearStatistics(FlowId flowId) throws FlowNotFoundException;

    /**
     * Resets all fan-thru and fan-out statistics for routers of a flow if
     * the given flow isn't stopped.
     *
     * @param flowId Flow identifier.
     */
    void clearRouterStatistics(FlowId flowId) throws FlowNotFoundException;

    /**
     * Gets all transport endpoint information for a given flow.
     *
     * @param flowId Flow identifier.
     * @return All endpoint information for a flow.
     * @throws FlowNotFoundException
     */
    List<EndpointInfo> getEndpoints(FlowId flowId) throws FlowNotFoundException;

}
