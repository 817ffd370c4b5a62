/*
 * Shows a dashboard summary of the servers in this portlet's server groups. It has three count
 * labels (total, up, down) above a grid, and each grid row shows a status icon, a linked name,
 * uptime, free/total memory and a memory sparkline. getRenderPanel wires an RpcProxy that fetches
 * an XSRF token and then asks the server service for health info. The proxy's wrapper callback
 * first passes the whole info to a subclass hook, then hands only the server list to the paging
 * loader, and a load listener recounts the labels from each loaded result. The lock field is
 * shared by doRefresh and the wrapper callback, and it keeps a refresh load from starting while
 * the previous refresh is still waiting for its response.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.ModelComparer;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.XBufferView;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.mmc.Server;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.charts.MemoryUsageChart;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.ee.common.ui.TimestampDisplayRenderer;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class ServerHealthPortlet extends AbstractGroupSupportDashboardPortlet implements GlobalDashboardPortlet
{
    /**
     * Property paths read from each bean model; the dotted paths reach into the server's
     * runtimeInfo, and the total-memory path is read only inside renderers, never shown as a
     * column of its own.
     */
    private static final String COLUMN_FIELD_NAME = "name";
    private static final String COLUMN_FIELD_UPTIME = "runtimeInfo.uptime";
    private static final String COLUMN_FIELD_FREE_MEMORY = "runtimeInfo.freeMemory";
    private static final String COLUMN_FIELD_TOTAL_MEMORY = "runtimeInfo.totalMemory";

    private static final DashboardConstants dashboardConstanst = GWT.create(DashboardConstants.class);

    /**
     * Count labels filled by setFieldSetLabels after every load; they stay empty until the first
     * result arrives.
     */
    private Label totalServers = new Label();
    private Label serversUp = new Label();
    private Label serversDown = new Label();

    /**
     * Assigned in getRenderPanel and reused by doRefresh, so a refresh reloads through the same
     * proxy and listener.
     */
    private PagingLoader loader;

    public ServerHealthPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType)
    {
        super(consoleModule, portletDefinition, portletDefinitionType);
    }

    @Override
    protected ContentPanel getRenderPanel()
    {
        ContentPanel contentPanel = super.getRenderPanel();
        contentPanel.setId("SERVER_HEALTH_PORTLET_CONTENT_PANEL_ID");

        // Captions and values are added in pairs, so the three counts form three caption/value
        // rows in this container.
        LayoutContainer c = getTableDataContainer(8);

        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.totalServers(), "SERVER_HEALTH_PORTLET_LABEL_TOTAL_SERVERS_ID"));
        c.add(WidgetHelper.cellLabel(totalServers, "SERVER_HEALTH_PORTLET_TOTAL_SERVERS_COUNT_ID"));
        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.serversUp(), "SERVER_HEALTH_PORTLET_LABEL_TOTAL_SERVERS_UP_ID"));
        c.add(WidgetHelper.cellLabel(serversUp, "SERVER_HEALTH_PORTLET_TOTAL_SERVERS_UP_COUNT_ID"));
        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.serversDown(), "SERVER_HEALTH_PORTLET_LABEL_TOTAL_SERVERS_DOWN_ID"));
        c.add(WidgetHelper.cellLabel(serversDown, "SERVER_HEALTH_PORTLET_TOTAL_SERVERS_DOWN_COUNT_ID"));

        // The hook runs after the three built-in pairs, so any subclass labels appear after them
        // in the same container.
        appendExtraLabels(c);

        c.setId("SERVER_HEALTH_PORTLET_TABLE_DATA_CONTAINER_ID");

        contentPanel.add(c);

        final RemoteServerServiceAsync svc = getConsoleModule().getServerService();
        RpcProxy<PagingLoadResult<Server>> proxy = new RpcProxy<PagingLoadResult<Server>>()
        {
            @Override
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<Server>> callback)
            {
                // Only the offset of the paging config is passed on; the loader's limit is not
                // used, and the call below sends -1 in its place.
                final PagingLoadConfig config = (PagingLoadConfig) loadConfig;

                // Wraps the loader's callback so that lock is set again on both failure and
                // success, letting the next doRefresh start a load. On success the subclass hook
                // sees the full info before the loader receives only the server list.
                AsyncCallback<ServerHealthPortletInfo> wrapper = new AsyncCallback<ServerHealthPortletInfo>() {

                    public void onFailure(Throwable t)
                    {
                        lock = true;
                        callback.onFailure(t);
                    }

                    public void onSuccess(ServerHealthPortletInfo info)
                    {
                        lock = true;
                        onReceivedServerHealthPortletInfo(info);
                        callback.onSuccess(info.getServers());
                    }

                };

                // A new XSRF token is requested for every load and set on the service first,
                // because the health call is made only inside this token callback.
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                    public void onSuccess(XsrfToken xsrfToken)
                    {
                        ((HasRpcToken) svc).setRpcToken(xsrfToken);
                        // Group ids are read from the portlet definition on every load, so a
                        // changed group selection takes effect on the next refresh.
                        svc.getServerHealthPortlet(
                                getServerGroupIds(getPortletDefinition()),
                                config.getOffset(), -1, wrapper);
                    }
                });
            }
        };

        BeanModelReader reader = new BeanModelReader();

        this.loader = new BasePagingLoader(proxy, reader);

        // Sorting is left to the store (sort field name, set below) rather than to the service.
        loader.setRemoteSort(false);
        // After each successful load the summary counts are recomputed from the loaded models.
        loader.addLoadListener(new DefaultLoadListener(this) {

            public void loaderLoad(LoadEvent le)
            {

                // The event data is the paging result, and its list holds the BeanModels the
                // reader built from the Server beans.
                setFieldSetLabels(((BasePagingLoadResult)le.getData()).getData());
            }
            
            @Override
            public void loaderLoadException(LoadEvent le)
            {
                super.loaderLoadException(le);
            }


        });
        // The token and service calls are asynchronous, so this first result arrives after the
        // store below has been attached to the loader.
        loader.load();

        ExtendedListStore<BeanModel> store = new ExtendedListStore<BeanModel>(loader);

        store.setSortField(COLUMN_FIELD_NAME);
        // Change monitoring lets the grid redraw a row when its model in the store is updated.
        store.setMonitorChanges(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig statusConfig = new ColumnConfig("status", "", 30);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        // The renderer ignores the property value and draws the status from the whole Server bean.
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {

                public Object render(BeanModel server, String property, ColumnData config, int rowIndex, int colIndex,
                                     ListStore<BeanModel> serverListStore,
                                     Grid<BeanModel> serverGrid)
                {
                    return ServerUIUtil.renderServerStatus((Server) server.getBean());
                }
        });
        configs.add(statusConfig);

        // The name column sits at index 1 of the column list, and the CellClick listener below
        // relies on that position.
        ColumnConfig sname = new ColumnConfig(COLUMN_FIELD_NAME, dashboardConstanst.name(), 120);
        sname.setRenderer(new FauxLinkRenderer());
        configs.add(sname);


        ColumnConfig uptime = new ColumnConfig(COLUMN_FIELD_UPTIME, dashboardConstanst.uptime(), 80);
        uptime.setRenderer(new TimestampDisplayRenderer());
        configs.add(uptime);

        ColumnConfig freeConfig = new ColumnConfig(COLUMN_FIELD_FREE_MEMORY, dashboardConstanst.freeMemory(), 80);
        // Shows free memory and then total memory, each made readable by byteCountToDisplaySize
        // and joined by a slash; if either value is missing, the cell shows " - " instead.
        freeConfig.setRenderer(new GridCellRenderer<ModelData>() {

            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<ModelData> store,
                                 Grid<ModelData> grid)
            {
                Long total = model.get(COLUMN_FIELD_TOTAL_MEMORY);
                Long free = model.get(COLUMN_FIELD_FREE_MEMORY);
                String s = " - ";
                if (total != null && free != null) {
                    s = CommonUIUtil.byteCountToDisplaySize(free) + "/" + CommonUIUtil.byteCountToDisplaySize(total);
                }
                return s;
            }
        });
        configs.add(freeConfig);

        // The field name total is not read through the column; the renderer reads the total-memory
        // path itself and draws a sparkline image.
        ColumnConfig sparklineConfig = new ColumnConfig("total", dashboardConstanst.totalMemory(), 200);
        sparklineConfig.setRenderer(new GridCellRenderer<ModelData>() {
            
            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                    ListStore<ModelData> store, Grid<ModelData> grid)
            {
                Long total = model.get(COLUMN_FIELD_TOTAL_MEMORY);
               
                // Servers without total memory data get an empty cell instead of a chart.
                if (total == null) {
                    return "";
                }
                // A 196 by 20 pixel image fits inside the 200-wide column and the 25-pixel rows
                // set on the view below; the chart is keyed by the server id.
                Image img = new MemoryUsageChart((String)model.get("id"), dashboardConstanst.total(), total).sparkline(196, 20);
                
                // The image is returned as an HTML img string, which the grid places in the cell
                // as markup.
                return "<img src=\"" + img.getUrl() + "\"/>";
            }
        });
        configs.add(sparklineConfig);

        ColumnModel cm = new ColumnModel(configs);

        grid = new BasicGrid<BeanModel>(store, cm);
        grid.setId("SERVER_HEALTH_PORTLET_GRID_ID");

        // The uptime column takes any width left over by the fixed-width columns.
        grid.setAutoExpandColumn(COLUMN_FIELD_UPTIME);

        grid.enableQuickTip();
        XBufferView bv = new XBufferView();
        // A fixed 25-pixel row height leaves room for the 20-pixel sparkline.
        bv.setRowHeight(25);
        grid.setView(bv);        
        
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be)
            {
                GridEvent ge = (GridEvent) be;
                // Only clicks on column 1, the name column, navigate. For example, a click on a
                // name in row 2 adds a history item made of server/ followed by that row's id.
                if (ge.getColIndex() == 1) {

                    BeanModel server = store.getAt(ge.getRowIndex());
                    History.newItem("server/" + server.get("id"));
                }
            }
        });
        
        // Models are matched by their id property, so a reloaded server with the same id is
        // treated as the same row.
        grid.getStore().setModelComparer(new ModelComparer<BeanModel>() {

            public boolean equals(BeanModel m1, BeanModel m2)
            {
                if (m1 != null && m2 != null) {
                    String k1 = m1.get("id");
                    String k2 = m2.get("id");

                    return k1.equals(k2);
                }
                return true;
            }

        });
        
        contentPanel.add(grid);

        return contentPanel;
    }

    /**
     * Empty hook for subclasses to add more caption/value pairs to the summary container.
     */
    protected void appendExtraLabels(LayoutContainer container)
    {
    }

    /**
     * Empty hook called with the full service response before the grid receives its server list.
     */
    protected void onReceivedServerHealthPortletInfo(ServerHealthPortletInfo info)
    {
        
    }
    /**
     * Each loaded server counts as up or down according to serverStatusOk. For example, five
     * servers with three OK give 5, 3 and 2, and an empty list gives 0 for all three labels.
     */
    private void setFieldSetLabels(List<BeanModel> data)
    {

        totalServers.setText(Integer.toString(data.size()));

        int up = 0;
        int down = 0;
        for (BeanModel m : data) {
            Server s = (Server) m.getBean();
            if (ServerUIUtil.serverStatusOk(s)) {
                up++;
            } else {
                down++;
            }
        }
        serversDown.setText(Integer.toString(down));
        serversUp.setText(Integer.toString(up));
    }

    // Set again once the pending load finishes, so refreshes don't overlap
    private
    Boolean lock = true;
    
    @Override
    protected void doRefresh()
    {
        // Starts a load only when the previous refresh's response has come back; otherwise this
        // refresh is dropped, not queued.
        if (lock) {
            lock = false;
            loader.load();
        }
    }    
    
    public String getRequiredPermission()
    {
        return "SERVER_VIEW";
    }


}
