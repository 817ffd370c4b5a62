/*
 * Service-chart variant of the flow chart configuration: it reuses the flow combo, the fetching
 * and the saving, and only relabels the field and keeps just the flows that are Service instances.
 */
package com.garletia.mmc.client.ui.charts.config;

import com.garletia.mmc.Flow;
import com.garletia.mmc.Service;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ChartDefinition;

public class BaseServiceChartConfigRenderer extends BaseFlowChartConfigRenderer {

    public BaseServiceChartConfigRenderer(RemoteMmcServiceAsync mmcService, ChartDefinition chartDefinition) {
        super(mmcService, chartDefinition, false);
    }

    public BaseServiceChartConfigRenderer(RemoteMmcServiceAsync mmcService, ChartDefinition chartDefinition, boolean enableAggregation) {
        super(mmcService, chartDefinition, enableAggregation);
    }

    @Override
    protected String getFieldLabel() {
        return "Service";
    }

    @Override
    protected String getToolTip() {
        return "The service";
    }

    @Override
    protected String getEmptyText() {
        return "Select Service...";
    }

    @Override
    protected List<Flow> getFlows(List<Flow> flows) {
        // Builds a new list in the fetched order and drops every flow that is not a Service; an
        // empty input, or one with no services, gives an empty list and so an empty combo.
        final List<Flow> services = new LinkedList<Flow>();
        for (Flow flow : flows) {
            if (flow instanceof Service) {
                services.add(flow);
            }
        }
        return services;
    }
}
