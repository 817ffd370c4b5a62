package com.garletia.common.agent.stats.collectors;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Samples the used memory of each memory pool of this JVM as {@code memory.pool.<pool name>}, and that of the whole
 * heap as {@code memory.pool.Total}: the statistics of the console's memory usage charts.
 */
public class MemoryStatsCollectorBean extends BaseStatsCollectorBean {

    private static final String STAT_PREFIX = "memory.pool.";

    @Override
    protected void collect() throws Exception {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage usage = pool.getUsage();
            // Pools that are no longer valid report no usage and are skipped.
            if (usage != null) {
                buildAbsoluteStats(STAT_PREFIX + pool.getName(), usage.getUsed());
            }
        }
        // The total covers the heap only, so it is less than the sum of all pools when non-heap
        // pools are listed.
        buildAbsoluteStats(STAT_PREFIX + "Total", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
    }
}
