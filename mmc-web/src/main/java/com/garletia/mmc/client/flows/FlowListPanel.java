/*
 * Shows a refreshing, paged grid of flows, either for one Mule target (a standalone server or a
 * cluster) or, in group mode, for a group of servers. showPage turns the page params into groupId
 * or muleTargetId, and fetch reads those fields to pick the service call, passing the store's sort
 * field and direction along. Rows are merged into the store by a key built from flow id, target
 * name and server id. Grid clicks toggle a favourite, open a flow summary or jump to a server
 * page. For cluster targets the toolbar gains a Nodes menu that switches the page to a single
 * node.
 */
package com.garletia.mmc.client.flows;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelComparer;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.ModelKeyProvider;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.BoxComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowStatus;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;
import com.garletia.mmc.client.ui.FlowMessages;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.field.CompositeSearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.store.ListStoreMerger;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class FlowListPanel extends AbstractListPanel<Flow> {

    /**
     * Polling interval in milliseconds, passed to the base list panel.
     */
    private static final int REFRESH_PERIOD_MILLIS = 2000;
    private final FlowMenuPanel menuPanel;
    private final MmcModule mmcModule;

    static final int ACTION_ADD_TO_GROUP = 0;
    static final int ACTION_REMOVE_FROM_GROUP = 1;
    
    static final String ACTION_RESTART = "Restart";
    static final String ACTION_UNREGISTER = "Unregister";

    /**
     * Used only in group mode; becomes "all" when the page is opened without params.
     */
    private String groupId;
    /**
     * Used only outside group mode. It stays null until showPage receives params, and while null
     * fetch reports a null result instead of calling the service.
     */
    private MuleTargetId muleTargetId;

    /**
     * Wraps Flow beans as BeanModels, both for rows added by the store merger and for the model
     * refreshed after a favourite toggle.
     */
    private static final BeanModelFactory FACTORY = BeanModelLookup.get().getFactory(Flow.class);

    /**
     * Fixed at construction. It picks the group or target service call, adds the server column and
     * enables the server-link click.
     */
    private final boolean groupMode;

    private RemoteMmcServiceAsync mmcService;

    private FlowConstants flowConstants;

    private FlowMessages flowMessages;

    /**
     * Builds a target-mode panel, listing flows of one server or cluster.
     */
    public FlowListPanel(FlowMenuPanel menuPanel) {
        this(menuPanel, false);
    }

    public FlowListPanel(final FlowMenuPanel menuPanel, boolean groupMode) {
        super(REFRESH_PERIOD_MILLIS, 20, menuPanel);
        this.groupMode = groupMode;
        this.menuPanel = menuPanel;
        // The service and message bundles are taken once from the menu panel's module and reused
        // by every later call.
        this.mmcModule = menuPanel.getMmcModule();
        this.mmcService = mmcModule.getMmcService();
        this.flowConstants = mmcModule.getFlowConstants();
        this.flowMessages = mmcModule.getFlowMessages();
    }

    @Override
    public void showPage(List<String> params) {
        // In target mode params[0] must be a DestinationType constant name and params[1] the
        // target id. An unknown name makes valueOf throw, and a single param makes get(1) throw.
        // For example ["CLUSTER","c1"] yields a cluster target for "c1", while any other type,
        // such as ["SERVER","s1"], keeps the standalone target.
        if (params.size() > 0) {
            if (groupMode) {
                groupId = params.get(0);
            }else{
                String typeStr = params.get(0);
                ServerTypeDestination.DestinationType destinationType = ServerTypeDestination.DestinationType.valueOf(typeStr);
                String idStr = params.get(1);
                muleTargetId = MuleTargetId.standAloneInstance(idStr);
                if (ServerTypeDestination.DestinationType.CLUSTER.equals(destinationType)){
                    muleTargetId=MuleTargetId.clusterInstance(idStr);
                }
            }
        } else {
            // Without params, target mode leaves any previously chosen muleTargetId in place.
            if (groupMode) {
                groupId = "all";
            }
        }

        // The fields are assigned before delegating, so any load the base class starts already
        // sees the new group or target.
        super.showPage(params);
    }

    @Override
    public String getTitle() {
        return flowConstants.allFlows();
    }

    @Override
    protected InlineHelpPanel createInlineHelpPanel() {
        return new InlineHelpPanel(flowConstants.flows_Tip(), 21);
    }

    @Override
    protected ExtendedListStore<BeanModel> createStore() {
        // Rows are sorted by "id" until the user re-sorts. The same "id" property serves as the
        // store key and the equality test.
        ExtendedListStore<BeanModel> store = new ExtendedListStore<BeanModel>();
        store.setSortField("id");
        store.setModelComparer(new ModelComparer<BeanModel>() {
            public boolean equals(BeanModel o1, BeanModel o2) {
                // A null model never counts as equal, even to another null.
                if (o1 == null || o2 == null) {
                    return false;
                }
                return (o1.get("id").equals(o2.get("id")));
            }
        });
        store.setKeyProvider(new ModelKeyProvider<BeanModel>() {
            public String getKey(BeanModel model) {
                return (String) model.get("id");
            }
        });
        
        // Lets the store react to change events fired by its models.
        store.setMonitorChanges(true);
        return store;
    }

    @Override
    protected ListStoreMerger createStoreMerger(ExtendedListStore<BeanModel> store) {
        // The merger matches incoming flows to existing rows by a string key. Both overloads join
        // flow id, target name and server id with no separator, so a flow "f1" on target "srvA"
        // with server id "7" gives the key "f1srvA7".
        return new ListStoreMerger<Flow>(store, true) {
            @Override
            protected BeanModel createModel(Flow object) {
                return FACTORY.createModel(object);
            }

            @Override
            protected String extractIdentifier(Flow object) {
                return object.getFlowId().toString() + object.getMuleTargetName() + object.getServerId();
            }

            @Override
            public String extractIdentifier(BeanModel model) {
                return model.get("flowId").toString() + model.get("muleTargetName") + model.get("serverId");
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void fetch(int start, int count, final AsyncCallback<PagingLoadResult<Flow>> callback) {
        // Wraps the paging callback so that failures also update this panel's own display.
        AbstractCallback<PagingLoadResult<Flow>> mergingCallback = new AbstractCallback<PagingLoadResult<Flow>>(menuPanel) {
            @Override
            public void onCallSuccess(PagingLoadResult<Flow> flows) {
                callback.onSuccess(flows);
            }

            @Override
            public void onCallFailure(Throwable caught) {
                // The base callback is told of the failure before the panel reacts.
                callback.onFailure(caught);
                // A downed server gets a fixed message and an emptied grid, so stale rows from an
                // earlier poll do not stay visible. Other errors fall through to
                // AbstractCallback's default handling.
                if (caught instanceof ServerDownException) {
                    setErrorMessage("The server is down and flows could not be retrieved.");

                    // Here we remove , because if the server is Down, we have to show no flows.
                    getStore().removeAll();
                } else {
                    super.onCallFailure(caught);
                }
            }
        };

        // The service receives a boolean, true only when the grid is sorted descending, together
        // with the store's current sort field.
        final boolean inverse = getGrid().getStore().getSortDir().equals(Style.SortDir.DESC);
        if (groupMode) {
            mmcService.listFlowsForGroup(start, count, groupId, getGrid().getStore().getSortField(), inverse, mergingCallback);
        } else if (muleTargetId == null) {
            callback.onSuccess(null); // "flows" with no server picked yet: nothing to list (the server needs a target)
        } else {
            mmcService.listFlows(start, count, muleTargetId, getGrid().getStore().getSortField(), inverse, mergingCallback);
        }
    }

    @Override
    protected Grid<BeanModel> createGrid(final ListStore<BeanModel> store) {
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        // Create a column for favorites icon
        ColumnConfig fave = new ColumnConfig("favorite", 30);
        // Each cell gets a fresh clickable star image whose picture depends on the favorite flag.
        // The tooltip names the flow through the nested flowId bean.
        fave.setRenderer(new GridCellRenderer() {
            @Override
            public Object render(ModelData modelData, String s, ColumnData columnData, int i, int i1, ListStore listStore, Grid grid) {
            	Boolean favorite = modelData.get("favorite");
            	String flowName=((BeanModel) modelData.get("flowId")).getBean().toString();
            	Image favIcon = new Image();
                favIcon.setUrl(MmcUIUtil.getFavoriteImage(favorite));
                favIcon.setStyleName("clickable");

                WidgetComponent imageWrapper = new WidgetComponent(favIcon);
                imageWrapper.setToolTip(flowMessages.flows_Favorite(flowName));
                // Mouse-down on the icon is sunk and stopped, so the press does not propagate past
                // the icon wrapper.
                imageWrapper.sinkEvents(Event.ONMOUSEDOWN);
                imageWrapper.addListener(Events.OnMouseDown, new Listener<BoxComponentEvent>() {

                    public void handleEvent(BoxComponentEvent be) {
                        be.stopEvent();
                    }

                });

                return imageWrapper;
            }
        });
        columns.add(fave);

        // Status column configuration
        ColumnConfig statusConfig = new ColumnConfig("status", "", 30);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel beano, String property, ColumnData config, int rowIndex, int colIndex, ListStore<BeanModel> serverListStore,
                    Grid<BeanModel> serverGrid) {
                // The status icon is rendered from the whole Flow bean rather than the single
                // "status" value.
                return MmcUIUtil.renderFlowStatus((Flow) beano.getBean());
            }
        });
        columns.add(statusConfig);

        // Name column configuration
        ColumnConfig name = new ColumnConfig("name", flowConstants.name(), 100);
        name.setRenderer(new FauxLinkRenderer());
        // The cell shows the flow name from its FlowId as a faux link. Navigation itself happens
        // in the grid's CellClick listener.
        name.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel bean, String property, ColumnData config, int rowIndex, int colIndex, ListStore<BeanModel> serverListStore,
                    Grid<BeanModel> serverGrid) {
                return new HtmlContainer(WidgetHelper.createFauxLink(((Flow) bean.getBean()).getFlowId().getName(), true));
            }
        });
        columns.add(name);

        // Type column configuration
        ColumnConfig type = new ColumnConfig("type", flowConstants.type(), 80);
        columns.add(type);

        // Application column configuration
        ColumnConfig application = new ColumnConfig("application", flowConstants.application(), 100);
        application.setRenderer(new FauxLinkRenderer());
        application.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel bean, String property, ColumnData config, int rowIndex, int colIndex, ListStore<BeanModel> serverListStore,
                    Grid<BeanModel> serverGrid) {
                // The application is shown as plain text taken from the FlowId.
                return ((Flow) bean.getBean()).getFlowId().getApplication();
            }
        });
        columns.add(application);

        // This column exists only in group mode, so every column after it sits one position
        // further right than in target mode.
        if (groupMode) {
            // Server column configuration
            ColumnConfig server = new ColumnConfig("muleTargetName", flowConstants.server(), 100);
            server.setRenderer(new FauxLinkRenderer());
            columns.add(server);
        }

        // Processed events column configuration
        ColumnConfig procEventsConfig = new ColumnConfig("processedEvents", flowConstants.procdEvents(), 80);
        procEventsConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        columns.add(procEventsConfig);

        // Total received events column configuration
        ColumnConfig totalRecEventsConfig = new ColumnConfig("totalEventsReceived", flowConstants.totalRecdEvents(), 100);
        totalRecEventsConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        columns.add(totalRecEventsConfig);

        // Average processing time column configuration
        ColumnConfig avgProcTimeConfig = new ColumnConfig("averageProcessingTime", flowConstants.avgProcTime(), 90);
        avgProcTimeConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        avgProcTimeConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            @Override
            public Object render(BeanModel bean, String s, ColumnData data, int i, int i1, ListStore<BeanModel> beanModelListStore,
                    Grid<BeanModel> beanModelGrid) {
                long avgProcTime = ((Flow) bean.getBean()).getAverageProcessingTime();
                // A negative average is shown as the localized "n/a" text, so -1 displays that
                // text. Zero and positive values are shown as the raw number.
                if (avgProcTime < 0) {
                    return flowConstants.na();
                } else {
                    return avgProcTime;
                }
            }
        });
        columns.add(avgProcTimeConfig);

        // Total processing time column configuration
        ColumnConfig totalProcTimeConfig = new ColumnConfig("totalProcessingTime", flowConstants.totalProcTime(), 100);
        totalProcTimeConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        columns.add(totalProcTimeConfig);

        ColumnModel cm = new ColumnModel(columns);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);
        // The name column takes whatever width the fixed-width columns leave.
        grid.setAutoExpandColumn("name");

        // Actions are chosen by the column index the event reports, so adding or reordering
        // columns above shifts which cell triggers which action.
        grid.addListener(Events.CellClick, new Listener<GridEvent>() {
            public void handleEvent(GridEvent be) {
                BeanModel model = store.getAt(be.getRowIndex());
                Flow selectedFlow = (Flow) model.getBean();
                // Index 1 toggles the favourite flag of the clicked row's flow.
                if (be.getColIndex() == 1) {
                    setFavorite(selectedFlow);
                }

                // Index 3 opens the flow summary. If building the normal summary URL throws, the
                // default summary URL is used instead.
                if (be.getColIndex() == 3) {
                    try {
                        History.newItem(FlowMenuPanel.getFlowSummaryBaseUrl(selectedFlow));
                    }catch(Exception e){
                        History.newItem(FlowMenuPanel.getDefaultFlowSummaryBaseUrl(selectedFlow));
                    }
                }

                // Only in group mode does index 6 navigate to the row's server, for example
                // "server/7" for server id 7.
                if (groupMode && be.getColIndex() == 6) {
                    History.newItem("server/" + selectedFlow.getServerId());
                }
            }
        });

        return grid;
    }

    /**
     * Toggles the favourite flag on the server, then locally: null or false becomes true, and true
     * becomes false. Target id and cluster flag come from the flow's own MuleTargetId, not from
     * the panel's current target.
     */
    protected void setFavorite(final Flow flow) {
        Boolean favorite = flow.isFavorite();
        final boolean setAsFavorite = favorite == null ? true : !favorite.booleanValue();

        final String targetId = flow.getMuleTargetId().getId();
        final boolean isCluster = MuleTargetId.TargetType.CLUSTER.equals(flow.getMuleTargetId().getTargetType());
        final String type = flow.getType();
        // The model is built from this same flow before the call, so it carries the new flag once
        // the success callback sets it.
        final BeanModel mbservice = FACTORY.createModel(flow);
        mmcModule.getMmcService().setFavorite(targetId,
                isCluster,
                flow.getFlowId(),
                type,
                setAsFavorite,
                new AbstractCallback<Void>(menuPanel) {
                    // Local state changes only after the service confirms. The grid row and the
                    // menu's favourite store are then both refreshed from the same model. A failed
                    // call leaves the flag untouched.
                    public void onCallSuccess(Void o) {
                        flow.setFavorite(setAsFavorite);
                        getStore().update(mbservice);
                        menuPanel.updateFavoriteStore(mbservice);
                    }
                });
    }

    @Override
    protected GridAwareToolbarButtonBar createToolbarButtonBar(Grid<BeanModel> grid) {

        // The toolbar reads muleTargetId when it is built, so the Nodes button appears only if a
        // cluster target is already set at that point.
        FlowControlToolbarButtonBar tbr = new FlowControlToolbarButtonBar(grid, mmcModule.getGalaxy(), mmcModule.getMmcService(),
                mmcModule.getFlowConstants(), menuPanel);

        // append nodes drop down if on cluster flow page
        if (null != muleTargetId && (MuleTargetId.TargetType.CLUSTER.equals(muleTargetId.getTargetType()))){
            ToolbarButton nodeBtn = new ToolbarButton("Nodes");
            nodeBtn.setToolTip("Select a node in the cluster");
            nodeBtn.setMenu(buildNodeMenu(muleTargetId.getId()));
            tbr.add(nodeBtn);
        }
        return tbr;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected StoreFilterField<BeanModel> createFilter() {
        // Application and flow-name searches read the nested FlowId bean. Type, status and audit
        // are matched by their model properties.
        CompositeSearchStoreFilterField.Criteria<BeanModel> applicationNameCriteria = new CompositeSearchStoreFilterField.Criteria<BeanModel>("flowId", "application") {
            @Override
            protected String convertValue(BeanModel o) {
                return ((FlowId) o.getBean()).getApplication();
            }
        };

        CompositeSearchStoreFilterField.Criteria<BeanModel> flowIdCriteria = new CompositeSearchStoreFilterField.Criteria<BeanModel>("flowId", "id") {
            @Override
            protected String convertValue(BeanModel o) {
                return ((FlowId) o.getBean()).getName();
            }
        };

        CompositeSearchStoreFilterField.Criteria<String> typeCriteria = new CompositeSearchStoreFilterField.Criteria<String>("type");
        CompositeSearchStoreFilterField.Criteria<FlowStatus> statusCriteria = new CompositeSearchStoreFilterField.Criteria<FlowStatus>("status");
        
        CompositeSearchStoreFilterField.Criteria<String> auditCriteria = new CompositeSearchStoreFilterField.Criteria<String>("auditStatus", "audit");

        return new CompositeSearchStoreFilterField<BeanModel>(applicationNameCriteria, flowIdCriteria, typeCriteria, statusCriteria, auditCriteria);
    }

    /**
     * Quick build the node selection dropdown
     * @param clusterId  the id of the cluster whose nodes are to listed
     * @return  the menu of selectable nodes
     */
    private Menu buildNodeMenu(final String clusterId) {

        // The menu is returned empty at once and filled when the node list arrives. A failed
        // request leaves it empty.
        final Menu mnu = new Menu();
        mmcService.getNodesForCluster(clusterId, new AsyncCallback<List<Server>>() {
            public void onFailure(Throwable caught) {
            }

            public void onSuccess(List<Server> result) {
                // Each item's id is the server id. Selecting an item sets a history token of the
                // SERVER type name and that id, matching the type-and-id params showPage parses,
                // so the page reloads for that node as a standalone target.
                for (Server server: result){
                    MenuItem newServerItem = new MenuItem(server.getName());
                    newServerItem.setId(server.getId());
                    newServerItem.addSelectionListener(new SelectionListener<MenuEvent>() {
                        @Override
                        public void componentSelected(MenuEvent menuEvent) {
                            History.newItem("flows/"+ServerTypeDestination.DestinationType.SERVER + "/" + menuEvent.getItem().getId());
                        }
                    });
                    mnu.add(newServerItem);
                }
            }
        });

        return mnu;

    }

}
