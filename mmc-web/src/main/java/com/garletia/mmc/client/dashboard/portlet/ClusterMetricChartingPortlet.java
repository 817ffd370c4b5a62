/*
 * Shows a chart grid for one cluster, grouped by node, and lets the user edit which charts it
 * holds. The cluster id comes from the portlet definition at construction. getRenderPanel loads
 * the cluster's chart definitions through an RPC proxy into a grouping store and renders them as a
 * grid. getConfigurationPanel builds a chart selector from the store's current models, and save
 * sends the selector's additions and removals back to the server. doRefresh fetches the charts
 * again and merges them into the store, so getRenderPanel must run before refresh or configuration
 * can use the store.
 */
package com.garletia.mmc.client.dashboard.portlet;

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
import com.extjs.gxt.ui.client.widget.grid.GridGroupRenderer;
import com.extjs.gxt.ui.client.widget.grid.GroupColumnData;
import com.extjs.gxt.ui.client.widget.grid.GroupingView;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.ServerDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.store.ExtendedGroupingStore;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ClusterMetricChartingPortlet extends AbstractDashboardPortlet implements ServerDashboardPortlet
{

    /**
     * The node column uses a nested bean path, so it reads the name of each chart's
     * ServerTypeDestination. The store groups by this field.
     */
    public static final String COLUMN_FIELD_NODE_NAME = "serverTypeDestination.name";
    public static final String COLUMN_FIELD_NAME = "name";
    private static final String COLUMN_FIELD_LAST_DATA = "lastData";
    /**
     * The trend column is bound to the chart type property, and its image renderer draws the chart
     * for that row.
     */
    private static final String COLUMN_FIELD_TREND_CHANGES = "type";

    private ChartTypeSelectionField chartSelector;
    /**
     * This stays null until getRenderPanel runs, so doRefresh treats a null loader as "not
     * rendered yet".
     */
    private ListLoader<ListLoadResult<BeanModel>> loader;

    private ExtendedGroupingStore<BeanModel> store;
    /**
     * These are the chart types offered by the chart selector in the configuration panel.
     */
    private final Collection<ChartDefinitionType> chartDefinitionTypes;

    private String clusterId;
    private static final DashboardConstants dashboardConstants = GWT.create(DashboardConstants.class);

    public ClusterMetricChartingPortlet(final AbstractConsoleModule consoleModule,
            final PortletDefinition portletDefinition,
            final PortletDefinitionType portletDefinitionType,
            final Collection<ChartDefinitionType> chartDefinitionTypes)
    {
        super(consoleModule, portletDefinition, portletDefinitionType);
        // The cluster id is read once here and used for every load, refresh and new chart
        // destination.
        this.clusterId = portletDefinition.getClusterId();
        this.chartDefinitionTypes = chartDefinitionTypes;
        // setConfigurable(false) is applied for every instance as it is built.
        setConfigurable(false);
    }

    @Override
    protected ContentPanel getRenderPanel()
    {
        ContentPanel group = super.getRenderPanel();

        final RemoteMmcServiceAsync svc = this.getConsoleModule().getServerService();
        RpcProxy<List<ChartDefinition>> proxy = new RpcProxy<List<ChartDefinition>>()
        {
            @Override
            @SuppressWarnings("unchecked")
            protected void load(final Object loadConfig, final AsyncCallback<List<ChartDefinition>> callback)
            {
                // The loader's callback is passed straight to the service, so the returned list
                // feeds the reader with no adaptation.
                svc.getServersCharts(ClusterMetricChartingPortlet.this.clusterId, callback);
            }
        };

        // need a loader, proxy, and reader
        BeanModelReader reader = new BeanModelReader();
        // BeanModelReader wraps each ChartDefinition in a BeanModel, so columns read bean
        // properties by the field names above.
        this.loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);
        this.loader.setRemoteSort(false);
        // load the data
        this.loader.load();

        this.store = new ExtendedGroupingStore<BeanModel>(this.loader);
        this.store.setSortField(COLUMN_FIELD_NAME);
        // Rows are grouped by node, and within a group the client-side sort by chart name applies.
        this.store.groupBy(COLUMN_FIELD_NODE_NAME);
        this.store.setMonitorChanges(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        final ColumnConfig nodeNameConfig = new ColumnConfig(COLUMN_FIELD_NODE_NAME,
                dashboardConstants.node(),
                100);

        nodeNameConfig.setRenderer(new GridCellRenderer<BeanModel>()
        {
            @Override
            public Object render(final BeanModel model,
                    final String property,
                    final ColumnData config,
                    final int rowIndex,
                    final int colIndex,
                    final ListStore<BeanModel> serverListStore,
                    final Grid<BeanModel> serverGrid)
            {
                ChartDefinition cd = model.getBean();
                // The tooltip lists the chart's viewable configuration options over the node name.
                // The metric name column below uses the same tooltip.
                String options = ChartUtil.viewableConfigOptions(cd.getConfiguration());
                return CommonUIUtil.quickTip(options, (String) model.get(property));
            }
        });

        configs.add(nodeNameConfig);

        final ColumnConfig metricConfig = new ColumnConfig(COLUMN_FIELD_NAME, dashboardConstants.name(), 140);

        metricConfig.setRenderer(new GridCellRenderer<BeanModel>()
        {
            @Override
            public Object render(final BeanModel model,
                    final String property,
                    final ColumnData config,
                    final int rowIndex,
                    final int colIndex,
                    final ListStore<BeanModel> serverListStore,
                    final Grid<BeanModel> serverGrid)
            {
                ChartDefinition cd = model.getBean();
                String options = ChartUtil.viewableConfigOptions(cd.getConfiguration());
                return CommonUIUtil.quickTip(options, (String) model.get(property));
            }
        });

        configs.add(metricConfig);

        final ColumnConfig lastDataConfig = new ColumnConfig(COLUMN_FIELD_LAST_DATA,
                dashboardConstants.lastData(),
                60);
        lastDataConfig.setRenderer(new GridCellRenderer<ModelData>()
        {
            @Override
            public Object render(final ModelData model,
                    final String property,
                    final ColumnData config,
                    final int rowIndex,
                    final int colIndex,
                    final ListStore<ModelData> store,
                    final Grid<ModelData> grid)
            {
                // The value is formatted with the chart's own unit. If either the value or the
                // unit is missing, the cell is left empty instead of failing.
                final ChartDefinition.Unit unit = model.get("unit");
                final Long lastValue = model.get(COLUMN_FIELD_LAST_DATA);
                if (lastValue != null && unit != null)
                {
                    return unit.format(lastValue);
                }
                return "";
            }
        });
        configs.add(lastDataConfig);

        final ColumnConfig chartConfig = new ColumnConfig(COLUMN_FIELD_TREND_CHANGES,
                dashboardConstants.trendChanges(),
                300);
        chartConfig.setRenderer(new ChartDefinitionImageCellRenderer(this.getConsoleModule().getChartImageFactory()));
        configs.add(chartConfig);

        final ColumnModel cm = new ColumnModel(configs);
        this.grid = new BasicGrid<BeanModel>(store, cm);
        // The trend chart column takes the leftover width.
        this.grid.setAutoExpandColumn(COLUMN_FIELD_TREND_CHANGES);
        this.grid.addStyleName("groupingGrid");

        GroupingView view = new GroupingView();
        // The node column is hidden because each group header already shows the node.
        view.setShowGroupedColumn(false);
        view.setForceFit(true);

        view.setGroupRenderer(new GridGroupRenderer()
        {
            public String render(final GroupColumnData data)
            {
                // The header is built as "column header: group value (n Item[s])". With header
                // text H and node value n1 holding 3 charts, it reads "H: n1 (3 Items)". A group
                // of one uses "Item".
                String f = cm.getColumnById(data.field).getHeaderHtml();
                String l = data.models.size() == 1 ? "Item" : "Items";
                return f + ": " + data.group + " (" + data.models.size() + " " + l + ")";
            }
        });

        this.grid.setView(view);
        group.add(this.grid);
        return group;

    }

    @Override
    public ContentPanel getConfigurationPanel()
    {
        final FormLayout formLayout = new FormLayout();
        formLayout.setDefaultWidth(300);
        final ContentPanel contentPanel = new PaddedContentPanel(formLayout);

        // The name field is turned off, so only the chart selection can be edited here.
        this.setEnableNameField(false);

        // The selector starts from the charts currently in the store, so it depends on
        // getRenderPanel having created the store. New charts are targeted at this cluster as a
        // CLUSTER destination.
        this.chartSelector = new ChartTypeSelectionField(this.getConsoleModule().getChartConfigurationFactory(),
                ChartDefinition.toChartDefinition(this.store.getModels()),
                this.chartDefinitionTypes,
                new ServerTypeDestination(this.clusterId, ServerTypeDestination.DestinationType.CLUSTER));
        contentPanel.add(this.chartSelector.render());
        return contentPanel;
    }

    @Override
    public String getRequiredPermission()
    {
        return "SERVER_VIEW";
    }

    @Override
    protected void save()
    {
        // The store's models after editing become the full set of definitions to save. Definitions
        // removed in the selector are sent separately so the server can drop them.
        final List<ChartDefinition> newDefs = ChartDefinition.toChartDefinition(this.chartSelector.getChartStore()
                .getModels());
        final RemoteMmcServiceAsync svc = this.getConsoleModule().getServerService();
        svc.saveCharts(newDefs, this.chartSelector.getRemovedChartDefinitions(), new AbstractCallback<Void>(this)
        {
            @Override
            public void onCallFailure(final Throwable caught)
            {
                super.onCallFailure(caught);
            }

            @Override
            protected void onCallSuccess(final Void v)
            {
                // afterSave runs only once the server confirms the save.
                afterSave();
            }
        });
    }

    @Override
    protected void doRefresh()
    {
        // This skips refreshes that arrive before getRenderPanel has created the loader and store.
        if (this.loader != null)
        {
            final RemoteMmcServiceAsync svc = this.getConsoleModule().getServerService();
            svc.getServersCharts(this.clusterId,
                    new AbstractCallback<List<ChartDefinition>>(ClusterMetricChartingPortlet.this)
                    {
                        @Override
                        public void onCallSuccess(final List<ChartDefinition> chartdefs)
                        {
                            refreshAndMerge(chartdefs);
                        }
                    });
        }
    }

    /**
     * This reconciles the store with a fresh list without reloading. Rows whose
     * destination-id/chart-id key is still present get the new name and last data. Rows without a
     * match are removed. Definitions that matched no row are added, sorted by name. For example,
     * rows keyed {c1,1 c1,2} and a result {c1,1 c1,3} update chart 1, remove chart 2 and add chart
     * 3.
     */
    private void refreshAndMerge(final List<ChartDefinition> chartdefsList)
    {
        final HashMap<String, ChartDefinition> chartMap = new HashMap<String, ChartDefinition>();
        for (final ChartDefinition s : chartdefsList)
        {
            // The key combines destination id and chart id, so "c1" and 42 give "c1,42". The same
            // chart id under another destination stays a separate entry.
            chartMap.put(s.getServerTypeDestination().getId() + "," + s.getId(), s);
        }
        // Update any existing models
        final List<ChartDefinition> found = new ArrayList<ChartDefinition>();
        for (final BeanModel model : this.store.getAllModels())
        {
            final ChartDefinition chart = (ChartDefinition) model.getBean();
            // The key is rebuilt from the row's destination and its "id" property to find the
            // matching fresh definition.
            final ChartDefinition merge = chartMap.get(chart.getServerTypeDestination().getId()
                                                       + ","
                                                       + model.get("id"));
            if (merge != null)
            {
                // Only name and last data are copied, and the row keeps its other properties from
                // the earlier load.
                chart.setName(merge.getName());
                chart.setLastData(merge.getLastData());
                this.store.update(model);
                found.add(merge);
            }
            else
            {
                this.store.remove(model);
            }
        }

        final BeanModelFactory factory = BeanModelLookup.get().getFactory(ChartDefinition.class);

        List<BeanModel> modelsList = new ArrayList<BeanModel>();
        for (final ChartDefinition newChart : chartMap.values())
        {
            if (!found.contains(newChart))
            {
                modelsList.add(factory.createModel(newChart));
            }
        }

        // New charts are sorted by name, ignoring case, before being added in one batch.
        Collections.sort(modelsList, new Comparator<BeanModel>()
        {
            public int compare(final BeanModel bm1, final BeanModel bm2)
            {
                ChartDefinition cd1 = bm1.getBean();
                ChartDefinition cd2 = bm2.getBean();
                return cd1.getName().compareToIgnoreCase(cd2.getName());
            }
        });
        // The add is skipped when nothing new arrived.
        if (!modelsList.isEmpty())
        {
            this.store.add(modelsList);
        }

        // Updates, removals and additions are committed together once the merge finishes.
        this.store.commitChanges();
    }

}
