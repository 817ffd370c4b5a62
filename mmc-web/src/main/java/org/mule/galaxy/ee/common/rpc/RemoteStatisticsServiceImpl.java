/*
 * Server-side implementation that passes the target string, named serverId here, unchanged to a
 * StatisticsService supplied at construction and returns that service's set.
 */
package org.mule.galaxy.ee.common.rpc;

import com.garletia.common.client.StatisticsService;

import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public class RemoteStatisticsServiceImpl implements RemoteStatisticsService {

    /**
     * Final and set only by the constructor, so the delegate never changes after construction.
     */
    private final StatisticsService statisticsService;

    public RemoteStatisticsServiceImpl(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    @Override
    public Set<String> list(String serverId) throws RPCException {
        return statisticsService.list(serverId);
    }

}
