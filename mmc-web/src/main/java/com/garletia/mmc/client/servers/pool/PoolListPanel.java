/*
 * Lists a server's thread pools in a grid of ThreadPoolInfo bean models. doShowPage builds the
 * columns, each bound by id to a bean property, and adds the grid over an empty store. It then
 * fetches the pools with a fresh XSRF token. On reply it sorts a copy of the list and refills the
 * store. The last column draws no stored value: its renderer builds an activity sparkline for each
 * row from the server id and the pool name.
 */
package com.garletia.mmc.client.servers.pool;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.ThreadPoolInfo;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.servers.ServerMenuPanel;
import com.garletia.mmc.client.ui.ServerConstants;
import com.garletia.mmc.client.ui.charts.ThreadPoolSizeChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The pools tab of a server: its thread pools, with their settings, current size and active tasks, and a
 * sparkline of active tasks against the pool size.
 */
public class PoolListPanel extends AbstractFlowComposite {

    /**
     * Built once for the class and shared; it wraps ThreadPoolInfo beans so the grid's columns can
     * read their properties by name.
     */
    private static final BeanModelFactory POOL_FACTORY = BeanModelLookup.get().getFactory(ThreadPoolInfo.class);

    private final ServerMenuPanel menuPanel;
    private final String serverId;
    private final ServerConstants constants;

    public PoolListPanel(ServerMenuPanel menuPanel, String serverId) {
        this.menuPanel = menuPanel;
        this.serverId = serverId;
        this.constants = menuPanel.getMmcModule().getServerConstants();
    }

    @Override
    public void doShowPage() {
        super.doShowPage();

        // Final so the asynchronous callback below can fill it; the grid is shown empty until the
        // reply arrives.
        final ListStore<BeanModel> store = new ListStore<BeanModel>();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        // Each column id must name a property of the ThreadPoolInfo bean model, because that is
        // how the grid looks up the cell's value.
        columns.add(new ColumnConfig("prettyName", constants.servers_Details_Pools_NameCol(), 220));
        columns.add(new ColumnConfig("type", constants.servers_Details_Pools_TypeCol(), 80));
        columns.add(new ColumnConfig("poolSize", constants.servers_Details_Pools_CurrentSizeCol(), 70));
        columns.add(new ColumnConfig("activeTasksCount", constants.servers_Details_Pools_ActiveTasksCol(), 70));
        columns.add(new ColumnConfig("corePoolSize", constants.servers_Details_Pools_CorePoolSizeCol(), 70));
        columns.add(new ColumnConfig("maxActive", constants.servers_Details_Pools_MaxActiveCol(), 70));
        columns.add(new ColumnConfig("maxIdle", constants.servers_Details_Pools_MaxIdleCol(), 70));
        columns.add(new ColumnConfig("maxBufferSize", constants.servers_Details_Pools_QueueMaxCol(), 70));
        columns.add(new ColumnConfig("ttl", constants.servers_Details_Pools_TTLCol(), 70));
        columns.add(new ColumnConfig("waitTimeout", constants.servers_Details_Pools_WaitTimeoutCol(), 80));
        // No "usage" value is read from the model: the renderer ignores the property and returns a
        // chart instead, drawn 150 by 20 inside this 160-wide column.
        ColumnConfig usage = new ColumnConfig("usage", constants.activeTasks(), 160);
        usage.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                ThreadPoolInfo pool = model.getBean();
                // A new chart object is made on every render of the cell, keyed by this panel's
                // server id and the pool's name.
                return new ThreadPoolSizeChart(serverId, pool.getName()).sparkline(150, 20);
            }
        });
        columns.add(usage);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("SERVER_POOLS_GRID_ID");
        // The name column takes whatever width the fixed-width columns leave.
        grid.setAutoExpandColumn("prettyName");
        panel.add(grid);

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteMmcServiceAsync service = menuPanel.getMmcModule().getMmcService();
                ((HasRpcToken) service).setRpcToken(xsrfToken);
                service.getThreadPools(serverId, new AbstractCallback<List<ThreadPoolInfo>>(menuPanel) {
                    @Override
                    protected void onCallSuccess(List<ThreadPoolInfo> pools) {
                        // The received list is copied before sorting so that it is not reordered
                        // itself; the order comes from ThreadPoolInfo's natural ordering, which
                        // Collections.sort requires.
                        List<ThreadPoolInfo> sorted = new ArrayList<ThreadPoolInfo>(pools);
                        Collections.sort(sorted);
                        // Emptying the store first means a repeated reply replaces the rows
                        // instead of adding duplicates.
                        store.removeAll();
                        store.add(POOL_FACTORY.createModel(sorted));
                    }
                });
            }
        });
    }
}
