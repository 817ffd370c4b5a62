package com.garletia.mmc.agent.v3.service;

import com.garletia.common.agent.Update;

import java.util.Set;

/**
 * Status service for agent and external application integration.
 */
public interface StatusService {

    /**
     * A simple ping to pull the current status information for registered
     * {@link com.garletia.mmc.agent.v3.dto.MuleContextInfo}
     *
     * @return set of Updates. Empty set if nothing changed.
     * @throws Exception
     */
    Set<Update> ping() throws Exception;

}
