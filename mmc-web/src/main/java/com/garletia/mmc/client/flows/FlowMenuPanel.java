/*
 * Builds the flows tab's accordion menu, which has sections for servers, server groups and
 * favorite flows, and routes the tab's history tokens to the right main content widget. Each
 * section's ListView sits on a ListStore filled by a loader whose RpcProxy calls the MMC service,
 * and a BeanModelReader turns the results into BeanModels. Loader listeners copy the loaded models
 * into idToModelCache, keyed by "id". A click pushes a history token and records selectionId, and
 * showPage also sets selectionId from its first parameter. updateMenuPanelSelection then looks
 * that id up in the cache to highlight the entry and set the list heading. Static helpers build
 * flow URLs, with each "/" in a flow name escaped as "~1".
 */
package com.garletia.mmc.client.flows;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.ModelComparer;
import com.extjs.gxt.ui.client.data.ModelKeyProvider;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.ListView;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.flows.flow.FlowInfoPanel;
import com.garletia.mmc.client.flows.flowconstruct.FlowConstructInfoPanel;
import com.garletia.mmc.client.flows.service.ServiceInfoPanel;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;
import com.garletia.mmc.client.ui.FlowMessages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.panel.BasicContentPanel;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class FlowMenuPanel extends MenuPanel {
    
    private MmcModule mmcModule;
    private ContentPanel panel;

    protected FlowListPanel flowListPanel;
    protected FlowListPanel flowGroupListPanel;

    public static final String FLOWS_TOKEN = "flows";

    public static final String FLOWS_BY_GROUP_TOKEN = "flowsByGroup";
    

    /**
     * Section identifiers passed to updateMenuPanelSelection to choose which list view is
     * highlighted and which heading is updated.
     */
    private static final int SERVERS_PANEL=0;
    private static final int SERVER_GROUP_PANEL=1;
    private static final int FAVORITES_PANEL=2;
    
    

    private ListView<BeanModel> favoriteFlowView;

    private ListView<BeanModel> serverGroupView;

    private ListView<BeanModel> allServersView;

    private ListStore<BeanModel> favoriteStore;

    private ListStore<BeanModel> serverGroupStore;
    
    private ListStore<BeanModel> allServersStore;
    
    /**
     * Factories wrap the DTOs in BeanModels, so that templates, key providers and the cache can
     * read properties such as "id" and "name" by string.
     */
    private static final BeanModelFactory serverFactory =  BeanModelLookup.get().getFactory(MuleServerTypeDestination.class);
    
    private static final BeanModelFactory flowFactory = BeanModelLookup.get().getFactory(Flow.class);
    
    private static final BeanModelFactory serverGroupFactory = BeanModelLookup.get().getFactory(ServerGroup.class);

    /**
     * Static, so each constructor call replaces it; it is the bean behind allDestinationModel,
     * with id "all".
     */
    private static MuleServerTypeDestination defaultDestination;
    /**
     * Synthetic "all" entry that is put at index 0 of the server list after every load or reload,
     * and is always put into idToModelCache.
     */
    private BeanModel allDestinationModel;
    
    /**
     * Shared by all three lists and filled only through populateCache; if two lists hold the same
     * id, the model put last wins.
     */
    private final Map<String, BeanModel> idToModelCache = new HashMap<String, BeanModel>();
    /**
     * Id of the current menu selection, taken from the page parameters or from a click; it is null
     * when the page is shown with no parameters.
     */
    private String selectionId;
    /**
     * Cleared after the first showPage, so later visits can reload the stores; on the first visit
     * the stores load when the accordion is built.
     */
    private boolean firstShow = true;
    
    /**
     * Static, but assigned in the constructor; the instance methods read it to build labels and
     * headings.
     */
    private static FlowConstants flowConstants;
    private static FlowMessages flowMessages;
    
    /**
     * Sets up the "all" entry and the two list panels before registering pages, because
     * createPageInfo keeps the widget it is given.
     */
    public FlowMenuPanel(MmcModule mmcModule) {
        this.mmcModule = mmcModule;
        flowConstants = mmcModule.getFlowConstants();
        flowMessages = mmcModule.getFlowMessages();
        
        defaultDestination = new MuleServerTypeDestination();
        defaultDestination.setId("all");
        defaultDestination.setName(flowConstants.all());
        allDestinationModel = serverFactory.createModel(defaultDestination);
        // The "all" entry gets the lowercased SERVER type name as its icon base, which is the same
        // fallback reloadAllServers uses when a model has no destination type.
        allDestinationModel.set("icon-base-name", ServerTypeDestination.DestinationType.SERVER.toString().toLowerCase());
        
        flowListPanel = new FlowListPanel(this);
        flowGroupListPanel = new FlowListPanel(this, true);
        
        // create page info for main content tabs
        createPageInfo(FLOWS_TOKEN, flowListPanel);
        // The bare flows token and any path under it both show flowListPanel. Group tokens are
        // only registered with a path, because the code always pushes them as "flowsByGroup/<id>".
        createPageInfo(FLOWS_TOKEN + "/*", flowListPanel);
        createPageInfo(FLOWS_BY_GROUP_TOKEN + "/*", flowGroupListPanel);
        // Flow detail pages use the token prefixes "flow-construct", "service" and "flow".
        // getFlowBaseUrl builds its first path segment from the flow's type, so that type has to
        // match one of these prefixes.
        createPageInfo("flow-construct/*", new FlowConstructInfoPanel(this));
        createPageInfo("service/*", new ServiceInfoPanel(this));
        createPageInfo("flow/*", new FlowInfoPanel(this));
        
        setId("flowsTabBody");
    }
    
    @Override
    protected void onFirstShow() {
        super.onFirstShow();
        createAccordionPanel();
    }

    @Override
    public void showPage(List<String> params) {
        super.showPage(params);
       

        selectionId = null;
        
        // get selection from params, if any
        if (params.size() > 0) {
            selectionId = params.get(0); 
        }

        // only refresh data store from second time on use, on first load it is loaded anyways
        if (!firstShow && "all".equals(selectionId)) {
            reloadAndSelect();
        }

        firstShow = false;
    }

    /**
     * Starts three independent asynchronous reloads. Each success callback re-applies the
     * highlight for its own section, so the order in which replies arrive does not matter.
     */
    protected void reloadAndSelect() {
        reloadAllServers();
        reloadServerGroups();
        reloadFavorites();
    }    
    
    /**
     * The wrapper panel has to be assigned before the create calls, because each one adds its
     * section to it. The call order sets the section order in the accordion.
     */
    protected void createAccordionPanel() {
        // first: our accordion Panel wrapper panel with standard config
        panel = WidgetHelper.createAccodionWrapperPanel();
        panel.setCollapsible(false);
        panel.setHeaderVisible(false);
        panel.setAutoWidth(true);
        panel.setScrollMode(Style.Scroll.AUTOY);
        createAllServersPanel();
        createServerGroupsPanel();
        createFavoritePanel();

        addMenuItem(panel);
    }

    /**
     * Builds the servers section; loadAllServers also starts the first load.
     */
    protected void createAllServersPanel() {
        ContentPanel allServersContainer = panelPrototype(flowConstants.byServer());
        allServersContainer.add(loadAllServers());
        // When the section is expanded, the cached selection is highlighted again in this list.
        allServersContainer.addListener(Events.Expand, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                updateMenuPanelSelection(SERVERS_PANEL);
            }
        });
        panel.add(allServersContainer);
    }

    protected void createServerGroupsPanel() {
        ContentPanel serverGroupsContainer = panelPrototype(flowConstants.byServerGroup());
        serverGroupsContainer.add(loadServerGroups());
        serverGroupsContainer.addListener(Events.Expand, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                updateMenuPanelSelection(SERVER_GROUP_PANEL);
            }
        });
        panel.add(serverGroupsContainer);
    }

    protected void createFavoritePanel() {
        ContentPanel favContainer = panelPrototype(flowConstants.favoriteFlows());
        favContainer.add(loadFavoriteFlows());
        favContainer.addListener(Events.Expand, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                updateMenuPanelSelection(FAVORITES_PANEL);
            }
        });
        panel.add(favContainer);
    }

    /**
     * Adds a search section with a filter field. Like the other create methods, it needs the
     * wrapper panel to exist already.
     */
    protected void createSearchPanel() {
        ContentPanel searchContainer = panelPrototype(flowConstants.search());
        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {
            // Overridden to return false for every record.
            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record,
                    String property, String filter) {
                return false;
            }
        };
        filter.setWidth(200);
        searchContainer.add(filter);
        panel.add(searchContainer);
    }
    
    /**
     * Fetches the same destinations as the loader proxy, using group "all", offset 0 and limit -1,
     * and replaces the store contents directly instead of going through the loader.
     */
    protected void reloadAllServers() {
        List<String> groups = Arrays.asList("all");
        RemoteMmcServiceAsync svc = mmcModule.getMmcService();
        svc.getDestinations(groups, 0, -1, new AbstractCallback<PagingLoadResult<MuleServerTypeDestination>>(this) {

            @Override
            public void onCallSuccess(PagingLoadResult<MuleServerTypeDestination> servers) {
                List<BeanModel> s = serverFactory.createModel(servers.getData());
                allServersStore.removeAll();
                allServersStore.add(s);
                for (BeanModel b : s) {
               	    // Sets the icon base for each model: a missing destination type falls back to
               	    // the lowercased SERVER name, and any other type is its lowercased name.
               	    ServerTypeDestination.DestinationType destinationType = (ServerTypeDestination.DestinationType)b.get("destinationType");
               	    String serverType = ServerTypeDestination.DestinationType.SERVER.toString().toLowerCase();
               	    String destinationTypeLabel = null == destinationType ? serverType : destinationType.toString().toLowerCase();
               	    b.set("icon-base-name", destinationTypeLabel);
               	}
                // The "all" entry is inserted after removeAll, so it appears once, at index 0.
                allServersStore.insert(allDestinationModel, 0);
                allServersStore.commitChanges();
                
                // Highlights the servers section again, looking the selection up by id in the
                // existing cache.
                updateMenuPanelSelection(SERVERS_PANEL);
            }  
        });
    }
    
    /**
     * Each call first obtains an XSRF token through XSRFUtils, and only then asks for the server
     * groups.
     */
    protected void reloadServerGroups() {
        final RemoteMmcServiceAsync svc = mmcModule.getMmcService();
        
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken)svc).setRpcToken(xsrfToken);
                svc.getServerGroups(true, new AbstractCallback<List<ServerGroup>>(FlowMenuPanel.this) {

                    @Override
                    public void onCallSuccess(List<ServerGroup> groups) {
                        List<BeanModel> s = serverGroupFactory.createModel(groups);
                        // The store is emptied before the new groups are added, so groups dropped
                        // on the server disappear from the list.
                        serverGroupStore.removeAll();
                        serverGroupStore.add(s);
                        updateMenuPanelSelection(SERVER_GROUP_PANEL);
                    }
                });
            }
        });
    }
    
    /**
     * Replaces the favorites list with the server's current favorites and then highlights the
     * favorites section again.
     */
    protected void reloadFavorites() {
        RemoteMmcServiceAsync svc = mmcModule.getMmcService();
        svc.listFavoriteFlows(new AbstractCallback<List<Flow>>(this) {

            @Override
            public void onCallSuccess(List<Flow> favs) {
                List<BeanModel> s = flowFactory.createModel(favs);
                favoriteStore.removeAll();
                favoriteStore.add(s);
                updateMenuPanelSelection(FAVORITES_PANEL);
            }
        });
    }

    /**
     * Builds the server list. The proxy's results are turned into BeanModels by the reader, the
     * store keys its models by "id", and a load listener finishes each load.
     */
    private ListView<BeanModel> loadAllServers() {
       RpcProxy<PagingLoadResult<MuleServerTypeDestination>> proxy = new RpcProxy<PagingLoadResult<MuleServerTypeDestination>>() {
            @Override
            protected void load(Object loadConfig, 
                AsyncCallback<PagingLoadResult<MuleServerTypeDestination>> callback) {
                List<String> groups = Arrays.asList("all");
                mmcModule.getMmcService().getDestinations(groups, 0, -1, callback);
            }
        };

        ListLoader<PagingLoadResult<MuleServerTypeDestination>> allServersLoader = new BaseListLoader<PagingLoadResult<MuleServerTypeDestination>>(
            proxy, new BeanModelReader());
        allServersStore = new ListStore<BeanModel>(allServersLoader);
        // Lets the store and its selection match models by their "id" property instead of by
        // object identity.
        allServersStore.setKeyProvider(new ModelKeyProvider<BeanModel>() {

            @Override
            public String getKey(BeanModel model) {
                return (String)model.get("id");
            }
        });
        
        allServersLoader.addLoadListener(new DefaultLoadListener(this) {
            public void loaderLoad(LoadEvent le) {
                // The cache is filled before the "all" entry is inserted, and populateCache adds
                // that entry to the cache itself.
                populateCache(allServersStore.getModels());
                allServersStore.insert(allDestinationModel, 0);
                updateMenuPanelSelection(SERVERS_PANEL);
            }
        });

        // Loading starts before the view exists. The view shows the loading text until the store
        // is filled.
        allServersLoader.load();

        allServersView = new ListView<BeanModel>();
        allServersView.setBorders(false);
        allServersView.setStore(allServersStore);
        // The template fills each row's name and picks the icon file from the model's
        // destinationType.
        allServersView.setSimpleTemplate(listServerTemplate());
        allServersView.setLoadingText(flowConstants.loadingServers());

        allServersView.addListener(Events.OnClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent baseEvent) {
                BeanModel bm = allServersView.getSelectionModel().getSelectedItem();
                if (bm != null) {
                    String serverId = (String) bm.get("id");
                    String name = (String) bm.get("name");
                    ServerTypeDestination.DestinationType type = (ServerTypeDestination.DestinationType)bm.get("destinationType");
                    // An empty id or the "all" entry opens the group list for "all". Any other
                    // entry opens "flows/<type>/<id>"; for example, id "42" becomes
                    // "flows/<type>/42".
                    if (serverId.equals("") || serverId.equals("all")) {
                        History.newItem(FLOWS_BY_GROUP_TOKEN + "/all");
                    } else {
                        History.newItem(FLOWS_TOKEN + "/" + type.toString() + "/" + serverId);
                    }
                    // The heading and selectionId are set right away, so they are correct before
                    // the page change caused by the history token is handled.
                    flowListPanel.setHeading(flowMessages.flowsFrom(name));
                    selectionId = serverId;
                }
            }
        });
        // The view has to sink the click event, or the OnClick listener never fires.
        allServersView.sinkEvents(Events.OnClick.getEventCode());

        return allServersView;
    }

    /**
     * Builds the server-group list in the same way as the server list. Here the proxy gets a fresh
     * XSRF token before every load.
     */
    private ListView<BeanModel> loadServerGroups() {

        RpcProxy<List<ServerGroup>> proxy = new RpcProxy<List<ServerGroup>>() {
            @Override
            protected void load(Object loadConfig, 
                AsyncCallback<List<ServerGroup>> callback) {
                
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                    public void onSuccess(XsrfToken xsrfToken) {
                        RemoteServerServiceAsync serverService = mmcModule.getMmcService();
                        ((HasRpcToken)serverService).setRpcToken(xsrfToken);
                        serverService.getServerGroups(true, callback);
                    }
                    
                });
            }
        };

        ListLoader<ListLoadResult<ServerGroup>> serverGroupLoader = new BaseListLoader<ListLoadResult<ServerGroup>>(
            proxy, new BeanModelReader());
        serverGroupStore = new ListStore<BeanModel>(serverGroupLoader);
        serverGroupStore.setKeyProvider(new ModelKeyProvider<BeanModel>() {

            @Override
            public String getKey(BeanModel model) {
                return (String)model.get("id");
            }
        });
        
        serverGroupLoader.addLoadListener(new DefaultLoadListener(this) {
            public void loaderLoad(LoadEvent le) {
                populateCache(serverGroupStore.getModels());
            }
        });

        serverGroupLoader.load();

        serverGroupView = new ListView<BeanModel>();
        serverGroupView.setBorders(false);
        serverGroupView.setStore(serverGroupStore);
        serverGroupView.setSimpleTemplate(listServerGroupTemplate());
        serverGroupView.setLoadingText(flowConstants.loadingGroups());

        serverGroupView.addListener(Events.OnClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent baseEvent) {
                BeanModel bm = serverGroupView.getSelectionModel().getSelectedItem();
                if (bm != null) {
                    String groupId = (String) bm.get("id");
                    String name = (String) bm.get("name");
                    // A group entry opens "flowsByGroup/<groupId>"; for example, group "g1" gives
                    // "flowsByGroup/g1".
                    History.newItem(FLOWS_BY_GROUP_TOKEN + "/" + groupId);
                    flowGroupListPanel.setHeading(flowMessages.flowsFrom(name));
                    selectionId = groupId;
                }
            }
        });
        serverGroupView.sinkEvents(Events.OnClick.getEventCode());

        return serverGroupView;
    }

    /**
     * Encodes the flow name, replacing / with a ~1.
     */
    public static String encodeFlowName(String flowName) {
        return flowName.replace("/", "~1");
    }

    /**
     * Reverses encodeFlowName by turning each "~1" back into "/".
     */
    public static String decodeFlowName(String flowName) {
        return flowName.replace("~1", "/");
    }    
    
    /**
     * Builds the flow part of a URL. A flow defined in an application becomes
     * "<application>/<name>", so flow "in/out" in application "orders" gives "orders/in~1out". Any
     * other flow gives only the encoded name.
     */
    private static String urlFromFlowId(FlowId flowId) {
        String name = flowId.getName();
        name = encodeFlowName(name);

        if (flowId.isDefinedInApplication()) {
            return Format.substitute("{0}/{1}",
                    new Object[] { flowId.getApplication(), name });
        } else {
            return name;
        }
    }

    /**
     * Builds "<panelType>/<targetType>/<targetId>/<flow part>". For example, a flow-construct
     * panel with target id "7" and the flow above gives
     * "flow-construct/<targetType>/7/orders/in~1out".
     */
    private static String constructFlowBaseUrl(String panelType, Flow selected) {
        return panelType + "/" + selected.getMuleTargetId().getTargetType().toString() + "/"
                + selected.getMuleTargetId().getId() + "/"
                + urlFromFlowId(selected.getFlowId());
    }

    /**
     * Always uses the "flow-construct" prefix, whatever the flow's own type is.
     */
    private static String getDefaultFlowBaseUrl(Flow selected) {
        return constructFlowBaseUrl("flow-construct", selected);
    }

    public static String getFlowBaseUrl(Flow selected) {
        return constructFlowBaseUrl(selected.getType(), selected);
    }
    
    /**
     * Both summary variants append "/summary" to the matching base URL.
     */
    public static String getDefaultFlowSummaryBaseUrl(Flow selected) {
        return getDefaultFlowBaseUrl(selected) + "/summary";
    }
    
    public static String getFlowSummaryBaseUrl(Flow selected) {
        return getFlowBaseUrl(selected) + "/summary";
    }    
    
    /**
     * Builds the favorites list. Unlike the other sections, it fills the cache from the load
     * event's data rather than from the store.
     */
    private ListView<BeanModel> loadFavoriteFlows() {
        RpcProxy<List<Flow>> proxy = new RpcProxy<List<Flow>>() {
            @Override
            protected void load(Object loadConfig, 
                AsyncCallback<List<Flow>> callback) {
                mmcModule.getMmcService().listFavoriteFlows(callback);
            }
        };

        ListLoader<ListLoadResult<Flow>> favoriteLoader = new BaseListLoader<ListLoadResult<Flow>>(
            proxy, new BeanModelReader());
        
        favoriteLoader.addLoadListener(new DefaultLoadListener(this) {
            public void loaderLoad(LoadEvent le) {
                populateCache(((ListLoadResult<BeanModel>) le.getData()).getData());
            }
        });

        favoriteLoader.load();
        
        // ExtendedListStore with an "id" key provider. updateFavoriteStore depends on this to find
        // a flow by id.
        favoriteStore = new ExtendedListStore<BeanModel>(favoriteLoader);
        favoriteStore.setKeyProvider(new ModelKeyProvider<BeanModel>() {

            @Override
            public String getKey(BeanModel model) {
                return (String)model.get("id");
            }
        });
        
        favoriteStore.setSortField("id");
        // Two models are equal only when both are non-null and their "id" values are equal. If
        // either one is null, they are not equal.
        favoriteStore.setModelComparer(new ModelComparer<BeanModel>() {

            @Override
            public boolean equals(BeanModel beanModel, BeanModel beanModel2) {
                if(beanModel != null && beanModel2 != null)
                {
                    return beanModel.get("id").equals(beanModel2.get("id"));
                }
                else
                {
                    return false;
                }
            }
        });

        
        favoriteFlowView = new ListView<BeanModel>();
        favoriteFlowView.setBorders(false);
        favoriteFlowView.setStore(favoriteStore);
        favoriteFlowView.setSimpleTemplate(listFavoriteTemplate());
        favoriteFlowView.setLoadingText(flowConstants.loadingFavorites());

        favoriteFlowView.addListener(Events.OnClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent baseEvent) {
                // A favorite opens the URL built from its own type, so each type goes to the
                // detail page registered for that prefix.
                BeanModel bm = (BeanModel) favoriteFlowView.getSelectionModel().getSelectedItem();
                if (bm != null) {
                    Flow selected = (Flow)bm.getBean();
                    History.newItem(getFlowBaseUrl(selected));
                    selectionId = selected.getId();
                }
            }
        });
        favoriteFlowView.sinkEvents(Events.OnClick.getEventCode());

        return favoriteFlowView;
    }

    /**
     * Does nothing when selectionId is null or not in the cache. Otherwise it selects the cached
     * model in the view for the given section, replacing any current selection because
     * keepExisting is false. For example, with selectionId "all", the group section gets the
     * all-flows heading and the server section gets "flows from" plus the all label.
     */
    protected void updateMenuPanelSelection(int panel) {
        BeanModel model = idToModelCache.get(selectionId);
        if(model != null) {
            String name = (String)model.get("name");
            if(panel == SERVERS_PANEL) {
                allServersView.getSelectionModel().select(model, false);
                flowListPanel.setHeading(flowMessages.flowsFrom(name));
            }
            if(panel == SERVER_GROUP_PANEL) {
                String heading;
                serverGroupView.getSelectionModel().select(model, false);
                String serverId = (String) model.get("id");
                // Reads the id from the cached model, so a cached model without an id would fail
                // here.
                if(serverId.equals("all")) {
                    heading = flowConstants.allFlows();
                } else {
                    heading = flowMessages.flowsFrom(name);
                }
                flowGroupListPanel.setHeading(heading);
            }
            if(panel == FAVORITES_PANEL) {
                favoriteFlowView.getSelectionModel().select(model, false);
            }
        }        
    }
    
    /**
     * Toggles favorite membership. If no stored model has the same id, the given model is added;
     * otherwise the stored one is removed.
     */
    public void updateFavoriteStore(BeanModel model)
    {
        String id = (String)model.get("id");
        BeanModel modelToFind = (BeanModel)favoriteStore.findModel(id);
        if(modelToFind == null)
        {
            favoriteStore.add(model);
        }
        else
        {
            favoriteStore.remove(modelToFind);
        }
    }

    /**
     * Adds the "all" entry on every call, then each model by id. A model whose id is already in
     * the cache replaces the earlier entry.
     */
    private void populateCache(List<BeanModel> models) {
        idToModelCache.put((String)allDestinationModel.get("id"), allDestinationModel);
        for(BeanModel m : models) {
            idToModelCache.put((String)m.get("id"), m);
        }        
    }
    
    private static String listFavoriteTemplate()
    {
        // The "{name}" placeholder in each template is filled from the model property of that name
        // when the row is drawn.
        return inlineSpan("images/services.png", "name");
    }

    private static String listServerGroupTemplate()
    {
        return inlineSpan("images/icons/server-group-16x16.png", "name");
    }

    private static String listServerTemplate()
    {
        // The icon path takes the model's destinationType value, so each destination type shows
        // its own icon file.
        return inlineSpan("images/icons/{destinationType}-16x16.png", "name");
    }

    /**
     * Builds the row markup: a span whose background image is the icon. The 20px left padding
     * leaves room for the image, and the text comes from the named model property.
     */
    private static String inlineSpan(String imagePath, String displayProperty)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<span ");
        sb.append("style=\"");
        sb.append("padding: 2px 2px 2px 20px;");
        sb.append("font-size: 11px;");
        sb.append("position: relative;");
        sb.append("background-image:url(\'" + imagePath +"\');");
        sb.append("background-repeat:no-repeat;");
        sb.append("\">");
        sb.append("{" + displayProperty + "}");
        sb.append("</span>");
        return sb.toString();
    }

    
    /**
     * Registers a page on the flows tab. getInstance makes the given widget this panel's main
     * content and returns the menu panel itself, so every registered token shows the same outer
     * panel with different main content. createInstance returns null.
     */
    public void createPageInfo(String token, Widget composite) {
        final FlowMenuPanel aPanel = this;
        PageInfo page = new PageInfo(token, MmcModule.FLOWS_TAB_INDEX) {
            @Override
            public Widget createInstance() {
                return null;
            }
            @Override
            public Widget getInstance() {
                aPanel.setMain(composite);
                return aPanel;
            }
        };
        mmcModule.getGalaxy().getPageManager().addPage(page);
    }
    
    /**
     * return basic content panel and set heading and border
     */
    private static BasicContentPanel panelPrototype(String heading) {
        BasicContentPanel protopanel = new BasicContentPanel();
        protopanel.setHeading(heading);
        protopanel.setBorders(false);
        return protopanel;
    }
    
    /**
     * Gives the child panels, which all receive this menu panel in their constructors, access to
     * the module.
     */
    public MmcModule getMmcModule() {
        return mmcModule;
    }
}
