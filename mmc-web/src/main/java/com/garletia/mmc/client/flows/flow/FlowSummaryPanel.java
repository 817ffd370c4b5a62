/*
 * Summary view for one flow that extends the generic flow-construct summary. It adds the inbound
 * endpoints and message processor types to the summary table, and adds three flow charts in a
 * collapsible "events processed" section. createCharts assigns the three chart fields that
 * createFlowProcessingFieldSet later wraps, so that section only shows populated charts if
 * createCharts has run before createFieldSets.
 */
package com.garletia.mmc.client.flows.flow;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FieldSetDivider;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.garletia.mmc.BaseFlow;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.flows.flowconstruct.FlowConstructSummaryPanel;
import com.garletia.mmc.client.ui.FlowConstants;
import com.garletia.mmc.client.ui.charts.FlowProcessedChart;
import com.garletia.mmc.client.ui.charts.FlowProcessingTimeChart;
import com.garletia.mmc.client.ui.charts.FlowTotalProcessingTimeChart;

import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.common.charts.Chart;
import org.mule.galaxy.ee.common.charts.ChartContainer;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

public class FlowSummaryPanel extends FlowConstructSummaryPanel {

    private Chart flowProcessingTimeChart;

    private Chart flowTotalProcessingTimeChart;

    private Chart flowProcessedChart;

    private FlowConstants flowStrings = super.getFlowConstants();

    public FlowSummaryPanel(FlowMenuPanel menuPanel, Flow flow) {
        super(menuPanel, flow);
    }

    @Override
    protected void populateSummaryTable(Flow flow, LayoutContainer container) {
        super.populateSummaryTable(flow, container);

        // The cast passes through Object because Flow is not statically a BaseFlow. It throws
        // ClassCastException if the flow object is not a BaseFlow at runtime.
        BaseFlow baseFlow = (BaseFlow) (Object) flow;        

        // add in-bound endpoints
        container.add(WidgetHelper.leftColumnLabel(flowStrings.inboundEndpoints() + ":"));

        {
            FlowPanel iep = new FlowPanel();
            // Adds one label per endpoint string, so each endpoint sits on its own line under the
            // heading.
            for (String s : baseFlow.getInboundEndpointsStripAuthInfo()) {
                iep.add(new Label(s));
            }
            // An empty list still gets a "none" label, so the heading label always has a value
            // widget beside it.
            if (iep.getWidgetCount() == 0) {
                iep.add(new Label(flowStrings.none()));
            }
            container.add(iep);
        }

        container.add(WidgetHelper.leftColumnLabel(flowStrings.messageProcessors() + ":"));

        {
            FlowPanel messageProcessors = new FlowPanel();
            for (String messageProcessorType : baseFlow.getMessageProcessorTypes()) {
                messageProcessors.add(new Label(messageProcessorType));
            }
            // Same placeholder rule as for endpoints, applied when the flow reports no message
            // processor types.
            if (messageProcessors.getWidgetCount() == 0) {
                messageProcessors.add(new Label(flowStrings.none()));
            }
            container.add(messageProcessors);
        }
    }

    @Override
    protected List<Chart> createCharts(MuleTargetId muleTargetId, FlowId flowId) {
        List<Chart> charts = new LinkedList<Chart>();
        flowProcessingTimeChart = new FlowProcessingTimeChart(muleTargetId, flowId);

        flowTotalProcessingTimeChart = new FlowTotalProcessingTimeChart(muleTargetId, flowId);

        flowProcessedChart = new FlowProcessedChart(muleTargetId, flowId);

        // The inherited charts come first, followed by processed count, processing time and total
        // processing time. The section below places them in its own order.
        charts.addAll(super.createCharts(muleTargetId, flowId));
        charts.add(flowProcessingTimeChart);
        charts.add(flowTotalProcessingTimeChart);
        charts.add(flowProcessedChart);

        return charts;
    }

    @Override
    protected List<FieldSet> createFieldSets() {

        List<FieldSet> fieldSets = new LinkedList<FieldSet>();
        fieldSets.addAll(super.createFieldSets());
        fieldSets.add(createFlowProcessingFieldSet());

        return fieldSets;
    }

    protected final FieldSet createFlowProcessingFieldSet() {

        LayoutContainer container = new LayoutContainer();

        // Row layout: the spacer spans 4 columns, the processed chart takes the default 1, and the
        // two timing charts take 1 each. That makes 4 + 1 + 1 + 1 = 7 of the 8 columns.
        TableLayout layout = new TableLayout(8); // 8 columns
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);

        container.setLayout(layout);
        container.add(WidgetHelper.newSpacer(), WidgetHelper.colspan(4));
        container.add(new ChartContainer(flowProcessedChart));
        container.add(new ChartContainer(flowProcessingTimeChart), WidgetHelper.colspan(1));
        container.add(new ChartContainer(flowTotalProcessingTimeChart), WidgetHelper.colspan(1));

        // Collapsible divider headed by the localized "events processed" text, holding the chart
        // table.
        FieldSet eventFieldSet = new FieldSetDivider();
        eventFieldSet.setHeadingHtml(flowStrings.eventsProcessed());
        eventFieldSet.setCollapsible(true);
        eventFieldSet.add(container);

        return eventFieldSet;
    }
}
