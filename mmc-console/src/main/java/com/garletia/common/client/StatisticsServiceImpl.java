/*
 * Forwards list calls to the agent statistics service given to the constructor, setting the server
 * id in RemoteContext first.
 */
package com.garletia.common.client;

import com.garletia.common.remoting.RemoteContext;

import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public class StatisticsServiceImpl implements StatisticsService {

    private final com.garletia.common.agent.stats.StatisticsService statisticsService;

    public StatisticsServiceImpl(com.garletia.common.agent.stats.StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    @Override
    public Set<String> list(final String serverId) throws RPCException {

        // Nothing here catches or translates exceptions; whatever the agent throws passes through.
        RemoteContext.setServerId(serverId);

        return statisticsService.list();
    }

}
