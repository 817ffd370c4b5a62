/*
 * Describes the service pool size chart for a flow, building on the shared cluster-aware builder
 * with the current size, the encoded flow id as series, Size and Absolute Max size labels and the
 * service_pool_size provider.
 */
package com.garletia.mmc.client.ui.charts;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;

public class ServicePoolSizeChart extends AbstractFlowChartImage{
    protected final static String PROVIDER_NAME = "service_pool_size";
    public ServicePoolSizeChart(MuleTargetId muleTargetId, FlowId flowId) {
        super(muleTargetId, flowId);
    }
    @Override
    protected ChartBuilder urlBuilder() {
        return super.urlBuilder()
                .currentSize()
                .noLegend()
                .seriesParam(getFlowIdAsString())
                .legendLabels("Size", "Absolute Max size")
                .provider(getProvider());
    }

    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Pool Size";
    }
}
