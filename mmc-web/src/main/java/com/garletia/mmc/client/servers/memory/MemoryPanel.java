/*
 * Builds a server's memory page: a toolbar with two advice buttons and a grid of the server's
 * memory pools loaded through the MMC service. Each show creates a new store and passes it to
 * createGrid. It then fills the store from getMemoryPools once an XSRF token has been set on the
 * service. The two buttons send a garbage collection or finalization advice for the server. On
 * success they show a notice and run doShowPage again so the pools reload. The service helper sets
 * each fetched token on the service before it is used.
 */
package com.garletia.mmc.client.servers.memory;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.servers.ServerMenuPanel;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.charts.MemoryUsageChart;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The memory tab of a server: its memory pools (heap and non-heap) with initial, used, committed and maximum
 * sizes and a sparkline of each pool's use, and buttons that advise the JVM to collect garbage or run
 * finalization.
 */
public class MemoryPanel extends AbstractFlowComposite {

    /**
     * Wraps each MemoryPool bean so the columns can read its fields by name and the usage renderer
     * can get the bean back.
     */
    private static final BeanModelFactory POOL_FACTORY = BeanModelLookup.get().getFactory(MemoryPool.class);

    private final ServerMenuPanel menuPanel;
    /**
     * The server's id keys every remote call and every usage chart.
     */
    private final Server server;
    private final ServerConstants constants;

    public MemoryPanel(ServerMenuPanel menuPanel, Server server) {
        this.menuPanel = menuPanel;
        this.server = server;
        this.constants = menuPanel.getMmcModule().getServerConstants();
    }

    @Override
    public void doShowPage() {
        super.doShowPage();

        ToolBar toolbar = new ToolBar();
        Button gc = new Button(constants.servers_Details_Memory_AdviseGCBtn(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                adviseGarbageCollection();
            }
        });
        toolbar.add(gc);
        Button finalization = new Button(constants.servers_Details_Memory_AdviseFinalizationBtn(),
            new SelectionListener<ButtonEvent>() {
                @Override
                public void componentSelected(ButtonEvent ce) {
                    adviseFinalization();
                }
            });
        toolbar.add(finalization);
        panel.add(toolbar);

        // The store is local to this show and captured by the load callback, so a later show fills
        // its own new store.
        final ListStore<BeanModel> store = new ListStore<BeanModel>();
        panel.add(createGrid(store));

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteMmcServiceAsync service = service(xsrfToken);
                service.getMemoryPools(server.getId(), new AbstractCallback<List<MemoryPool>>(menuPanel) {
                    @Override
                    protected void onCallSuccess(List<MemoryPool> pools) {
                        store.removeAll();
                        store.add(POOL_FACTORY.createModel(pools));
                    }
                });
            }
        });
    }

    /**
     * The four size columns share one renderer, while the usage column draws a chart for each pool
     * instead of showing a value.
     */
    private Grid<BeanModel> createGrid(ListStore<BeanModel> store) {
        GridCellRenderer<BeanModel> bytes = new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                // The column's own property picks the value, which is how one renderer serves
                // init, used, committed and max.
                Long value = model.get(property);
                // A missing or negative size shows "-"; for example, -1 gives "-", while 1048576
                // is passed to the byte-size formatter.
                return value == null || value.longValue() < 0 ? "-" : CommonUIUtil.byteCountToDisplaySize(value.longValue());
            }
        };

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        columns.add(new ColumnConfig("name", constants.servers_Details_Memory_Name(), 200));
        columns.add(new ColumnConfig("type", constants.type(), 80));
        ColumnConfig init = new ColumnConfig("init", constants.servers_Details_Memory_Initial(), 90);
        init.setRenderer(bytes);
        columns.add(init);
        ColumnConfig used = new ColumnConfig("used", constants.servers_Details_Memory_Used(), 90);
        used.setRenderer(bytes);
        columns.add(used);
        ColumnConfig committed = new ColumnConfig("committed", "Committed", 90);
        committed.setRenderer(bytes);
        columns.add(committed);
        ColumnConfig max = new ColumnConfig("max", constants.servers_Details_Memory_Maximum(), 90);
        max.setRenderer(bytes);
        columns.add(max);

        ColumnConfig usage = new ColumnConfig("usage", constants.servers_Details_Memory_UsageScore(), 210);
        usage.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                MemoryPool pool = model.getBean();
                // Only a positive max is passed on; a max of 0 or below becomes null, so the chart
                // is given no maximum.
                Long max = pool.getMax() > 0 ? Long.valueOf(pool.getMax()) : null;
                // The sparkline is 200 by 20, which fits inside the column's width of 210.
                return new MemoryUsageChart(server.getId(), pool.getName(), max).sparkline(200, 20);
            }
        });
        columns.add(usage);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("SERVER_MEMORY_GRID_ID");
        // The name column takes the width left after the fixed-width columns.
        grid.setAutoExpandColumn("name");
        return grid;
    }

    private void adviseGarbageCollection() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                service(xsrfToken).adviseGarbageCollection(server.getId(), new AbstractCallback<Void>(menuPanel) {
                    @Override
                    protected void onCallSuccess(Void result) {
                        // The notice reports that the request succeeded, and the reload that
                        // follows shows pool sizes read after it.
                        Info.display(constants.memory(), constants.garbageCollectionInitiated());
                        doShowPage();
                    }
                });
            }
        });
    }

    private void adviseFinalization() {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                service(xsrfToken).adviseFinalization(server.getId(), new AbstractCallback<Void>(menuPanel) {
                    @Override
                    protected void onCallSuccess(Void result) {
                        // Same sequence as for garbage collection: a notice, then a reload of the
                        // page and its pools.
                        Info.display(constants.memory(), constants.finalizationInitiated());
                        doShowPage();
                    }
                });
            }
        });
    }

    /**
     * Every remote call in this panel goes through here, so the token fetched for that call is set
     * on the service just before the call is made.
     */
    private RemoteMmcServiceAsync service(XsrfToken xsrfToken) {
        RemoteMmcServiceAsync service = menuPanel.getMmcModule().getMmcService();
        ((HasRpcToken) service).setRpcToken(xsrfToken);
        return service;
    }
}
