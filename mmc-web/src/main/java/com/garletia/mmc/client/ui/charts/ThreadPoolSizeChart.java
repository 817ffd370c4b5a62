/*
 * Describes the thread pool size chart for one server, built directly on AbstractChartImage rather
 * than the flow base, so it takes a plain server id and adds no cluster aggregation of its own.
 */
package com.garletia.mmc.client.ui.charts;

import org.mule.galaxy.ee.common.charts.AbstractChartImage;

public class ThreadPoolSizeChart extends AbstractChartImage {
    protected final static String PROVIDER_NAME = "threadpool_size";
    private final String threadPoolName;

    public ThreadPoolSizeChart(String serverId, String threadPoolName) {
        super(serverId, false);
        this.threadPoolName = threadPoolName;
    }

    @Override
    protected ChartBuilder urlBuilder() {
        // The pool name goes into the series as given, without the query-string encoding the flow
        // charts apply.
        return super.urlBuilder()
                    .currentSize()
                    .noLegend()
                    .seriesParam(getThreadPoolName())
                    .provider(getProvider());
    }

    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public String getToolTipText() {
        return "Thread Pool Active Tasks vs Current Size";
    }
}
