package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.GetAllLogLevelsReply;
import com.garletia.mmc.agent.v3.dto.GetAllLogLevelsRequest;
import com.garletia.mmc.agent.v3.dto.GetLogLevelReply;
import com.garletia.mmc.agent.v3.dto.GetLogLevelRequest;
import com.garletia.mmc.agent.v3.dto.SetLogLevelReply;
import com.garletia.mmc.agent.v3.dto.SetLogLevelRequest;

/**
 * Logging management facility.
 */
public interface ApplicationLogService {

    /**
     * Retrieves the level of the log specified by applicationName
     */
    GetLogLevelReply getLogLevel(GetLogLevelRequest getLogLevelRequest);

    /**
     * Sets the level of the log specified by applicationName
     */
    SetLogLevelReply setLogLevel(SetLogLevelRequest setLogLevelRequest);

    /**
     * Retrieves the effective log level of all loggers in the system.
     */
    GetAllLogLevelsReply getAllLogLevels(GetAllLogLevelsRequest logLevelRequest);

}
