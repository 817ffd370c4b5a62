/*
 * Lists discovered servers page by page in a checkbox grid, and registers the checked ones in a
 * single call. Nothing is built in the constructor: doShowPage creates the proxy, loader, grid and
 * paging bar, so refresh does nothing until the page has been shown once. Each page request from
 * the loader goes through the RpcProxy, which gets an XSRF token and then asks the discovery
 * service for that offset and limit. After a registration, failures are reported in the menu
 * panel, the subclass hook runs, and the list reloads.
 */
package com.garletia.console.client.server;

import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.rpc.RemoteDiscoveryServiceAsync;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The Mule servers found on the network that are not registered yet; the selected ones can be registered.
 * Subclasses react to a registration (e.g. refresh the server groups).
 */
public abstract class AbstractServerDiscoveryPanel extends AbstractFlowComposite {

    /**
     * Used both by the paging bar and by the first load, so the two agree on page boundaries.
     */
    public static final int PAGE_SIZE = 50;

    private final MenuPanel menuPanel;
    private final Galaxy galaxy;
    private final RemoteDiscoveryServiceAsync discoveryService;
    private final RemoteServerServiceAsync serverService;
    /**
     * Set in doShowPage; refresh checks it for null because it can be called before the page has
     * been shown.
     */
    private BasePagingLoader<PagingLoadResult<BeanModel>> loader;
    private BasicGrid<BeanModel> grid;

    public AbstractServerDiscoveryPanel(MenuPanel menuPanel, Galaxy galaxy,
                                        RemoteDiscoveryServiceAsync discoveryService,
                                        RemoteServerServiceAsync serverService) {
        this.menuPanel = menuPanel;
        this.galaxy = galaxy;
        this.discoveryService = discoveryService;
        this.serverService = serverService;
    }

    /** Called with the failures (by server id) after the selected servers were registered. */
    public abstract void onSuccessfulRegistration(Map<String, Exception> errors);

    @Override
    public void doShowPage() {
        // super.doShowPage runs first; the panel filled below comes from the base class.
        super.doShowPage();

        RpcProxy<PagingLoadResult<Server>> proxy = new RpcProxy<PagingLoadResult<Server>>() {
            @Override
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<Server>> callback) {
                // The paging loader supplies a PagingLoadConfig whose offset and limit pick the
                // page. The callback is handed straight to the service, so the loader receives the
                // service's page as it is.
                final PagingLoadConfig config = (PagingLoadConfig) loadConfig;
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                    public void onSuccess(XsrfToken xsrfToken) {
                        ((HasRpcToken) discoveryService).setRpcToken(xsrfToken);
                        discoveryService.getDiscoveredServers(config.getOffset(), config.getLimit(), callback);
                    }
                });
            }
        };
        // BeanModelReader turns each Server of the result into a BeanModel that the grid columns
        // read by property name.
        loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, new BeanModelReader());
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        columns.add(selectionModel.getColumn());
        columns.add(new ColumnConfig("name", "Name", 200));
        columns.add(new ColumnConfig("hostIp", "Host", 150));
        columns.add(new ColumnConfig("version", "Version", 100));
        columns.add(new ColumnConfig("agentUrl", "Agent URL", 300));
        grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("SERVER_DISCOVERY_GRID_ID");
        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);
        grid.setAutoExpandColumn("agentUrl");

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        // Without SERVER_REGISTER the toolbar stays empty and servers can only be viewed.
        if (galaxy.hasPermission("SERVER_REGISTER")) {
            toolbar.add(new ToolbarButton("Register", new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    registerSelected();
                }
            }));
        }

        PagingToolBar pagingToolBar = new PagingToolBar(PAGE_SIZE);
        // Binding lets the paging bar drive the loader for the other pages.
        pagingToolBar.bind(loader);

        FullContentPanel cp = new FullContentPanel();
        cp.setHeadingHtml("Discovered Servers");
        cp.add(toolbar);
        cp.add(grid);
        cp.setBottomComponent(pagingToolBar);
        panel.add(cp);

        // Loads the first page, offset 0 and PAGE_SIZE rows; later pages come from the paging bar.
        loader.load(0, PAGE_SIZE);
    }

    /** Loads the discovered servers again. */
    public void refresh() {
        // Does nothing before doShowPage has created the loader.
        if (loader != null) {
            loader.load();
        }
    }

    private void registerSelected() {
        // Maps id to name for the checked servers, so failures can be reported by name; entries
        // with the same id collapse into one.
        final Map<String, String> servers = new HashMap<String, String>();
        for (BeanModel model : grid.getSelectionModel().getSelectedItems()) {
            Server server = model.getBean();
            servers.put(server.getId(), server.getName());
        }
        // With nothing checked, no request is sent.
        if (servers.isEmpty()) {
            return;
        }
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) serverService).setRpcToken(xsrfToken);
                serverService.register(servers, new ArrayList<String>(),
                    new AbstractCallback<Map<String, Exception>>(menuPanel) {
                        @Override
                        protected void onCallSuccess(Map<String, Exception> errors) {
                            // Builds one message with a line per failed server, e.g. "Some servers
                            // could not be registered:<br/>node1: timeout". Names and messages are
                            // HTML-encoded because the text is set as markup. An id missing from
                            // the map is shown as the id itself, and a null message appears as
                            // "null" through String.valueOf.
                            if (errors != null && !errors.isEmpty()) {
                                StringBuilder sb = new StringBuilder("Some servers could not be registered:");
                                for (Map.Entry<String, Exception> e : errors.entrySet()) {
                                    String name = servers.get(e.getKey());
                                    sb.append("<br/>").append(Format.htmlEncode(name == null ? e.getKey() : name))
                                      .append(": ").append(Format.htmlEncode(String.valueOf(e.getValue().getMessage())));
                                }
                                menuPanel.setMessage(sb.toString());
                            }
                            // The hook and the reload run even when some servers failed, and
                            // errors may be null here.
                            onSuccessfulRegistration(errors);
                            refresh();
                        }
                    });
            }
        });
    }
}
