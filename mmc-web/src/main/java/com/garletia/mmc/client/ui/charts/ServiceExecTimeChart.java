/*
 * Describes the service execution time chart: no legend, the current size, a y axis of range type
 * time, the encoded flow id as series and the service_exec_time provider, after the shared cluster
 * aggregation step.
 */
package com.garletia.mmc.client.ui.charts;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;

public class ServiceExecTimeChart extends AbstractFlowChartImage {
    protected final static String PROVIDER_NAME = "service_exec_time";

    public ServiceExecTimeChart(MuleTargetId muleTargetId, FlowId flowId) {
        super(muleTargetId, flowId);
    }

    @Override
    protected ChartBuilder urlBuilder() {
        return super.urlBuilder()
                    .currentSize()
                    .noLegend()
                    .yRangeType("time")
                    .seriesParam(getFlowIdAsString())
                    .provider(getProvider());
    }

    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Processing Time";
    }
}
