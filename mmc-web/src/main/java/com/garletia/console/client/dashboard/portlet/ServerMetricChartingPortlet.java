/*
 * Shows the monitoring charts set up for one server as a grid of chart name, latest value and
 * trend chart image, and lets the user choose which charts appear. getRenderPanel builds a list
 * loader whose proxy fetches an XSRF token and then the server's chart definitions. The
 * configuration panel shares the store with the grid and seeds its chart selector from the current
 * rows. save sends the selector's charts and its removed charts back to the dashboard service.
 * doRefresh does not reload through the loader: it fetches the definitions again and merges them
 * into the existing store rows.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.XBufferView;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.dashboard.RemoteDashboardServiceAsync;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartUtil;
import org.mule.galaxy.ee.common.charts.config.ChartTypeSelectionField;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.ui.ChartDefinitionImageCellRenderer;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ServerMetricChartingPortlet extends AbstractDashboardPortlet implements ServerDashboardPortlet
{
    /**
     * Bean property names used by the grid columns; the trend column's field is type, and that
     * property is handed to the chart image renderer.
     */
    public static final String COLUMN_FIELD_NAME = "name";
    private static final String COLUMN_FIELD_LAST_DATA = "lastData";
    private static final String COLUMN_FIELD_TREND_CHANGES = "type";

    /**
     * Created only in getConfigurationPanel; save reads its charts, so the configuration panel
     * must be built before save runs.
     */
    private ChartTypeSelectionField chartSelector;
    /**
     * Set in getRenderPanel; doRefresh does nothing while this is still null.
     */
    private ListLoader<ListLoadResult<BeanModel>> loader;
    private ExtendedListStore<BeanModel> store;
    /**
     * Chart types offered by the selector in the configuration panel.
     */
    private final Collection<ChartDefinitionType> chartDefinitionTypes;

    private static final DashboardConstants dashboardConstanst = GWT.create(DashboardConstants.class);
    
    public ServerMetricChartingPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType, Collection<ChartDefinitionType> chartDefinitionTypes, String serverId)
    {
        super(consoleModule, portletDefinition, portletDefinitionType, serverId);
        this.chartDefinitionTypes = chartDefinitionTypes;
    }

    @Override
    protected ContentPanel getRenderPanel()
    {
        ContentPanel contentPanel = super.getRenderPanel();

        final RemoteDashboardServiceAsync svc = getConsoleModule().getDashboardService();
        RpcProxy<List<ChartDefinition>> proxy = new RpcProxy<List<ChartDefinition>>() {
            @Override
            protected void load(Object loadConfig, final AsyncCallback<List<ChartDefinition>> callback)
            {

                // Each load requests an XSRF token first and sets it on the service; the chart
                // call happens only inside that callback.
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                    public void onSuccess(XsrfToken xsrfToken)
                    {
                        ((HasRpcToken)svc).setRpcToken(xsrfToken);
                        // The loader's callback receives the ChartDefinition list directly, and
                        // the reader turns each definition into a BeanModel.
                        svc.getServerCharts(serverId, callback);
                    }
                });
            }
        };

        BeanModelReader reader = new BeanModelReader();

        this.loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);

        loader.setRemoteSort(false);
        // The token and chart calls are asynchronous, so the store attached to this loader on the
        // next line still receives the first result.
        loader.load();

        store = new ExtendedListStore<BeanModel>(loader);

        // Sorting by name happens in the store, since remote sort is off.
        store.setSortField(COLUMN_FIELD_NAME);
        store.setMonitorChanges(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig metricConfig = new ColumnConfig(COLUMN_FIELD_NAME, dashboardConstanst.name(), 140);

        metricConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> serverListStore,
                                 Grid<BeanModel> serverGrid)
            {
                ChartDefinition cd = (ChartDefinition) model.getBean();

                // Show the chart's configuration options as a quick tip over the name
                String options = ChartUtil.viewableConfigOptions(cd.getConfiguration());

                // The visible text comes from the property value, while the tip text comes from
                // the ChartDefinition bean's configuration.
                return CommonUIUtil.quickTip(options, (String) model.get(property));
            }
        });

        configs.add(metricConfig);

        ColumnConfig lastDataConfig = new ColumnConfig(COLUMN_FIELD_LAST_DATA, dashboardConstanst.lastData(), 60);
        lastDataConfig.setRenderer(new GridCellRenderer<ModelData>() {

            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<ModelData> store,
                                 Grid<ModelData> grid)
            {
                // The latest value is formatted by the chart's own unit; if either the value or
                // the unit is missing, the cell is empty.
                ChartDefinition.Unit unit = (ChartDefinition.Unit) model.get("unit");
                Long lastValue = (Long) model.get(COLUMN_FIELD_LAST_DATA);
                if (lastValue != null && unit != null) {
                    return unit.format(lastValue);
                }
                return "";
            }
        });
        configs.add(lastDataConfig);

        ColumnConfig chartConfig = new ColumnConfig(COLUMN_FIELD_TREND_CHANGES, dashboardConstanst.trendChanges(), 300);
        
        // The image renderer is given the server id, so each row's chart is drawn for this server.
        chartConfig.setRenderer(new ChartDefinitionImageCellRenderer(getConsoleModule().getChartImageFactory(), serverId));
        configs.add(chartConfig);

        ColumnModel cm = new ColumnModel(configs);

        grid = new BasicGrid<BeanModel>(store, cm);

        // The trend column takes any spare width, and the 35-pixel rows leave room for the chart
        // images.
        grid.setAutoExpandColumn(COLUMN_FIELD_TREND_CHANGES);
        XBufferView bv = new XBufferView();
        bv.setRowHeight(35);
        grid.setView(bv);        
                
        contentPanel.add(grid);

        return contentPanel;
    }

    @Override
    public ContentPanel getConfigurationPanel()
    {
        ContentPanel contentPanel = super.getConfigurationPanel();
        // Name editing is switched off before the chart selector is added.
        setEnableNameField(false);

        // The selector starts with the charts currently in the store, so its list reflects the
        // last load or merge.
        chartSelector = new ChartTypeSelectionField(getConsoleModule().getChartConfigurationFactory(), ChartDefinition.toChartDefinition(store.getModels()), chartDefinitionTypes, new ServerTypeDestination(serverId,
                                                                                                                                                                                                            false));

        contentPanel.add(chartSelector.render());

        return contentPanel;
    }

    public String getRequiredPermission()
    {
        return "SERVER_VIEW";
    }

    @Override
    protected void save()
    {
        // Converts the selector's chart models back to ChartDefinitions; the call below also sends
        // the charts the selector marked as removed.
        final List<ChartDefinition> newDefs = ChartDefinition.toChartDefinition(chartSelector.getChartStore()
                .getModels());

        final RemoteDashboardServiceAsync dashboardService = getConsoleModule().getDashboardService();

        // A token is fetched first and then saveCharts is called; afterSave runs only after the
        // service reports success, and failures go to the base callback's handling.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) dashboardService).setRpcToken(xsrfToken);

                dashboardService.saveCharts(newDefs, chartSelector.getRemovedChartDefinitions(),
                        new AbstractCallback<Object>(ServerMetricChartingPortlet.this) {
                            @Override
                            public void onCallFailure(Throwable caught)
                            {
                                super.onCallFailure(caught);
                            }

                            @Override
                            protected void onCallSuccess(Object o)
                            {
                                afterSave();
                            }
                        });
            }
        });
    }
    
    protected void doRefresh()
    {
        // No refresh can happen before getRenderPanel has created the loader and the store.
        if (loader != null) {
            final RemoteDashboardServiceAsync svc = getConsoleModule().getDashboardService();
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                public void onSuccess(XsrfToken xsrfToken)
                {
                    ((HasRpcToken)svc).setRpcToken(xsrfToken);
                    // Fetches the definitions with a new token and merges them into the store
                    // instead of reloading it, so existing row models stay in place.
                    svc.getServerCharts(serverId, new AbstractCallback<List<ChartDefinition>>(ServerMetricChartingPortlet.this) {
                      
                        @Override
                        public void onCallSuccess(List<ChartDefinition> chartdefs)
                        {
                            refreshAndMerge(chartdefs);
                        }
                    });
                }
            });
        }
    }

    private void refreshAndMerge(List<ChartDefinition> chartdefs)
    {
        // Indexes the new definitions by id; a later definition with the same id replaces an
        // earlier one.
        HashMap<String, ChartDefinition> chartMap = new HashMap<String, ChartDefinition>();
        for (ChartDefinition s : chartdefs) {
            chartMap.put(s.getId(), s);
        }

        List<ChartDefinition> found = new ArrayList<ChartDefinition>();

        // Rows whose id is still returned get their name and last value updated in place, and rows
        // whose id is gone are removed. For example, rows A and B with a response of B and C: A is
        // removed, B is updated and C is added below.
        for (BeanModel model : store.getAllModels()) {

            ChartDefinition chart = (ChartDefinition) model.getBean();
            ChartDefinition merge = chartMap.get(model.get("id"));
            if (merge != null) {
                chart.setName(merge.getName());
                chart.setLastData(merge.getLastData());
                store.update(model);
                // Records the matched definition so the add loop below skips it.
                found.add(merge);
            } else {
                store.remove(model);
            }
        }

        BeanModelFactory factory = BeanModelLookup.get().getFactory(ChartDefinition.class);
        // Any definition in the map that matched no existing row is new and gets a fresh BeanModel
        // from the ChartDefinition factory.
        for (ChartDefinition newChart : chartMap.values()) {
            if (!found.contains(newChart)) {
                store.add(factory.createModel(newChart));
            }
        }

        // Commits the updates, removals and additions made above to the store.
        store.commitChanges();

    }
}
