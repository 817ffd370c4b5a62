package org.mule.galaxy.ee.common.charts;

/**
 * The used memory of one of a server's memory pools ("Total" for the whole heap), on a byte scale up to the
 * pool's maximum when known.
 */
public class MemoryUsageChart extends AbstractChartImage {

    /**
     * The provider id is this prefix plus the pool name, e.g. "memory.pool.Total".
     */
    protected static final String PROVIDER_PREFIX = "memory.pool.";

    private final String memoryPool;
    private final Long maxMemory;

    public MemoryUsageChart(String serverId, String memoryPool, Long maxMemory) {
        // A chart for one server, not an aggregate.
        this(serverId, false, memoryPool, maxMemory);
    }

    public MemoryUsageChart(String id, boolean aggregate, String memoryPool, Long maxMemory) {
        super(id, aggregate);
        this.memoryPool = memoryPool;
        this.maxMemory = maxMemory;
    }

    @Override
    protected ChartBuilder urlBuilder() {
        ChartBuilder result = super.urlBuilder()
                                   .currentSize()
                                   .noLegend()
                                   .yRangeType("memory")
                                   .provider(PROVIDER_PREFIX + memoryPool);
        // Only a known positive maximum caps the y axis; a null or zero maximum leaves the range
        // to the chart.
        if (maxMemory != null && maxMemory.longValue() > 0) {
            result.yRangeMax(maxMemory.longValue());
        }
        return result;
    }

    public String getMemoryPool() {
        return memoryPool;
    }

    public String getToolTipText() {
        return "Memory used: " + memoryPool;
    }
}
