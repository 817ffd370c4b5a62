package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.MuleConfigurationInfo;

/**
 * Configuration Service used to retrieve Configuration information from the agent
 */
public interface MuleConfigurationService {

    /**
     * Gets Mule Configuration Info
     */
    MuleConfigurationInfo getInfo() throws Exception;

}
