/*
 * Renders the configuration panel for thread pool size charts by adding a thread pool combo to the
 * base panel. Pools are fetched asynchronously by server id when the panel renders with a
 * destination already set, and again on each server selection. The saved pool name reselects its
 * entry. The combo's text is stored under thread.pool and also used as the metric name.
 * renderConfigurationPanel must run before validate, saveConfiguration or a callback that finds a
 * match, because it creates the combo they use.
 */
package com.garletia.mmc.client.ui.charts.config;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.garletia.mmc.ThreadPoolInfo;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.charts.config.BaseChartTypeConfigRenderer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ThreadPoolSizeChartConfigRenderer extends BaseChartTypeConfigRenderer {
    
    private RemoteMmcServiceAsync mmcService;
    private ComboBox<BeanModel> poolCombo;
    private ListStore<BeanModel> poolStore;
    /**
     * Static factory shared by all instances that wraps each ThreadPoolInfo as a BeanModel for the
     * store.
     */
    private static BeanModelFactory poolFactory = BeanModelLookup.get().getFactory(ThreadPoolInfo.class);
    
    public ThreadPoolSizeChartConfigRenderer(RemoteMmcServiceAsync serverService, ChartDefinition chartDefinition) {
        this(serverService, chartDefinition, false);
    }
    
    public ThreadPoolSizeChartConfigRenderer(RemoteMmcServiceAsync serverService, 
            ChartDefinition chartDefinition, boolean enableAggregateSupport) {
        super(serverService, chartDefinition, enableAggregateSupport);
        this.mmcService = serverService;
        // The store exists from construction, while the combo is created only when the panel
        // renders.
        poolStore = new ListStore<BeanModel>();
    }

    @Override
    public void renderConfigurationPanel(LayoutContainer panel) {
        super.renderConfigurationPanel(panel);
        
        // BEGIN: Thread pool combo
        poolStore.setMonitorChanges(true);

        poolCombo = new BasicComboBox<BeanModel>();
        poolCombo.setFieldLabel("Thread Pool");
        poolCombo.setEmptyText("Select Thread Pool...");
        poolCombo.setStore(poolStore);
        panel.add(poolCombo);
        // Loads pools at render only when the definition already names a destination; the raw
        // destination id is passed as is, with no cluster or group mapping.
        if (getChartDefinition().getServerTypeDestination().getId() != null) {
            populatePools(getChartDefinition().getServerTypeDestination().getId());
        }
        // END: Thread pool combo
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
                
        Map<String, String> config = getChartDefinition().getConfiguration();
        // Stores the combo's raw text, which populatePools compares with each pool name when
        // reloading, and uses the same text as the metric name.
        config.put("thread.pool", poolCombo.getRawValue());
        configureMetric(poolCombo.getRawValue());
    }
    
    @Override
    public void onServerSelection(ServerTypeDestination selectedServer) {
        super.onServerSelection(selectedServer);
        // Clears the old pools first; selecting the placeholder null destination leaves the list
        // empty and makes no service call.
        poolStore.removeAll();
        if (!getNullServerTypeDestination().equals(selectedServer)) {
            populatePools(selectedServer.getId());            
        }
    }
    
    public void populatePools(String serverId) {
        this.mmcService.getThreadPools(serverId, 
                        new AbstractCallback<List<ThreadPoolInfo>>(null) {
                    
                    public void onCallSuccess(List<ThreadPoolInfo> results) {
                        for (ThreadPoolInfo s : results) {
                            BeanModel bm = poolFactory.createModel(s);
                            poolStore.add(bm);
                            
                            // Selects the entry whose name equals the saved thread.pool value; if
                            // several pools share that name, the last one added stays selected.
                            if (chartDefinition != null && chartDefinition.getConfiguration() != null) {
                                String selectedValue = chartDefinition.getConfiguration().get("thread.pool");
                                if (selectedValue != null && selectedValue.equals(s.getName())) {
                                    poolCombo.setValue(bm);
                                }
                            }
                        }
                    }

                });
    }

    @Override
    public boolean validate() {
        boolean ok = super.validate();
        
        // The compound assignment still runs the combo's check when the base validation has
        // already failed, so both errors are shown.
        ok &= poolCombo.validate();
        return ok;
    }
    
}
