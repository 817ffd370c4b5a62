/*
 * Shows the servers and clusters of one server group, or of every group, in a paged,
 * checkbox-selectable grid. Management actions hang off a toolbar: register, unregister, create or
 * disband clusters, add to or remove from groups, add servers to a cluster, and control
 * destinations. doShowPage rebuilds the whole view and loads it through an RPC-backed loader.
 * After that, GridRefreshTimer calls refreshAndMerge every ten seconds, which merges fresh server
 * data into the existing store so selections and rows persist. Toolbar buttons and menu items are
 * enabled from the user's permissions together with the kinds of destinations currently selected,
 * and this is re-evaluated on each selection change and refresh.
 */
package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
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
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ServerConstants;
import com.garletia.mmc.client.ui.ServerMessages;
import com.garletia.mmc.client.ui.ServiceStatusRendererFactory;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.BooleanCellRenderer;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.util.StartBackgroundRefreshCallback;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class ServerListPanel extends AbstractShowable {

    /**
     * Source of the RPC service, the localized constants and the permission checks; taken from the
     * menu panel in the constructor.
     */
    private MmcModule mmcModule;
    private final ServerMenuPanel menuPanel;
    private FlowPanel panel;
    private ContentPanel contentPanel;
    /**
     * Group whose destinations are listed. showPage sets it and the loader proxy and
     * refreshAndMerge read it at call time, so a later showPage changes what the next load
     * fetches.
     */
    private String groupId;
    /**
     * Last list handed to setServerGroups, sorted in place; createGroupMenu builds no items while
     * it is null.
     */
    private List<ServerGroup> serverGroups;

    /**
     * Action codes passed through createGroupMenu and addGroupsToMenu to pick add or remove, and
     * reused by updateServerGroupStore to pick how the local copy of each destination's groups
     * changes.
     */
    static final int ACTION_ADD_TO_GROUP = 0;
    static final int ACTION_REMOVE_FROM_GROUP = 1;

    private ToolbarButton groupBtn;
    private ToolbarButton removeGroupBtn;
    private ToolbarButton removeBtn;
    private ToolbarButton newBtn;
    private ToolbarButton clusterBtn;

    private DestinationControlToolbarButton controlBtn;

    /**
     * Backed by the loader created in doShowPage, so it and the selection model are replaced on
     * every doShowPage.
     */
    private ExtendedListStore<BeanModel> store;
    private PagingLoader<PagingLoadResult<BeanModel>> loader;
    private CheckBoxSelectionModel<BeanModel> selectionModel;

    private ServerConstants serverConstants;
    private ServerMessages serverMessages;

    /**
     * One timer instance is reused: hidePage cancels it, and doShowPage and each successful
     * refreshAndMerge schedule it again for ten seconds.
     */
    private GridRefreshTimer gridRefreshTimer = new GridRefreshTimer();

    /**
     * Wraps raw MuleServerTypeDestination objects as BeanModels when mergeServers finds a
     * destination not yet in the store.
     */
    private final BeanModelFactory factory = BeanModelLookup.get().getFactory(MuleServerTypeDestination.class);

    /**
     * Built once in the constructor and kept across doShowPage calls; their item ids are looked up
     * later to enable or disable single entries.
     */
    private Menu createMenu;
    private Menu removeMenu;

    /**
     * serverConstants must be assigned before buildCreateMenu and buildRemoveMenu run, because
     * both read labels from it.
     */
    public ServerListPanel(ServerMenuPanel menuPanel) {
        this.menuPanel = menuPanel;
        mmcModule = menuPanel.getMmcModule();
        serverConstants = mmcModule.getServerConstants();
        serverMessages = mmcModule.getServerMessages();

        panel = new FlowPanel();
        createMenu = buildCreateMenu();
        removeMenu = buildRemoveMenu();

        initWidget(panel);
    }

    /**
     * Receives the chosen cluster id and the ids of the currently selected servers when a cluster
     * menu item is clicked.
     */
    private interface ClusterMenuCallback {
        void execute(String clusterId, List<String> serverId);
    }

    /**
     * Each tick triggers a merge-style refresh only after doShowPage has created the loader;
     * refreshAndMerge schedules the next tick itself on success.
     */
    private class GridRefreshTimer extends Timer {
        @Override
        public void run() {
            if (loader != null) {
                refreshAndMerge();
            }
        }
    };

    /**
     * The first page parameter is the group id; with no parameters the group becomes "all", e.g.
     * showPage([]) lists "all" and showPage(["g7"]) lists group g7.
     */
    @Override
    public void showPage(List<String> params) {
        groupId = null;
        if (params.size() > 0) {
            groupId = params.get(0);
        } else {
            groupId = "all";
        }

        super.showPage(params);
    }

    /**
     * Cancelling the timer stops background refreshes while the page is not visible.
     */
    @Override
    public void hidePage() {
        super.hidePage();
        gridRefreshTimer.cancel();
    }

    @Override
    public void doShowPage() {
        super.doShowPage();

        // Everything is rebuilt from scratch, so the previous grid, store and buttons are
        // discarded.
        panel.clear();

        menuPanel.refreshGroups();

        final RemoteMmcServiceAsync svc = mmcModule.getMmcService();
        // Loads through the service using the loader's offset and the current groupId; the
        // loader's callback is wrapped together with the menu panel and the refresh timer.
        RpcProxy<PagingLoadResult<MuleServerTypeDestination>> proxy = new RpcProxy<PagingLoadResult<MuleServerTypeDestination>>() {
            @Override
            protected void load(Object loadConfig,
                                AsyncCallback<PagingLoadResult<MuleServerTypeDestination>> callback) {

                PagingLoadConfig config = (PagingLoadConfig) loadConfig;

                svc.getDestinations(Arrays.asList(new String[] { groupId }),
                        config.getOffset(), -1,
                        new StartBackgroundRefreshCallback<PagingLoadResult<MuleServerTypeDestination>>(menuPanel, gridRefreshTimer, callback));
            }
        };

        BeanModelReader reader = new BeanModelReader();

        // Remote sorting is off, so the store sorts rows locally by the "name" field set below.
        loader = new BasePagingLoader(proxy, reader);
        loader.setRemoteSort(false);

        // On a successful load the rows are passed to the menu panel for this group and the
        // cluster entitlement is re-checked; when the group is not found the user is sent to
        // "servers/all" with a message, and other failures go to the default handling.
        loader.addLoadListener(new DefaultLoadListener(menuPanel) {
            @Override
            public void loaderLoad(LoadEvent le) {
                menuPanel.setServers(groupId, ((BasePagingLoadResult) le.getData()).getData());
                
                checkClusterEntitlement();
            }

            @Override
            public void loaderLoadException(LoadEvent le) {
                Throwable exception = le.exception;
                if (exception instanceof ItemNotFoundException) {
                    mmcModule.getGalaxy().setMessageAndGoto("servers/all", serverConstants.specifiedGroupDoesNotExist());
                } else {
                    super.loaderLoadException(le);
                }
            }
        });

        // The load is asynchronous, so the store and grid built below exist well before the rows
        // arrive.
        loader.load();

        store = new ExtendedListStore<BeanModel>(loader);
        store.setSortField("name");
        store.setMonitorChanges(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // Every selection change re-evaluates button states and tells the control button which
        // destinations are selected; controlBtn is only created by createButtonBar further down.
        selectionModel = new CheckBoxSelectionModel<BeanModel>();
        selectionModel.bind(store);
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {

            @Override
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                refreshToolbarButtons();
                controlBtn.refreshControlledDestinations(getSelectedDestinations());
            }
        });

        // Column order matters to the cell-click handler: index 0 is the checkbox, 1 status, 2
        // name, 3 server id, 4 version, 5 agent version, 6 location, 7 flows.
        configs.add(selectionModel.getColumn());

        ColumnConfig statusConfig = new ColumnConfig("status", "", 30);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel destination, String property, ColumnData config, int rowIndex,
                    int colIndex, ListStore<BeanModel> serverListStore, Grid<BeanModel> serverGrid) {
                return MmcUIUtil.renderDestinationStatus((MuleServerTypeDestination) destination.getBean());
            }
        });
        configs.add(statusConfig);

        ColumnConfig sname = new ColumnConfig("name", serverConstants.name(), 200);
        sname.setRenderer(new FauxLinkRenderer());
        configs.add(sname);

        ColumnConfig muleServerId = new ColumnConfig("muleServerId", serverConstants.serverID(), 150);
        muleServerId.setHidden(true);
        configs.add(muleServerId);

        configs.add(new ColumnConfig("version", serverConstants.version(), 100));

        ColumnConfig agentVersion = new ColumnConfig("agentVersion", serverConstants.agentVersion(), 100);
        agentVersion.setHidden(true);
        configs.add(agentVersion);

        ColumnConfig locationsConfig = new ColumnConfig("agentLocations", serverConstants.location(), 150);
        locationsConfig.setRenderer(new IterableCellRenderer(false));
        configs.add(locationsConfig);

        ColumnConfig servicesConfig = new ColumnConfig("servicesStatus", serverConstants.flows(), 75);
        servicesConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        servicesConfig.setRenderer(new ServiceStatusRendererFactory().getStatusAsGridCell());
        configs.add(servicesConfig);

        ColumnConfig groupsConfig = new ColumnConfig("groups", serverConstants.groups(), 125);
        groupsConfig.setRenderer(new IterableCellRenderer(false));
        configs.add(groupsConfig);

        ColumnConfig destinationType = new ColumnConfig("destinationType", serverConstants.destinationType(), 90);
        destinationType.setRenderer(new GridCellRenderer<ModelData>() {
            public Object render(ModelData model, String property, ColumnData config, int rowIndex,
                    int colIndex, ListStore<ModelData> store, Grid<ModelData> grid) {

                // Only the CLUSTER type is labelled as a cluster; any other value, null included,
                // is shown with the single-server label.
                ServerTypeDestination.DestinationType type = (ServerTypeDestination.DestinationType) model.get(property);
                String result = serverConstants.singleServerType();
                if (ServerTypeDestination.DestinationType.CLUSTER.equals(type)) {
                    result = serverConstants.clusterServerType();
                }
                return result;
            }
        });
        configs.add(destinationType);

        ColumnConfig standaloneConfig = new ColumnConfig("standalone", serverConstants.standalone(), 70);
        standaloneConfig.setRenderer(new BooleanCellRenderer());
        configs.add(standaloneConfig);

        ColumnModel cm = new ColumnModel(configs);

        contentPanel = new FullContentPanel();
        contentPanel.setHeadingHtml(serverConstants.allServers());

        // The toolbar must exist before refreshToolbarButtons and secureCreateMenu run, because
        // both enable and disable its buttons and menu items.
        ToolBar buttonBar = createButtonBar();
        contentPanel.add(buttonBar);
        contentPanel.setTopComponent(new InlineHelpPanel(serverConstants.servers_Tip(), 22));

        refreshToolbarButtons();

        BasicGrid<BeanModel> grid;
        grid = new BasicGrid<BeanModel>(store, cm);
        grid.setAutoExpandColumn("groups");
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);

        // Gives the control button its initial, usually empty, selection.
        controlBtn.refreshControlledDestinations(getSelectedDestinations());

        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {

                @SuppressWarnings("unchecked")
                GridEvent<?> ge = (GridEvent<?>) be;
                final BeanModel destination = store.getAt(ge.getRowIndex());

                // Clicking the name column opens the cluster or server page, e.g. a cluster with
                // id c1 goes to "cluster/c1"; clicking the flows column goes to
                // "flows/<type>/<id>".
                if (ge.getColIndex() == 2) {
                    ServerTypeDestination.DestinationType type = (ServerTypeDestination.DestinationType) destination.get("destinationType");
                    if (ServerTypeDestination.DestinationType.CLUSTER.equals(type)) {
                        History.newItem("cluster/" + destination.get("id"));
                    } else {
                        History.newItem("server/" + destination.get("id"));
                    }
                } else if (ge.getColIndex() == 7) {
                    History.newItem("flows/" + destination.get("destinationType") + "/" + destination.get("id"));
                }
            }
        });

        // Rows are matched by their "id" property, so a refreshed or updated model is recognized
        // as the same row.
        grid.getStore().setModelComparer(new ModelComparer<BeanModel>() {
            public boolean equals(BeanModel m1, BeanModel m2) {
                if (m1 == null || m2 == null) {
                    return true;
                }
                String k1 = m1.get("id");
                String k2 = m2.get("id");
                return k1.equals(k2);
            }
        });

        contentPanel.add(grid);
        contentPanel.layout(true);

        panel.add(contentPanel);

        secureCreateMenu();

        // First background refresh fires ten seconds after the page is built.
        gridRefreshTimer.schedule(10000);
    }

    /**
     * Unlike a loader reload, this fetches every destination of the group from offset 0 and merges
     * it into the current store, keeping rows and selection. On success it also refreshes the
     * groups, re-secures the create menu and schedules the next tick; on failure nothing
     * reschedules the timer.
     */
    public void refreshAndMerge() {
        RemoteMmcServiceAsync svc = mmcModule.getMmcService();
        svc.getDestinations(Arrays.asList(new String[] { groupId }), 0, -1,
                new AbstractCallback<PagingLoadResult<MuleServerTypeDestination>>(menuPanel) {

                    @Override
                    public void onCallSuccess(PagingLoadResult<MuleServerTypeDestination> destinations) {
                        mergeServers(destinations);
                        menuPanel.refreshGroups();
                        secureCreateMenu();
                        gridRefreshTimer.schedule(10000);
                    }
                });
    }

    /**
     * Existing rows are updated in place, rows missing from the response are removed, and unknown
     * destinations are appended, with changes committed at the end.
     */
    protected void mergeServers(PagingLoadResult<MuleServerTypeDestination> destinations) {
        // Computed before merging: going from an empty store to a non-empty result re-checks
        // cluster entitlement after the merge, e.g. 0 rows before and 3 returned triggers the
        // check.
        final boolean checkHasEntitlement = store.getAllModels().isEmpty() && !destinations.getData().isEmpty();

        // Keyed by destination id; if the response repeats an id, the later entry wins.
        Map<String, MuleServerTypeDestination> destinationMap = new HashMap<String, MuleServerTypeDestination>();
        for (MuleServerTypeDestination d : destinations.getData()) {
            destinationMap.put(d.getId(), d);
        }

        List<MuleServerTypeDestination> found = new ArrayList<MuleServerTypeDestination>();
        // Only the copied fields change on the existing bean; fields such as the destination type
        // are left as they were.
        for (BeanModel model : store.getAllModels()) {
            MuleServerTypeDestination destination = model.getBean();
            MuleServerTypeDestination merge = destinationMap.get((String) model.get("id"));
            if (merge != null) {
                destination.setName(merge.getName());
                destination.setMuleServerId(merge.getMuleServerId());
                destination.setVersion(merge.getVersion());
                destination.setAgentVersion(merge.getAgentVersion());
                destination.setGroups(merge.getGroups());
                destination.setRunningServices(merge.getRunningServices());
                destination.setTotalServices(merge.getTotalServices());

                // Locations are copied into a new list, so the stored bean does not share the
                // response's list.
                List<String> locations = new ArrayList<String>();
                locations.addAll(merge.getAgentLocations());
                destination.setAgentLocations(locations);
                destination.setStatus(merge.getStatus());
                store.update(model);
                found.add(merge);
            } else {
                // A row whose id is absent from the response is dropped from the grid.
                store.remove(model);
            }
        }

        // Anything in the map not matched to an existing row is a new destination and becomes a
        // new row.
        for (MuleServerTypeDestination newDestination : destinationMap.values()) {
            if (!found.contains(newDestination)) {
                store.add(factory.createModel(newDestination));
            }
        }

        store.commitChanges();

        // Selection survives the merge, so the control button is re-synced with the updated beans
        // of the selected rows.
        if (!selectionModel.getSelectedItems().isEmpty()) {
            List<BeanModel> selected = selectionModel.getSelectedItems();
            List<MuleServerTypeDestination> selectedDests = new ArrayList<MuleServerTypeDestination>();
            for (BeanModel destinationModel : selected) {
                MuleServerTypeDestination destination = destinationModel.getBean();
                selectedDests.add(destination);
            }
            controlBtn.refreshControlledDestinations(selectedDests);
        }


        if (checkHasEntitlement) {
            checkClusterEntitlement();
        }
    }

    /**
     * Sorts the caller's list in place. The group menus are rebuilt only once createButtonBar has
     * created the buttons; before that, createButtonBar reads this field itself.
     */
    public void setServerGroups(List<ServerGroup> serverGroups) {
        this.serverGroups = serverGroups;
        Collections.sort(serverGroups);

        if (groupBtn != null) {
            groupBtn.setMenu(createGroupMenu(ACTION_ADD_TO_GROUP));
            removeGroupBtn.setMenu(createGroupMenu(ACTION_REMOVE_FROM_GROUP));
        }
    }

    /**
     * Item ids "CreateNewServerId" and "CreateNewClusterId" are the handles secureCreateMenu and
     * checkClusterEntitlement use.
     */
    private Menu buildCreateMenu() {
        Menu result = new Menu();

        MenuItem newServerItem = new MenuItem(serverConstants.newServer());
        newServerItem.setId("CreateNewServerId");
        newServerItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {
                History.newItem("servers/new");
            }
        });
        result.add(newServerItem);

        MenuItem createClusterItem = new MenuItem(serverConstants.newCluster());
        createClusterItem.setId("CreateNewClusterId");
        createClusterItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {
                History.newItem("servers/newCluster");
                // Besides navigating, the add-to-cluster button gets a freshly fetched cluster
                // menu so later picks list current clusters.
                clusterBtn.setMenu(createClusterMenu(new ClusterMenuCallback() {
                    public void execute(String clusterId, List<String> serverIds) {
                        addSelectedToCluster(clusterId, serverIds);
                    }
                }));
            }
        });
        result.add(createClusterItem);

        return result;
    }

    /**
     * Item ids "UnregisterServersId" and "DisbandClustersId" are looked up by
     * refreshToolbarButtons to enable each entry separately.
     */
    private Menu buildRemoveMenu() {
        Menu result = new Menu();

        MenuItem newServerItem = new MenuItem(serverConstants.unregisterServers());
        newServerItem.setId("UnregisterServersId");
        newServerItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {
                warnUnregisterSelectedServers();
            }
        });
        result.add(newServerItem);

        MenuItem createClusterItem = new MenuItem(serverConstants.disbandClusters());
        createClusterItem.setId("DisbandClustersId");
        createClusterItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {
                warnDeleteSelectedClusters();

                // The cluster menu is rebuilt as soon as the confirmation opens, before the user
                // answers it.
                clusterBtn.setMenu(createClusterMenu(new ClusterMenuCallback() {
                    public void execute(String clusterId, List<String> serverIds) {
                        addSelectedToCluster(clusterId, serverIds);
                    }
                }));
            }
        });
        result.add(createClusterItem);

        return result;
    }

    /**
     * The add-to-cluster button is usable only when makeActive is set, the user may create
     * clusters, and the selection holds at least one server and no cluster.
     */
    private void activateDynamicClusterFunctionality(boolean makeActive) {
        if (makeActive && hasDynamicAddNodeToClusterPermission() && !getSelectedServerIds().isEmpty() && getSelectedClusterIds().isEmpty()) {
            clusterBtn.enable();
        } else {
            clusterBtn.disable();
        }
    }

    private void secureCreateMenu() {
        boolean canRegister = mmcModule.getGalaxy().hasPermission("SERVER_REGISTER");
        boolean canCreateCluster = mmcModule.getGalaxy().hasPermission("SERVER_CREATE_CLUSTER");

        // With neither permission the whole add button is disabled; otherwise each menu entry
        // follows its own permission.
        if (!canRegister && !canCreateCluster) {
            newBtn.disable();
        } else {
            newBtn.enable();
            if (!canRegister) {
                createMenu.getItemByItemId("CreateNewServerId").disable();
            } else {
                createMenu.getItemByItemId("CreateNewServerId").enable();
            }
            if (!canCreateCluster) {
                createMenu.getItemByItemId("CreateNewClusterId").disable();
            } else {
                // With cluster permission, the new-cluster item is not enabled here; the
                // asynchronous entitlement check decides its state.
                checkClusterEntitlement();
            }
        }
        activateDynamicClusterFunctionality(true);
    }

    /**
     * Returns early without permission. Otherwise the new-cluster item is enabled only when the
     * service answers true; false, null or a failed call disables it.
     */
    private void checkClusterEntitlement() {
        if (!mmcModule.getGalaxy().hasPermission("SERVER_CREATE_CLUSTER")) {
            return;
        }
        final Component menuItem = createMenu.getItemByItemId("CreateNewClusterId");
        RemoteMmcServiceAsync svc = mmcModule.getMmcService();
        svc.canCreateCluster(new AsyncCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                if (result != null && Boolean.TRUE.equals(result)) {
                    menuItem.enable();
                } else {
                    menuItem.disable();
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                menuItem.disable();
            }
        });

    }

    /**
     * The disband runs only when the confirmation's pressed button has the item id "yes".
     */
    protected void warnDeleteSelectedClusters() {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {

                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    deleteSelectedClusters();
                }
            }
        };

        String msg = serverConstants.servers_clusterDisbandConfirm();
        MessageBox.confirm("Confirm", msg, l);
    }

    /**
     * Clears the view and shows progress, then removes the selected clusters by id. Both success
     * and failure end in doShowPage, which rebuilds the page; a failure also alerts with the error
     * message.
     */
    private void deleteSelectedClusters() {
        panel.clear();
        progressIndicatorPopup.show();

        // Maps cluster id to name; only the ids are sent to the service.
        final Map<String, String> clusterIdsToName = getSelectedClusterIds();
        if (clusterIdsToName.isEmpty()) {
            MessageBox.info(serverConstants.disbandClusters(),
                    serverConstants.deleteClustersFirst(),
                    null);
            return;
        }
        
        RemoteMmcServiceAsync svc = mmcModule.getMmcService();
        List<String> clusterIds = new ArrayList<String>();
        clusterIds.addAll(clusterIdsToName.keySet());
        svc.deleteClusters(clusterIds, new AbstractCallback<Map<String, String>>(menuPanel) {

            @Override
            public void onCallFailure(Throwable caught) {
                progressIndicatorPopup.hide();
                MessageBox.alert(serverConstants.disbandClusters(),
                        serverMessages.servers_Error(caught.getMessage()),
                        null);
                doShowPage();
            }

            public void onCallSuccess(Map<String, String> result) {
                progressIndicatorPopup.hide();
                doShowPage();
            }
        });
    }

    /**
     * Builds a flat menu from the group tree for the given action; with no groups known yet the
     * menu is empty.
     */
    private Menu createGroupMenu(final int action) {
        Menu menu = new Menu();
        if (serverGroups != null) {
            addGroupsToMenu(menu, serverGroups, action, "");
        }
        return menu;
    }

    /**
     * Recurses into child groups, adding them to the same menu with their ancestors' names as a
     * slash-separated prefix, e.g. group "Prod" with child "EU" yields items "Prod" and "Prod/EU".
     */
    private void addGroupsToMenu(Menu menu, List<ServerGroup> groups, final int action, String parent) {
        // Iterate through all the server groups and add them to the Menu.
        for (final ServerGroup sgroup : groups) {
            MenuItem mitem = new MenuItem(parent + "" + sgroup.getName());
            mitem.setIcon(IconHelper.create("images/tree/server-group.gif"));
            mitem.setId(sgroup.getId());
            mitem.addSelectionListener(new SelectionListener<MenuEvent>() {

                @Override
                public void componentSelected(MenuEvent menuEvent) {
                    // Selection is read when the item is clicked, so the current checked rows are
                    // used, split into server and cluster ids.
                    final Collection<String> serverIds = new ArrayList<String>(getSelectedServerIds().keySet());
                    final Collection<String> clusterIds = new ArrayList<String>(getSelectedClusterIds().keySet());
                    if (action == ACTION_ADD_TO_GROUP) {
                        addSelectedToGroup(serverIds, clusterIds, sgroup);
                    }
                    if (action == ACTION_REMOVE_FROM_GROUP) {
                        removeSelectedFromGroup(serverIds, clusterIds, sgroup);
                    }

                    menuPanel.refreshGroups();

                }
            });

            menu.add(mitem);
            if (sgroup.getChildren() != null) {
                addGroupsToMenu(menu, sgroup.getChildren(), action, parent + sgroup.getName() + "/");
            }
        }
    }

    /**
     * After a "yes", the server ids and the cluster ids are sent in two independent calls. Each
     * successful call updates the local rows by itself, so the store can be updated twice for one
     * action.
     */
    protected void addSelectedToGroup(final Collection<String> serverIds, final Collection<String> clusterIds, final ServerGroup sgroup) {

        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {

                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    //update the store
                    mmcModule.getMmcService().addToGroup(serverIds, sgroup.getId(), new AbstractCallback<Void>(menuPanel) {

                        @Override
                        public void onCallSuccess(Void o) {
                            // update the server list store
                            updateServerGroupStore(ACTION_ADD_TO_GROUP, sgroup);
                        }
                    });

                    // update the store
                    mmcModule.getMmcService().addClustersToGroup(clusterIds, sgroup.getId(), new AbstractCallback<Void>(menuPanel) {

                        @Override
                        public void onCallSuccess(Void o) {
                            // update the server list store
                            updateServerGroupStore(ACTION_ADD_TO_GROUP, sgroup);
                        }
                    });
                }
            }
        };

        MessageBox.confirm("Confirm", serverConstants.servers_AddToGroupConf(), l);
    }

    /**
     * Mirrors a group change into the selected rows: it first clears the menu panel's servers for
     * the group. Then it removes the first group with the same id, or adds the group if the list
     * does not already contain it, and redraws each selected row. Running it twice for one change
     * leaves the same result for removal, and for addition as far as the list's contains check
     * matches the group.
     */
    protected void updateServerGroupStore(int action, ServerGroup sg) {
        menuPanel.clearServers(sg.getId());
        // Works on whatever is selected when the service answers, not on the ids that were sent.
        List<BeanModel> selected = selectionModel.getSelectedItems();
        for (BeanModel destinationModel : selected) {
            MuleServerTypeDestination destination = destinationModel.getBean();
            List<ServerGroup> currentGroups = destination.getGroups();

            switch (action) {
            case ACTION_REMOVE_FROM_GROUP:
                for (Iterator<ServerGroup> itr = currentGroups.iterator(); itr.hasNext(); ) {
                    ServerGroup group = itr.next();
                    if (group.getId().equals(sg.getId())) {
                        itr.remove();
                        break;
                    }
                }
                break;
            // The group list is mutated in place; setting it back re-applies the same list to the
            // bean.
            case ACTION_ADD_TO_GROUP:
                if (!currentGroups.contains(sg)) {
                    currentGroups.add(sg);
                }
                destination.setGroups(currentGroups);
            }

            store.update(destinationModel);
        }
    }

    /**
     * Unwraps the selected grid models into their destination beans, keeping selection order.
     */
    protected List<MuleServerTypeDestination> getSelectedDestinations() {
        List<BeanModel> selectedItems = selectionModel.getSelectedItems();
        List<MuleServerTypeDestination> selected = new ArrayList<MuleServerTypeDestination>(selectedItems.size());
        for (BeanModel model : selectedItems) {
            selected.add(model.<MuleServerTypeDestination>getBean());
        }

        return selected;
    }

    protected Map<String, String> getSelectedServerIds() {
        return getSelectedIds(ServerTypeDestination.DestinationType.SERVER);
    }

    protected Map<String, String> getSelectedClusterIds() {
        return getSelectedIds(ServerTypeDestination.DestinationType.CLUSTER);
    }

    /**
     * Returns id-to-name pairs for selected destinations of one type; an empty selection gives an
     * empty map.
     */
    protected Map<String, String> getSelectedIds(final ServerTypeDestination.DestinationType destinationType) {
        Map<String, String> ids = new HashMap<String, String>();
        for (MuleServerTypeDestination destination : getSelectedDestinations()) {
            if (destinationType.equals(destination.getDestinationType())) {
                ids.put(destination.getId(), destination.getName());
            }
        }
        return ids;
    }

    /**
     * Same flow as addSelectedToGroup, but the two calls remove servers and clusters from the
     * group.
     */
    protected void removeSelectedFromGroup(final Collection<String> ids, final Collection<String> clusterIds, final ServerGroup sgroup) {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {

                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    // update the store
                    mmcModule.getMmcService().removeFromGroup(ids, sgroup.getId(), new AbstractCallback<Void>(menuPanel) {

                        @Override
                        public void onCallSuccess(Void o) {
                            // update the server list store
                            updateServerGroupStore(ACTION_REMOVE_FROM_GROUP, sgroup);
                        }
                    });

                    // update the store
                    mmcModule.getMmcService().removeClustersFromGroup(clusterIds, sgroup.getId(), new AbstractCallback<Void>(menuPanel) {

                        @Override
                        public void onCallSuccess(Void o) {
                            // update the server list store
                            updateServerGroupStore(ACTION_REMOVE_FROM_GROUP, sgroup);
                        }
                    });
                }
            }
        };

        MessageBox.confirm("Confirm", serverConstants.servers_RemoveFromGroupConf(), l);
    }

    /**
     * Remove and both group buttons are enabled when anything at all is selected. The remove
     * menu's unregister item additionally needs a selected server plus unregister permission, and
     * the disband item needs a selected cluster plus disband permission.
     */
    protected void refreshToolbarButtons() {
        boolean canUnregister = mmcModule.getGalaxy().hasPermission("SERVER_UNREGISTER");
        boolean canDisbandCluster = mmcModule.getGalaxy().hasPermission("SERVER_DISBAND_CLUSTER");

        Map<String, String> selectedServers = getSelectedServerIds();
        Map<String, String> selectedClusters = getSelectedClusterIds();

        boolean state = (!selectedServers.isEmpty() || !selectedClusters.isEmpty());
        WidgetUtil.setComponentState(Arrays.asList(new ToolbarButton[] { removeBtn, groupBtn, removeGroupBtn }),
                state);

        Menu menu = removeBtn.getMenu();
        Component unregisterItem = menu.getItemByItemId("UnregisterServersId");
        Component disbandItem = menu.getItemByItemId("DisbandClustersId");

        // Example: one cluster selected and no server, with both permissions, enables disband but
        // leaves unregister disabled.
        if (!selectedServers.isEmpty() && canUnregister) {
            unregisterItem.enable();
        } else {
            unregisterItem.disable();
        }

        if (!selectedClusters.isEmpty() && canDisbandCluster) {
            disbandItem.enable();
        } else {
            disbandItem.disable();
        }

        activateDynamicClusterFunctionality(true);
    }

    private boolean hasDynamicAddNodeToClusterPermission() {
        return mmcModule.getGalaxy().hasPermission("SERVER_CREATE_CLUSTER");
    }

    /**
     * Every button is created and stored in its field whether or not the user may see it, so later
     * enable and disable calls find a button; permissions only decide which ones are added to the
     * bar.
     */
    protected ToolBar createButtonBar() {

        ToolbarButtonBar buttonBar = new ToolbarButtonBar();

        // Case-insensitive substring match on name, version, hosts and groups; the host and group
        // lists are matched against their string form, e.g. filter "prod" matches a row whose
        // groups render as "[Production]".
        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {

            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record, String property,
                                       String filter) {
                // match to service version!

                String name = record.<String>get("name");
                name = name.toLowerCase();

                String version = record.<String>get("version");
                version = version.toLowerCase();

                List<?> h = record.get("hosts");
                String hosts = "";
                if (h != null) {
                    hosts = h.toString();
                    hosts = hosts.toLowerCase();
                }

                List<?> g = record.get("groups");
                String groups = "";
                if (g != null) {
                    groups = g.toString();
                    groups = groups.toLowerCase();
                }

                return (name.indexOf(filter.toLowerCase()) != -1
                        || hosts.indexOf(filter.toLowerCase()) != -1
                        || version.indexOf(filter.toLowerCase()) != -1
                        || groups.indexOf(filter.toLowerCase()) != -1);
            }

        };

        filter.setToolTip(serverConstants.servers_TabSearch());
        filter.bind(store);
        buttonBar.add(filter);
        buttonBar.add(new FillToolItem());

        newBtn = new ToolbarButton(serverConstants.add());
        newBtn.setToolTip(serverConstants.servers_NewServerBtn());
        newBtn.setMenu(createMenu);

        removeBtn = new ToolbarButton(serverConstants.remove());
        removeBtn.setToolTip(serverConstants.servers_removeBtn());
        removeBtn.setMenu(removeMenu);

        // The add button appears with either register or create-cluster permission; its menu items
        // are then narrowed by secureCreateMenu.
        boolean showNewBtn = (mmcModule.getGalaxy().hasPermission("SERVER_REGISTER")
                || mmcModule.getGalaxy().hasPermission("SERVER_CREATE_CLUSTER"));
        if (showNewBtn) {
            buttonBar.add(newBtn);
        }

        boolean showRemoveBtn = (mmcModule.getGalaxy().hasPermission("SERVER_UNREGISTER")
                || mmcModule.getGalaxy().hasPermission("SERVER_DISBAND_CLUSTER"));
        if (showRemoveBtn) {
            buttonBar.add(removeBtn);
        }

        groupBtn = new ToolbarButton(serverConstants.addToGroup());
        groupBtn.setToolTip(serverConstants.servers_AddToGroupBtn());
        groupBtn.setMenu(createGroupMenu(ACTION_ADD_TO_GROUP));
        if (mmcModule.getGalaxy().hasPermission("MANAGE_SERVER_GROUPS")) {
            buttonBar.add(groupBtn);
        }

        removeGroupBtn = new ToolbarButton(serverConstants.removeFromGroup());
        removeGroupBtn.setToolTip(serverConstants.servers_RemoveFromGroupBtn());
        removeGroupBtn.setMenu(createGroupMenu(ACTION_REMOVE_FROM_GROUP));
        if (mmcModule.getGalaxy().hasPermission("MANAGE_SERVER_GROUPS")) {
            buttonBar.add(removeGroupBtn);
        }

        // Its menu is filled asynchronously by createClusterMenu; clicking a cluster passes the
        // currently selected server ids on for confirmation.
        clusterBtn = new ToolbarButton(serverConstants.addToCluster());
        clusterBtn.setToolTip(serverConstants.servers_AddToClusterBtn());
        clusterBtn.setMenu(createClusterMenu(new ClusterMenuCallback() {
            public void execute(String clusterId, List<String> serverIds) {
                addSelectedToCluster(clusterId, serverIds);
            }
        }));
        if (hasDynamicAddNodeToClusterPermission()) {
            buttonBar.add(clusterBtn);
        }

        // Stop and restart results are routed to onSuccessfulServerControl with the action word
        // used in error messages.
        controlBtn = new DestinationControlToolbarButton("Control",
                                                         mmcModule.getMmcService(),
                                                         menuPanel) {

            @Override
            public void onSuccessfulStop(List<Map<String, String>> result) {
                onSuccessfulServerControl(result, "stop");
            }

            @Override
            public void onSuccessfulRestart(List<Map<String, String>> result) {
                onSuccessfulServerControl(result, "restart");
            }
        };

        controlBtn.setToolTip(serverConstants.servers_ControlServerBtn());
        // Shown with server restart permission either globally or for any group.
        if (mmcModule.getGalaxy().hasPermission("SERVER_RESTART")
                || mmcModule.getGalaxy().hasPermissionForAnyGroup("SERVER_RESTART")) {
            buttonBar.add(controlBtn);
        }

        return buttonBar;
    }

    /**
     * The menu is returned empty and filled when the cluster list arrives. Each cluster item gets
     * its cluster id as item id, which addSelectedToCluster uses to find it.
     */
    private Menu createClusterMenu(final ClusterMenuCallback action) {
        final Menu menu = new Menu();

        mmcModule.getMmcService().getClusters(new AbstractCallback<List<ClusterData>>(menuPanel) {
            @Override
            protected void onCallSuccess(List<ClusterData> result) {
                // An empty list or a failed call leaves one disabled "no clusters" entry instead
                // of an empty menu.
                if (result.size() == 0) {
                    MenuItem mitem = new MenuItem(serverConstants.noClusters());
                    mitem.disable();
                    menu.add(mitem);
                } else {
                    for (ClusterData clusterData : result) {
                        // Iterate through Cluster List and fill the menu
                        MenuItem mitem = new MenuItem(clusterData.getName());
                        mitem.setIcon(IconHelper.create("images/tree/server-group.gif"));
                        final String clusterId = clusterData.getId();
                        mitem.setId(clusterId);
                        mitem.addSelectionListener(new SelectionListener<MenuEvent>() {

                            @Override
                            public void componentSelected(MenuEvent menuEvent) {
                                action.execute(clusterId, new ArrayList<String>(getSelectedServerIds().keySet()));
                            }
                        });
                        menu.add(mitem);
                    }
                }
            }

            @Override
            protected void onCallFailure(Throwable caught) {
                super.onCallFailure(caught);
                MenuItem mitem = new MenuItem(serverConstants.noClusters());
                mitem.disable();
                menu.add(mitem);
            }
        });

        return menu;
    }

    /**
     * Asks for confirmation, then sends the server ids to the cluster.
     */
    protected void addSelectedToCluster(final String clusterId,
                                        final List<String> serverIds) {

        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {

                Button btn = ce.getButtonClicked();
                // The chosen cluster's item is disabled while the call runs and re-enabled on
                // success or failure, so it cannot be picked again meanwhile.
                if ("yes".equals(btn.getItemId())) {
                    //update the store
                    clusterBtn.getMenu().getItemByItemId(clusterId).disable();
                    mmcModule.getMmcService().addToCluster(
                            serverIds,
                            clusterId,
                            new AbstractCallback<ClusterData>(menuPanel) {
                                @Override
                                public void onCallSuccess(ClusterData o) {
                                    clusterBtn.getMenu().getItemByItemId(clusterId).enable();
                                }

                                @Override
                                protected void onCallFailure(Throwable caught) {
                                    super.onCallFailure(caught);
                                    clusterBtn.getMenu().getItemByItemId(clusterId).enable();
                                }
                            });
                }
            }
        };

        MessageBox.confirm(serverConstants.addNodesToCluster(), serverConstants.addNodesToCluster_warning(), l);
    }

    /**
     * Always refreshes the grid; errors are reported only when the result list is non-empty.
     */
    protected void onSuccessfulServerControl(List<Map<String, String>> result,
                                             String action) {

        refreshAndMerge();

        if (result != null && result.size() > 0) {
            displayServiceControlError(action, result);
        }
    }

    /**
     * Picks the stronger confirmation text when any selected destination reports ERROR status.
     */
    protected void warnUnregisterSelectedServers() {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {

                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    unregisterSelectedServers();
                }
            }
        };

        boolean atLeastOneDestinationDown = false;
        List<BeanModel> selectedItems = selectionModel.getSelectedItems();
        for (BeanModel destinationModel : selectedItems) {
            MuleServerTypeDestination destination = destinationModel.getBean();
            if (MuleServerTypeDestination.DestinationStatus.ERROR.equals(destination.getStatus())) {
                atLeastOneDestinationDown = true;
                break;
            }
        }

        String message;
        if (!atLeastOneDestinationDown) {
            message = serverConstants.servers_UnregisterConf();
        } else {
            message = serverConstants.servers_UnregisterDownConf();
        }
        MessageBox.confirm("Confirm", message, l);
    }

    /**
     * Clears the view and shows progress, then unregisters the selected servers by id; both
     * outcomes end in doShowPage, which rebuilds the page.
     */
    @SuppressWarnings("unchecked")
    protected void unregisterSelectedServers() {
        panel.clear();
        progressIndicatorPopup.show();

        // Maps server id to name, passed to the bulk error message next to the per-id exceptions.
        final Map<String, String> selected = getSelectedServerIds();
        List<String> selectedList = new ArrayList<String>(selected.keySet());

        RemoteMmcServiceAsync mmcService = mmcModule.getMmcService();
        mmcService.unregisterServers(selectedList, new AbstractCallback<Map<String, Exception>>(menuPanel) {

            @Override
            public void onCallFailure(Throwable caught) {
                progressIndicatorPopup.hide();
                doShowPage();
                super.onFailure(caught);
            }

            public void onCallSuccess(Map<String, Exception> errors) {
                progressIndicatorPopup.hide();

                // With partial errors, only servers whose id is not in the error map are removed
                // from the grid and the menu panel; e.g. selecting s1 and s2 with an error for s2
                // removes only s1.
                if (errors != null && errors.size() > 0) {
                    menuPanel.setMessage(new HTML(MmcUIUtil.getBulkItemExceptionMessage("unregistering",
                            "Could not unregister server {0}",
                            selected,
                            errors)));

                    for (BeanModel server : selectionModel.getSelectedItems()) {
                        if (!errors.containsKey(server.get("id"))) {
                            store.remove(server);
                            menuPanel.unregisterServer(server);
                        }
                    }
                } else {
                    for (BeanModel server : selectionModel.getSelectedItems()) {
                        store.remove(server);
                        menuPanel.unregisterServer(server);
                    }
                }

                // Clearing the selection before the rebuild keeps removed rows out of it.
                selectionModel.deselectAll();

                doShowPage();
            }
        });
    }

    /**
     * Expects at least two maps: index 0 holds server errors and index 1 cluster errors, each id
     * to message. One error shows only its escaped message, several show a bulleted list with
     * names; both parts are joined with a line break, and nothing is shown when both maps are
     * empty.
     */
    protected void displayServiceControlError(String action,
                                              List<Map<String, String>> errors) {
        String serverMsg = null;
        String clusterMsg = null;

        Map<String, String> serverErrors = errors.get(0);
        Map<String, String> clusterErrors = errors.get(1);

        if (serverErrors.size() == 1) {
            serverMsg = "Could not " + action + " server: "
                    + escapeHtml(serverErrors.entrySet().iterator().next()
                            .getValue());
        } else if (serverErrors.size() > 1){
            serverMsg = "Could not " + action + " servers. "
                    + msgToString(serverErrors);
        }

        if (clusterErrors.size() == 1) {
            clusterMsg = "Could not " + action + " server: "
                    + escapeHtml(clusterErrors.entrySet().iterator().next()
                            .getValue());
        } else {
            clusterMsg = "Could not " + action + " servers. "
                    + msgToString(clusterErrors);
        }

        String msg = null;

        // Only non-empty maps contribute, so an empty map's text is never shown.
        if (!serverErrors.isEmpty() && !clusterErrors.isEmpty()) {
            msg = serverMsg + "<br>" + clusterMsg;
        } else if (!serverErrors.isEmpty() && clusterErrors.isEmpty()) {
            msg = serverMsg;
        } else if (serverErrors.isEmpty() && !clusterErrors.isEmpty()) {
            msg = clusterMsg;
        } else {
            return;
        }

        menuPanel.setMessage(new HTML(msg));
    }

    /**
     * Example: {"s1" -> "timeout"} with s1 named "Node A" yields "<ul><li>Node A:
     * timeout</li></ul>"; names and messages are HTML-escaped.
     */
    protected String msgToString(Map<String, String> errors) {
        StringBuilder builder = new StringBuilder();
        builder.append("<ul>");
        for (Map.Entry<String, String> e : errors.entrySet()) {
            builder.append("<li>");
            builder.append(escapeHtml(getServerName(e.getKey())));
            builder.append(": ");
            builder.append(" ").append(escapeHtml(e.getValue()));
            builder.append("</li>");
        }
        builder.append("</ul>");
        return builder.toString();
    }

    /**
     * Escapes text for insertion into HTML; null passes through as null.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : SafeHtmlUtils.htmlEscape(text);
    }

    /**
     * Linear scan of the store by id; an id with no row falls back to the id itself.
     */
    private String getServerName(String key) {
        for (ModelData d : store.getAllModels()) {
            if (key.equals(d.<String>get("id"))) {
                return (String) d.get("name");
            }
        }
        return key;
    }

    /**
     * Null until the first doShowPage builds the panel.
     */
    public ContentPanel getContentPanel() {
        return contentPanel;
    }
    
}
