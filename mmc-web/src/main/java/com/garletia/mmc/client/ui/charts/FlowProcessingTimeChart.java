/*
 * Describes the processing time chart for one flow, with a three-entry legend for average, minimum
 * and maximum, the encoded flow id as series and the flow_processing_time provider, on top of the
 * shared cluster-aware builder.
 */
package com.garletia.mmc.client.ui.charts;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;

public class FlowProcessingTimeChart extends AbstractFlowChartImage {

    protected final static String PROVIDER_NAME = "flow_processing_time";

    public FlowProcessingTimeChart(MuleTargetId muleTargetId, FlowId flowId) {
        super(muleTargetId, flowId);
    }

    @Override
    protected ChartBuilder urlBuilder() {
        return super.urlBuilder()
                    .currentSize()
                    .legend()
                    .legendLabels("Average", "Min", "Max")
                    .seriesParam(getFlowIdAsString())
                    .provider(getProvider());
    }

    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Processing time";
    }

}
