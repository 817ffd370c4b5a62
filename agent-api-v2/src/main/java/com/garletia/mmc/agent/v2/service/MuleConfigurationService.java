/*
 * Contract for reading Mule configuration details as a single info object.
 */
package com.garletia.mmc.agent.v2.service;

import com.garletia.mmc.agent.v2.dto.MuleConfigurationInfo;

public interface MuleConfigurationService {

    public MuleConfigurationInfo getInfo() throws Exception;

}
