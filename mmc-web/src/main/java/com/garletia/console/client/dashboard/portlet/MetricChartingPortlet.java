/*
 * Shows a dashboard portlet's metric charts in a grid with name, last value and trend image
 * columns, and lets its configuration panel edit which charts the portlet holds. getRenderPanel
 * builds the store and grid, then calls doRefresh, which fetches the charts saved under this
 * portlet's id and replaces the store's rows. getConfigurationPanel seeds a
 * ChartTypeSelectionField from the rows now in the store. save then sends that field's charts,
 * together with the charts removed in it, to the dashboard service. The store is null until
 * getRenderPanel runs, so doRefresh does nothing before then. Each remote call first gets an XSRF
 * token and sets it on the dashboard service.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.XBufferView;
import com.google.gwt.core.client.GWT;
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
import java.util.List;

import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartUtil;
import org.mule.galaxy.ee.common.charts.config.ChartTypeSelectionField;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.ui.ChartDefinitionImageCellRenderer;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The main dashboard's metric charts: the charts saved for this portlet, each aggregating a statistic over the
 * servers it names, with its last value and a sparkline of its trend. The configuration adds and removes charts.
 */
public class MetricChartingPortlet extends AbstractDashboardPortlet implements GlobalDashboardPortlet
{
    /**
     * Column ids that double as property names: the name renderer reads "name" and the last-data
     * renderer reads "lastData" from each row.
     */
    private static final String COLUMN_FIELD_NAME = "name";
    private static final String COLUMN_FIELD_LAST_DATA = "lastData";
    private static final String COLUMN_FIELD_TREND_CHANGES = "type";

    private static final DashboardConstants dashboardConstants = GWT.create(DashboardConstants.class);
    /**
     * Looked up once per class, this factory wraps ChartDefinition beans in BeanModels so the
     * store and the name renderer can reach them through getBean.
     */
    private static final BeanModelFactory CHART_FACTORY = BeanModelLookup.get().getFactory(ChartDefinition.class);

    /**
     * Chart types offered in the configuration selector.
     */
    private final Collection<ChartDefinitionType> chartDefinitionTypes;
    private ChartTypeSelectionField chartSelector;
    /**
     * Created in getRenderPanel. It is null before then, which doRefresh checks.
     */
    private ListStore<BeanModel> store;

    public MetricChartingPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition,
                                 PortletDefinitionType portletDefinitionType,
                                 Collection<ChartDefinitionType> chartDefinitionTypes)
    {
        super(consoleModule, portletDefinition, portletDefinitionType);
        this.chartDefinitionTypes = chartDefinitionTypes;
    }

    @Override
    protected ContentPanel getRenderPanel()
    {
        ContentPanel contentPanel = super.getRenderPanel();

        store = new ListStore<BeanModel>();
        // Rows are kept sorted by chart name.
        store.setSortField(COLUMN_FIELD_NAME);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        ColumnConfig metricConfig = new ColumnConfig(COLUMN_FIELD_NAME, dashboardConstants.name(), 140);
        metricConfig.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid)
            {
                ChartDefinition cd = model.getBean();
                // Wraps the chart's name in a quick tip built from the chart's viewable
                // configuration options.
                return CommonUIUtil.quickTip(ChartUtil.viewableConfigOptions(cd.getConfiguration()),
                                             (String) model.get(property));
            }
        });
        configs.add(metricConfig);

        ColumnConfig lastDataConfig = new ColumnConfig(COLUMN_FIELD_LAST_DATA, dashboardConstants.lastData(), 60);
        // This renderer is typed on ModelData and reads "unit" and "lastData" by property name.
        // The cell is empty when either is null; otherwise the unit formats the long value.
        lastDataConfig.setRenderer(new GridCellRenderer<ModelData>()
        {
            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<ModelData> store, Grid<ModelData> grid)
            {
                ChartDefinition.Unit unit = model.get("unit");
                Long lastValue = model.get(COLUMN_FIELD_LAST_DATA);
                return lastValue != null && unit != null ? unit.format(lastValue) : "";
            }
        });
        configs.add(lastDataConfig);

        ColumnConfig chartConfig = new ColumnConfig(COLUMN_FIELD_TREND_CHANGES, dashboardConstants.trendChanges(), 300);
        // The trend column is drawn by an image renderer built from the console module's chart
        // image factory.
        chartConfig.setRenderer(new ChartDefinitionImageCellRenderer(getConsoleModule().getChartImageFactory()));
        configs.add(chartConfig);

        grid = new BasicGrid<BeanModel>(store, new ColumnModel(configs));
        grid.setAutoExpandColumn(COLUMN_FIELD_TREND_CHANGES);
        XBufferView bv = new XBufferView();
        // A buffered view with every row fixed at 35 pixels high.
        bv.setRowHeight(35);
        grid.setView(bv);
        contentPanel.add(grid);

        // The first fetch happens here, once the store exists, because any earlier doRefresh call
        // returns early.
        doRefresh();
        return contentPanel;
    }

    @Override
    public ContentPanel getConfigurationPanel()
    {
        ContentPanel contentPanel = super.getConfigurationPanel();
        // The portlet's name field is disabled in this panel.
        setEnableNameField(false);
        // each chart's server or group is chosen in its configuration
        chartSelector = new ChartTypeSelectionField(getConsoleModule().getChartConfigurationFactory(),
            ChartDefinition.toChartDefinition(store.getModels()), chartDefinitionTypes, new ServerTypeDestination(),
            getPortletDefinition().getId());
        // Only the selector's rendered widget is added to the panel. The selector itself stays in
        // chartSelector so save can read its charts and removals.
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
        // The charts to save come from the selector's store, not the grid's, so save reads a
        // chartSelector that getConfigurationPanel has already created.
        final List<ChartDefinition> newDefs = ChartDefinition.toChartDefinition(chartSelector.getChartStore()
                .getModels());
        final RemoteDashboardServiceAsync dashboardService = getConsoleModule().getDashboardService();
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) dashboardService).setRpcToken(xsrfToken);
                // Sends the full new list and the removed charts in one call; afterSave runs only
                // when the call succeeds.
                dashboardService.saveCharts(newDefs, chartSelector.getRemovedChartDefinitions(),
                    new AbstractCallback<Object>(MetricChartingPortlet.this)
                    {
                        @Override
                        protected void onCallSuccess(Object o)
                        {
                            afterSave();
                        }
                    });
            }
        });
    }

    @Override
    protected void doRefresh()
    {
        final String portletId = getPortletDefinition().getId();
        // Nothing is fetched until the grid's store exists and the portlet definition has an id.
        if (store == null || portletId == null)
        {
            return;
        }
        final RemoteDashboardServiceAsync svc = getConsoleModule().getDashboardService();
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) svc).setRpcToken(xsrfToken);
                svc.getPortletCharts(portletId, new AbstractCallback<List<ChartDefinition>>(MetricChartingPortlet.this)
                {
                    @Override
                    public void onCallSuccess(List<ChartDefinition> charts)
                    {
                        // The store is cleared first, so each refresh replaces the rows instead of
                        // appending to them.
                        store.removeAll();
                        store.add(CHART_FACTORY.createModel(charts));
                    }
                });
            }
        });
    }
}
