/*
 * Describes the flow error chart: it extends the cluster-aware builder from AbstractFlowChartImage
 * with the current size, a legend for execution and fatal errors, the encoded flow id as series
 * and the flow_errors provider.
 */
package com.garletia.mmc.client.ui.charts;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;

public class FlowErrorsChart extends AbstractFlowChartImage {
    protected final static String PROVIDER_NAME = "flow_errors";

    public FlowErrorsChart(MuleTargetId muleTargetId, FlowId flowId) {
        super(muleTargetId, flowId);
    }

    @Override
    protected ChartBuilder urlBuilder() {
        ChartBuilder result = super.urlBuilder()
                                   .currentSize()
                                   .legend()
                                   .legendLabels("Execution Errors", "Fatal Errors")
                                   .seriesParam(getFlowIdAsString())
                                   .provider(getProvider());

        return result;
    }

    /**
     * Protected so a subclass can reuse this layout with another provider name.
     */
    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Execution & Fatal (exception strategy) Errors";
    }
}
