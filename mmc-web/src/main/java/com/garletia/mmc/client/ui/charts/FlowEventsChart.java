/*
 * Describes the received-events chart for one flow, adding to the shared builder the current size,
 * an Async and Sync legend, the encoded flow id as series and the flow_events provider.
 */
package com.garletia.mmc.client.ui.charts;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;

public class FlowEventsChart extends AbstractFlowChartImage {
    protected final static String PROVIDER_NAME = "flow_events";

    public FlowEventsChart(MuleTargetId muleTargetId, FlowId flowId) {
        super(muleTargetId, flowId);
    }

    @Override
    protected ChartBuilder urlBuilder() {
        return super.urlBuilder()
                    .currentSize()
                    .legend()
                    .legendLabels("Async", "Sync")
                    .seriesParam(getFlowIdAsString())
                    .provider(getProvider());
    }

    /**
     * Overridable hook read by urlBuilder to pick the provider.
     */
    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Events received";
    }
}
