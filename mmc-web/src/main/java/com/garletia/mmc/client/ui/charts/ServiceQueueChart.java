/*
 * Describes the chart that sets a service's queue size against its executed events, with a
 * two-entry legend, the encoded flow id as series and the service provider, and supplies a title
 * label for it.
 */
package com.garletia.mmc.client.ui.charts;

import com.google.gwt.user.client.ui.Label;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;

public class ServiceQueueChart extends AbstractFlowChartImage {
    protected final static String PROVIDER_NAME = "service";

    public ServiceQueueChart(MuleTargetId muleTargetId, FlowId flowId) {
        super(muleTargetId, flowId);
    }

    @Override
    protected ChartBuilder urlBuilder() {
        
        return super.urlBuilder()
                    .currentSize()
                    .legend()
                    .legendLabels("Queue size", "Executed events")
                    .seriesParam(getFlowIdAsString())
                    .provider(getProvider());
    }

    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Service Queue Size vs Executed Events";
    }

    /**
     * Creates a new GWT Label on every call, styled with the chart-title CSS class, so each caller
     * gets its own widget to place.
     */
    public Label getChartLabel() {
        Label chartLabel = new Label("Queue Size & Executed Events");
        chartLabel.setStyleName("chart-title");
        return chartLabel;
    }
}
