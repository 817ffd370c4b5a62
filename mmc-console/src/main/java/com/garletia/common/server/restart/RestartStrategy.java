/*
 * Contract for restarting servers, given by id, through a server manager; each implementation
 * chooses the pacing.
 */
package com.garletia.common.server.restart;

import com.garletia.mmc.ServerManager;

import java.util.List;

public interface RestartStrategy {

    void restartServers(ServerManager serverManager, List<String> serverIds);
    
}
