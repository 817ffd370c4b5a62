/*
 * Adds a memory pool picker to the memory chart form and stores the chosen pool name in the chart
 * configuration. The pool list is loaded asynchronously from the selected server: first an XSRF
 * token is fetched, then the token is set on the service and the pools are requested. Loading
 * happens on render when the chart already has a server id, and again on every real server
 * selection. A previously saved pool name is reselected as the results arrive, and saving passes
 * the pool name to the base class's configureMetric.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class MemoryUsageChartConfigRenderer extends BaseMaxMemorySupportChartConfigRenderer {

    private ComboBox<BeanModel> poolCombo;
    /**
     * One store for the renderer's lifetime; each reload empties it first and then refills it from
     * the RPC result.
     */
    private ListStore<BeanModel> poolStore = new ListStore<BeanModel>();

    /**
     * Shared across instances to wrap MemoryPool DTOs as BeanModels that the combo can display.
     */
    private static BeanModelFactory poolFactory = BeanModelLookup.get().getFactory(MemoryPool.class);


    public MemoryUsageChartConfigRenderer(RemoteMmcServiceAsync serverService, ChartDefinition chartDefinition) {
        this(serverService, chartDefinition, false);
    }

    public MemoryUsageChartConfigRenderer(RemoteMmcServiceAsync serverService, ChartDefinition chartDefinition, boolean enableAggregateSupport) {
        super(serverService, chartDefinition, enableAggregateSupport);
    }

    public void renderConfigurationPanel(LayoutContainer panel) {
        super.renderConfigurationPanel(panel);

        poolStore.setMonitorChanges(true);

        poolCombo = new BasicComboBox<BeanModel>();
        poolCombo.setFieldLabel("Memory Pool");
        poolCombo.setEmptyText("Select Memory Pool...");
        poolCombo.setStore(poolStore);

        // Only a chart that already has a server id loads pools here; otherwise the combo stays
        // empty until onServerSelection.
        if(getChartDefinition().getServerTypeDestination().getId() != null)
            populatePools(getChartDefinition().getServerTypeDestination().getId());

        panel.add(poolCombo);
    }

    public void onServerSelection(ServerTypeDestination selectedServer) {
        super.onServerSelection(selectedServer);
        // The null destination leaves the current pool list as it is.
        if (!getNullServerTypeDestination().equals(selectedServer))
            populatePools(selectedServer.getId());
    }

    public void saveConfiguration() {
        super.saveConfiguration();

        Map<String, String> config = getChartDefinition().getConfiguration();
        config.put("memory.pool", poolCombo.getRawValue());

        // The raw value is the combo's displayed text, which is used both as the stored pool name
        // and to configure the metric.
        configureMetric(poolCombo.getRawValue());
    }

    public void populatePools(final String serverId) {
        // The combo shows no pools from here until the asynchronous response arrives.
        poolStore.removeAll();

        // Held in a final local so the anonymous callbacks can use it; serverService is used
        // through its RemoteServerServiceAsync type.
        final RemoteServerServiceAsync svc = serverService;

        XSRFUtils.XSRFCallback r = new XSRFUtils.XSRFCallback() {

            public void onSuccess(XsrfToken token) {
                ((HasRpcToken)svc).setRpcToken(token);
                svc.getMemoryPools(serverId, new AbstractCallback<List<MemoryPool>>(null) {

                    public void onCallSuccess(List<MemoryPool> pools) {
                        for (MemoryPool s : pools) {
                            BeanModel bm = poolFactory.createModel(s);
                            poolStore.add(bm);
                            // Restores the saved choice: a pool whose name equals the stored
                            // "memory.pool" value becomes the combo's selection as it is added.
                            if (chartDefinition != null && chartDefinition.getConfiguration() != null) {
                                String selectedValue = chartDefinition.getConfiguration().get("memory.pool");
                                if (selectedValue != null && selectedValue.equals(s.getName()))
                                    poolCombo.setValue(bm);
                            }
                        }
                    }
                });

            }
        };

        // Returns at once; the pool list is filled later, inside the nested callbacks.
        XSRFUtils.makeXSRFRemoteCall(r);

    }

    @Override
    public boolean validate() {
        boolean ok = super.validate();
        // &= keeps the base class's result and still runs the combo's own check.
        ok &= poolCombo.validate();
        return ok;
    }

}
