/*
 * Contract for querying the Mule context, listing running agents, and starting or stopping the
 * context.
 */
package com.garletia.mmc.agent.v2.service;

import com.garletia.mmc.agent.v2.dto.AgentInfo;
import com.garletia.mmc.agent.v2.dto.MuleContextInfo;

import java.util.List;

public interface MuleContextService {

    public List<AgentInfo> getAgentsRunning() throws Exception;

    public MuleContextInfo getInfo() throws Exception;

    /**
     * Each method may throw any checked exception.
     */
    public void start() throws Exception;

    public void stop() throws Exception;

}
