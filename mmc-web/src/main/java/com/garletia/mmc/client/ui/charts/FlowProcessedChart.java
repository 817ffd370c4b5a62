/*
 * Describes the processed-events chart for one flow: a legend-free chart at the current size,
 * keyed by the encoded flow id and served by the flow_processed_events provider.
 */
package com.garletia.mmc.client.ui.charts;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;

public class FlowProcessedChart extends AbstractFlowChartImage {
    protected final static String PROVIDER_NAME = "flow_processed_events";

    public FlowProcessedChart(MuleTargetId muleTargetId, FlowId flowId) {
        super(muleTargetId, flowId);
    }

    @Override
    protected ChartBuilder urlBuilder() {
        return super.urlBuilder()
                    .currentSize()
                    .noLegend()
                    .seriesParam(getFlowIdAsString())
                    .provider(getProvider());
    }

    /**
     * Overridable provider name used by urlBuilder.
     */
    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Processed";
    }
}
