/*
 * Shows the nodes of one cluster in a dashboard grid and lets the user act on the checked ones
 * through a cluster control button bar. getRenderPanel builds the store, the checkbox grid and the
 * button bar, passes the grid's selection to the bar, and then calls doRefresh. doRefresh fetches
 * an XSRF token, sets it on the MMC service and asks for the cluster's nodes. It then replaces the
 * store's rows and resets the bar to no nodes. The store and the bar are built by getRenderPanel
 * and used by doRefresh, so doRefresh does nothing until the panel has been built.
 */
package com.garletia.mmc.client.dashboard.portlet;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.ServerDashboardPortlet;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.servers.ClusterNodesControlToolbarButtonBar;
import com.garletia.mmc.client.ui.DashboardConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The nodes of a cluster (the portlet definition's cluster id) with their status; the checked nodes can be
 * restarted, stopped or removed from the cluster. A node's name opens the node.
 */
public class NodesControlPortlet extends AbstractDashboardPortlet implements ServerDashboardPortlet {

    /**
     * Wraps each Server bean in a BeanModel, so the grid columns can read its properties by name,
     * such as name, hostIp and version.
     */
    private static final BeanModelFactory SERVER_FACTORY = BeanModelLookup.get().getFactory(Server.class);
    private static final DashboardConstants dashboardMessages = GWT.create(DashboardConstants.class);

    private final String clusterId;
    private ListStore<BeanModel> store;
    private ClusterNodesControlToolbarButtonBar buttonBar;

    public NodesControlPortlet(MmcModule module, PortletDefinition portletDefinition,
                               PortletDefinitionType portletDefinitionType) {
        super(module, portletDefinition, portletDefinitionType);
        // Read once here; a null cluster id makes doRefresh return without a call, so the grid
        // stays empty.
        this.clusterId = portletDefinition.getClusterId();
        setConfigurable(false);
    }

    protected final MmcModule getMMCModule() {
        return (MmcModule) getConsoleModule();
    }

    @Override
    protected ContentPanel getRenderPanel() {
        ContentPanel contentPanel = super.getRenderPanel();

        // Created here rather than in the constructor, which is why doRefresh checks it for null
        // before the panel is built.
        store = new ListStore<BeanModel>();
        store.setSortField("name");

        // The same model is set as the grid's selection model, added as a plugin, and supplies the
        // first column, the check column.
        final CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(selectionModel.getColumn());

        ColumnConfig status = new ColumnConfig("health", dashboardMessages.status(), 50);
        status.setAlignment(Style.HorizontalAlignment.CENTER);
        status.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                // The status cell is drawn from the whole Server bean rather than from the health
                // value alone.
                return ServerUIUtil.renderServerStatus((Server) model.getBean());
            }
        });
        configs.add(status);

        ColumnConfig name = new ColumnConfig("name", dashboardMessages.name(), 150);
        name.setRenderer(new FauxLinkRenderer());
        configs.add(name);
        configs.add(new ColumnConfig("hostIp", "Host", 120));
        configs.add(new ColumnConfig("version", "Version", 80));

        grid = new BasicGrid<BeanModel>(store, new ColumnModel(configs));
        grid.setId("NODES_CONTROL_PORTLET_GRID_ID");
        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);
        grid.setAutoExpandColumn("name");
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent<?> ge = (GridEvent<?>) be;
                // Column 2 is the name column because the check column is 0 and status is 1, so
                // inserting a column before name shifts this index.
                if (ge.getColIndex() == 2) {
                    // The row's server id makes the history token; for example, id 42 gives
                    // "server/42".
                    History.newItem("server/" + store.getAt(ge.getRowIndex()).get("id"));
                }
            }
        });

        // After a stop or restart succeeds, the overrides reload the node list so the grid shows
        // the nodes' new status.
        buttonBar = new ClusterNodesControlToolbarButtonBar(clusterId, grid, getConsoleModule().getGalaxy(),
            getMMCModule().getMmcService(), this) {
            @Override
            public void onSuccessfulStop(Map<String, String> result) {
                doRefresh();
            }

            @Override
            public void onSuccessfulRestart(Map<String, String> result) {
                doRefresh();
            }
        };
        // Each change hands the bar the full list of checked Server beans, so it acts on exactly
        // the ticked nodes; an empty selection gives an empty list.
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            @Override
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                List<Server> nodes = new ArrayList<Server>();
                for (BeanModel model : se.getSelection()) {
                    nodes.add((Server) model.getBean());
                }
                buttonBar.refreshControlledServers(nodes);
            }
        });
        // Starts the bar with no nodes, matching the empty selection before any row is loaded.
        buttonBar.refreshControlledServers(new ArrayList<Server>());

        contentPanel.add(buttonBar);
        contentPanel.add(grid);

        // The first load runs as soon as the panel is built; the stop and restart overrides also
        // call doRefresh.
        doRefresh();
        return contentPanel;
    }

    @Override
    protected void doRefresh() {
        // Before getRenderPanel runs the store is null, and without a cluster id there is nothing
        // to ask for; in either case no call is made.
        if (store == null || clusterId == null) {
            return;
        }
        final RemoteMmcServiceAsync service = getMMCModule().getMmcService();
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) service).setRpcToken(xsrfToken);
                service.getNodesForCluster(clusterId, new AbstractCallback<List<Server>>(NodesControlPortlet.this) {
                    @Override
                    protected void onCallSuccess(List<Server> nodes) {
                        // Rows are replaced, not merged, so nodes that left the cluster disappear.
                        // The bar is reset to no nodes because the rows it held were just removed.
                        store.removeAll();
                        store.add(SERVER_FACTORY.createModel(nodes));
                        buttonBar.refreshControlledServers(new ArrayList<Server>());
                    }
                });
            }
        });
    }

    @Override
    public String getRequiredPermission() {
        // Reported as the permission this portlet needs; it names server viewing, not node
        // control.
        return "SERVER_VIEW";
    }
}
