package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.ApplicationStatistics;

/**
 * Primary agent facilities version 3 of services. The Statistics Service
 * provides Statistics related functionality based on the Mule Context.
 */
public interface StatisticsService extends com.garletia.common.agent.stats.StatisticsService {

    /**
     * Reads all statistics at once.
     * <p/>
     * This is rather inefficient. Read them separately at spaced intervals.
     *
     * @return The stats of the Mule application.
     */
    public ApplicationStatistics getStatisticsOverview();

}
