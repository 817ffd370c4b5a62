package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.AgentInfo;
import com.garletia.mmc.agent.v3.dto.MuleContextInfo;

import java.util.List;

/**
 * Primary agent facilities version 3 of services. The MuleContextService
 * provides general functionality related to the Mule Context itself.
 */
public interface MuleContextService {

    /**
     * Lists all running Agents for this MuleContext.
     *
     * @return All running Agents for this MuleContext.
     * @throws Exception
     */
    List<AgentInfo> getAgentsRunning() throws Exception;

    /**
     * Information describing the MuleContext.
     */
    MuleContextInfo getInfo() throws Exception;

    /**
     * Enables the Mule agent if the mule agent hasn't been started yet.
     *
     * @throws Exception
     */
    void start() throws Exception;

    /**
     * Disables the Mule agent if the mule agent has already been stopped or
     * isn't in idle state. Further execution of flows might implicitly
     * bring up of thereby restarting the mule agent.
     *
     * @throws Exception
     */
    void stop() throws Exception;

}
