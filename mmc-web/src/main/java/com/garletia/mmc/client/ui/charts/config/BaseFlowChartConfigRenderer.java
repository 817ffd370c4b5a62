/*
 * Renders the chart configuration panel for flow-based charts by adding one flow combo to the base
 * panel. The flow list is fetched asynchronously from the MMC service for the chart's current
 * destination, and fetched again whenever another server is selected. The saved flow and
 * application names reselect the matching entry. The combo store is state shared with those
 * callbacks. renderConfigurationPanel must run before validate, saveConfiguration or a callback
 * that finds a match, because it creates the combo they use. Subclasses change the labels and
 * narrow the list through getFlows.
 */
package com.garletia.mmc.client.ui.charts.config;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.garletia.mmc.Flow;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.charts.MMCChartDefinitionTypes;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.charts.config.BaseChartTypeConfigRenderer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class BaseFlowChartConfigRenderer extends BaseChartTypeConfigRenderer {

    private RemoteMmcServiceAsync mmcService;
    private ComboBox<BeanModel> flowCombo;
    /**
     * Created once in the constructor, then cleared and refilled on each server selection, so it
     * outlives any single render of the panel.
     */
    private final ListStore<BeanModel> flowStore;
    /**
     * One factory, shared by all instances, that wraps each Flow bean as a BeanModel the combo
     * store can display.
     */
    private static BeanModelFactory FLOW_FACTORY = BeanModelLookup.get().getFactory(Flow.class);

    public BaseFlowChartConfigRenderer(final RemoteMmcServiceAsync mmcService, ChartDefinition chartDefinition) {
        this(mmcService, chartDefinition, false);
    }

    public BaseFlowChartConfigRenderer(final RemoteMmcServiceAsync mmcService, ChartDefinition chartDefinition,
            final boolean enableAggregation) {
        super(mmcService,
                chartDefinition,
                enableAggregation);
        // Only flow processing time charts disallow clusters; every other chart type, including a
        // null type, allows them.
        final boolean allowClusters = !MMCChartDefinitionTypes.FLOW_PROCESSING_TIME_CHART.getId().equals(
                chartDefinition.getType());
        setDisallowClusters(!allowClusters);
        this.mmcService = mmcService;
        flowStore = new ListStore<BeanModel>();
    }

    protected boolean isDestinationAllowed(ServerTypeDestination s) {
        // The && binds tighter than ||, so a destination passes when the base class allows it, or
        // when it is a single server rather than a group and runs Mule 3 or later.
        return super.isDestinationAllowed(s) || !s.isGroup() && Server.isAtLeastMule3(s.getVersion());
    }

    @Override
    public void renderConfigurationPanel(LayoutContainer panel) {
        super.renderConfigurationPanel(panel);

        // BEGIN: Flow combo
        flowStore.setMonitorChanges(true);

        flowCombo = new BasicComboBox<BeanModel>();
        flowCombo.setFieldLabel(getFieldLabel());
        flowCombo.setToolTip(getToolTip());
        flowCombo.setEmptyText(getEmptyText());
        flowCombo.setStore(flowStore);
        panel.add(flowCombo);

        // Loads flows at once only when the definition already names a destination; otherwise the
        // list stays empty until onServerSelection runs.
        if (getChartDefinition().getServerTypeDestination().getId() != null) {
            MuleTargetId targetId = muleTargetIdFromServerTypeDestination(getChartDefinition().getServerTypeDestination());
            populateFlows(targetId);
        }

        // END: Flow combo
    }

    /**
     * Maps a cluster destination to a cluster target and a server destination to a standalone
     * target, both keyed by the destination id; any other type, such as a group, throws a
     * RuntimeException.
     */
    private MuleTargetId muleTargetIdFromServerTypeDestination(ServerTypeDestination destination) {
        final ServerTypeDestination.DestinationType type = destination.getDestinationType();
        final MuleTargetId result;
        if (ServerTypeDestination.DestinationType.CLUSTER.equals(type)) {
            result = MuleTargetId.clusterInstance(destination.getId());
        } else if (ServerTypeDestination.DestinationType.SERVER.equals(type)) {
            result = MuleTargetId.standAloneInstance(destination.getId());
        } else {
            throw new RuntimeException("Groups are not supported for flow-based charts.");
        }
        return result;
    }

    protected String getFieldLabel() {
        return "Flow";
    }

    protected String getToolTip() {
        return "The flow";
    }

    protected String getEmptyText() {
        return "Select Flow...";
    }

    public void onServerSelection(ServerTypeDestination selectedServer) {
        super.onServerSelection(selectedServer);
        flowStore.removeAll();
        // Clears the old list first; selecting the placeholder null destination leaves the combo
        // empty and makes no service call.
        if (!getNullServerTypeDestination().equals(selectedServer)) {
            MuleTargetId targetId = muleTargetIdFromServerTypeDestination(selectedServer);
            populateFlows(targetId);
        }
    }

    public void populateFlows(MuleTargetId targetId) {
        // Requests every flow in one page, from index 0 with size Integer.MAX_VALUE; the results
        // arrive later, so the combo stays empty until the callback runs.
        mmcService.listFlows(0,
                Integer.MAX_VALUE,
                targetId,
                null,
                false,
                new AbstractCallback<PagingLoadResult<Flow>>(null) {

                    public void onCallSuccess(PagingLoadResult<Flow> flows) {
                        for (Flow flow : getFlows(flows.getData())) {
                            BeanModel bm = FLOW_FACTORY.createModel(flow);
                            flowStore.add(bm);
                            // Reselects the saved flow only when both the name and the application
                            // match, and a null saved application matches only a flow without one.
                            // For example, flow.name 'orders' with no application.name picks
                            // 'orders' outside any application but not 'orders' in app 'shop'. If
                            // several flows match, the last one added stays selected.
                            if (chartDefinition != null && chartDefinition.getConfiguration() != null) {
                                String selectedValue = chartDefinition.getConfiguration().get("flow.name");
                                String selectedApp = chartDefinition.getConfiguration().get("application.name");
                                if (selectedValue != null && selectedValue.equals(flow.getFlowId().getName())
                                        && (selectedApp == null ? flow.getFlowId().getApplication() == null
                                                : selectedApp.equals(flow.getFlowId().getApplication()))) {
                                    flowCombo.setValue(bm);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Hook for subclasses to narrow the fetched list; here every flow is kept, in the order the
     * service returned.
     */
    protected List<Flow> getFlows(List<Flow> allFlows) {
        return allFlows;
    }

    @Override
    public boolean validate() {
        boolean ok = super.validate();

        // The compound assignment still calls the combo's validate when the base check has already
        // failed, so the combo's own error is shown too.
        ok &= flowCombo.validate();
        return ok;
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();

        Map<String, String> config = getChartDefinition().getConfiguration();
        Flow flow = (Flow) flowCombo.getValue().getBean();
        config.put("application.name", flow.getFlowId().getApplication());
        config.put("flow.name", flow.getFlowId().getName());

        // The metric name joins the application and the flow with a dollar sign, so 'orders' in
        // app 'shop' gives 'shop$orders'; a flow without an application uses its bare name,
        // 'orders'.
        if (flow.getFlowId().getApplication() != null) {
            configureMetric(Format.substitute("{0}${1}",
                    flow.getFlowId().getApplication(),
                    flow.getFlowId().getName()));
        } else {
            configureMetric(flow.getFlowId().getName());
        }
    }

}
