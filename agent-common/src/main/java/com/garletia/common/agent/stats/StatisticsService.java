/*
 * Declares listing statistic names, building a JFreeChart XY dataset for one statistic, and
 * fetching recent values for several.
 */
package com.garletia.common.agent.stats;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.DefaultTableXYDataset;

public interface StatisticsService {

	Set<String> list();

	DefaultTableXYDataset getDataset(String statistic, Map<String, String> aliases);

	Map<String, Long> getRecentValues(List<String> statistics);

}
