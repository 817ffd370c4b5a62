/*
 * Builds the servers menu: a tree of server groups with toolbar actions to add, rename and delete
 * groups, kept in step with browser history tokens. The constructor registers a page for each
 * route, and each page shows this same panel with a different main widget. The tree itself is
 * built only on first show, by createGroups. Expanding a group fetches its servers and clusters
 * lazily into the destination cache and the shared model maps. The group list, discovery count,
 * save, rename and delete calls each first get an XSRF token and set it on the service. A timer
 * refreshes the unregistered-servers count only while the page is visible and the user may
 * register servers.
 */
package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseTreeLoader;
import com.extjs.gxt.ui.client.data.BaseTreeModel;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.ModelIconProvider;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.TreeModel;
import com.extjs.gxt.ui.client.data.TreeModelReader;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.TreePanelEvent;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.store.StoreSorter;
import com.extjs.gxt.ui.client.store.TreeStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.extjs.gxt.ui.client.widget.treepanel.TreePanel;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.server.AbstractServerDiscoveryPanel;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ServerConstants;
import com.garletia.mmc.client.ui.ServerMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.rpc.RemoteDiscoveryServiceAsync;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.PageManager;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ServerMenuPanel extends MenuPanel implements ValueChangeHandler<String> {
  /**
   * Id of the synthetic node for all servers. It is also that node's key in groupIdToModel and the
   * destination cache, and isContainerItemId keeps it when groups are refreshed.
   */
  private static final String SERVER_GROUP_ALL_ID = "all";
  private static final String SERVER_GROUP_UNREG_ID = "unregistered";
  private MmcModule mmcModule;
  private static ServerConstants serverConstants;
  private static ServerMessages serverMesssages;

  private static final String SERVER_GROUP_MODEL_TYPE = "serverGroup";
  private static final String SERVER_MODEL_TYPE = "server";
  private static final String CLUSTER_MODEL_TYPE = "cluster";

  protected ServerListPanel serverListPanel;
  
  private ContentPanel panel;
  private TreePanel<ModelData> tree;
  private TreeStore<ModelData> store;
  private ToolbarButton addBtn, deleteBtn, renameBtn;

  /**
   * Group id to the BeanModels last fetched for that group. selectDestination reuses an entry to
   * avoid another fetch, clearServers drops an entry, and setServers lets other panels fill one.
   */
  private Map<String, List<BeanModel>> groupIdToDestinationsCache = new HashMap<String, List<BeanModel>>();
  /**
   * Destination id to its tree node, so each server or cluster gets one node however many groups
   * list it, and updateServer can rename that node in place.
   */
  private Map<String, TreeModel> destinationIdToModel = new HashMap<String, TreeModel>();
  /**
   * Group id to its tree node, the "all" node included. It is filled by toModel and
   * createServerGroupTree and read when counts, selections and removals need a node by id.
   */
  private Map<String, ModelData> groupIdToModel = new HashMap<String, ModelData>();
  
  private BaseTreeModel all;
  private BaseTreeModel root;
  private BaseTreeLoader<ModelData> loader;
  /**
   * Last list returned by getServerGroups, null until the first response. isGroupNameUnique,
   * saveServerGroup and deleteGroup all read or change it.
   */
  protected List<ServerGroup> serverGroups;
  
  private BaseTreeModel unreg;
  /**
   * Read once in the constructor from the SERVER_REGISTER permission. It decides whether the
   * discovery page, the unregistered node and the polling timer exist.
   */
  private final boolean hasServerRegisterPermission;

  /**
   * Refreshes the unregistered-servers label. showPage schedules it every 5000 ms and hidePage
   * cancels it.
   */
  private final Timer discovedServers = new Timer() {
    public void run() {
      loadUnregisteredCount();
    }
  };
  private AbstractServerDiscoveryPanel discoveryPanel;
  
  
  /**
   * The static constants and messages are assigned before any child panel is built, and each new
   * instance overwrites them.
   */
  public ServerMenuPanel(MmcModule module) {
   this.mmcModule = module;
   serverConstants = module.getServerConstants();
   serverMesssages = module.getServerMessages();
   serverListPanel = new ServerListPanel(this);

   hasServerRegisterPermission = getMmcModule().getGalaxy().hasPermission("SERVER_REGISTER");
   
   createPageInfo("servers", serverListPanel);
   createPageInfo("servers/new", new ServerForm(this));
   createPageInfo("servers/newCluster", new ClusterForm(this));
   createPageInfo("servers/*", serverListPanel);
   createPageInfo("server/*", new ServerInfoPanel(this));
   createPageInfo("cluster/*", new ClusterInfoPanel(this));

   RemoteDiscoveryServiceAsync discoveryService = getMmcModule().getMmcService();
   RemoteMmcServiceAsync svc = getMmcModule().getMmcService();
   // The discovery page and its panel exist only with register permission; a successful
   // registration reloads the groups and counts.
   if (hasServerRegisterPermission) {
     discoveryPanel = new AbstractServerDiscoveryPanel(this, getMmcModule().getGalaxy(), discoveryService, svc) {
       public void onSuccessfulRegistration(Map<String, Exception> m) {
         refreshGroups();
       }
     };
     createPageInfo("discovery", discoveryPanel);
   }
   
   // History changes are received from now on, but onValueChange ignores them until the first show
   // has built the tree.
   History.addValueChangeHandler(this);
   setId("serversTabBody");
  }

  @Override
  protected void onFirstShow() {
    super.onFirstShow();
    
    // The tree, toolbar and first group load are created here, not in the constructor, so nothing
    // is fetched until the tab is first shown.
    createGroups();
  } 

  public void showPage(List<String> params) {
    super.showPage(params);
    
    // Polls the unregistered count every 5000 ms only while the page is visible.
    if (hasServerRegisterPermission) discovedServers.scheduleRepeating(5000);
  }

  public void hidePage() {
    super.hidePage();
    
    if (hasServerRegisterPermission) discovedServers.cancel();
  }

  /**
   * Builds the tree container and toolbar, adds them to the menu, loads the groups, then selects
   * the node that matches the current history token.
   */
  protected void createGroups() {
  
    panel = new ContentPanel();
    panel.setCollapsible(false);
    panel.setHeaderVisible(false);
    panel.setLayout(new FitLayout());
    panel.addStyleName("tree-container");

    tree = createServerGroupTree(panel);

    ToolBar actionBar = new ToolBar();
    actionBar.setStyleAttribute("paddingTop", "3");
    actionBar.add(new FillToolItem());

    
    // One listener serves all three buttons, which it tells apart by comparing against the button
    // fields. The selection is read at click time, and gid and name are captured by the dialog
    // callbacks.
    SelectionListener<ToolbarButtonEvent> btnListener = new SelectionListener<ToolbarButtonEvent>() {
      public void componentSelected(ToolbarButtonEvent event) {
        final ToolbarButton btn = event.getToolbarButton();
        
        ModelData selectedItem = tree.getSelectionModel().getSelectedItem();
        boolean itemSelected = selectedItem != null;  
        String gid,name;
        if (itemSelected) {
          gid = (String) selectedItem.get("id");
          name = (String) selectedItem.get("name");
        } else {
          gid = null;
          name = null;
        }
        
        if (btn == addBtn) {
          MessageBox box = MessageBox.prompt(serverConstants.newGroup(), serverConstants.servers_NewGroupBtn());
          box.addCallback(new Listener<MessageBoxEvent>() {
            @Override
            public void handleEvent(MessageBoxEvent be) {
              // Stops when WidgetUtil.validatePromptInput rejects the entered value.
              if (!WidgetUtil.validatePromptInput(be, serverConstants.groupNameRequired())) return;
              String serverGroupName = be.getValue().trim();

              // A duplicate name cancels the close, shows the box again and marks the field
              // invalid so the user can edit it. The check ignores case, so "Prod" clashes with
              // "prod".
              if (!isGroupNameUnique(serverGroupName)) {
                be.setCancelled(true);
                be.getMessageBox().show();
                be.getMessageBox().getTextBox().forceInvalid(serverConstants.groupNameMustBeUnique());
                return;
              }
              // The id is null because the server assigns one; saveServerGroup stores the returned
              // id.
              saveServerGroup(new ServerGroup(null, serverGroupName));
            }

          });
        } else if (btn == renameBtn){
          if (itemSelected){

            MessageBox box = MessageBox.prompt(serverConstants.renameGroup(), serverConstants.servers_RenameGrpBtn());
            box.getTextBox().setValue(name);
            box.addCallback(new Listener<MessageBoxEvent>() {
              @Override
              public void handleEvent(MessageBoxEvent be) {
                if (!WidgetUtil.validatePromptInput(be, serverConstants.groupNameRequired())) return;

                // The check runs against every group, the selected one included, so renaming a
                // group to its own name in any case is refused.
                if (!isGroupNameUnique(be.getValue())) {
                  be.setCancelled(true);
                  be.getMessageBox().show();
                  be.getMessageBox().getTextBox().forceInvalid(serverConstants.groupNameMustBeUnique());
                  return;
                }
                renameServerGroup(selectedItem, be.getValue());
              }

            });
          }
        } else if (btn == deleteBtn) {
          if (itemSelected){
            Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
              public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                // Only a click on the button with item id "yes" deletes the group; any other
                // choice closes the box.
                if ("yes".equals(btn.getItemId())) {
                  deleteGroup(gid);
                }
              }
            };
            // The group name is HTML-escaped before it goes into the confirmation message.
            MessageBox.confirm(serverConstants.confirm(), mmcModule.getServerMessages().servers_DeleteGroupConf(
                toHtml(name)), l);
          }
        }
      }
    };
    
    addBtn = new ToolbarButton(serverConstants.newGroup(), btnListener);
    addBtn.setToolTip(serverConstants.servers_NewGroupBtn());
    addBtn.setStyleName("toolbar-btn_left");

    renameBtn = new ToolbarButton(serverConstants.rename(), btnListener);
    renameBtn.setStyleName("toolbar-btn_center");
    renameBtn.setToolTip(serverConstants.servers_RenameGrpBtn());
    
    deleteBtn = new ToolbarButton(serverConstants.delete(), btnListener);
    deleteBtn.setStyleName("toolbar-btn_right");
    deleteBtn.setToolTip(serverConstants.servers_DeleteGroupBtn());
    
    // The buttons are always created, but they are only shown with the MANAGE_SERVER_GROUPS
    // permission.
    if (mmcModule.getGalaxy().hasPermission("MANAGE_SERVER_GROUPS")) {
      actionBar.add(addBtn);
      actionBar.add(renameBtn);
      actionBar.add(deleteBtn);      
    }
    
    panel.setTopComponent(actionBar);
    
    addMenuItem(panel);

    // The group fetch starts after the panel is in the menu and before the token is read. Group
    // nodes therefore arrive later and select themselves in refreshGroups.
    refreshGroups();
    
    // For the token "server/abc", split gives "abc". With nothing selected yet, selectDestination
    // falls back to the "all" node and loads its destinations.
    String token = History.getToken();
    if (token.startsWith("server/") || token.startsWith("cluster/")) {
      String id = token.split("/")[1];
      selectDestination(id);
    } else if (token.equals("") || token.equals("servers")) {
      // The empty token and the bare "servers" token both select the "all" node.
      tree.getSelectionModel().select(all, false);
    }
  }
  

  /**
   * Maps a history token to a tree selection. For example, "servers/42" gives substring(8) "42", a
   * group id; "servers/all" reaches selectServerGroup's special case for "all".
   */
  public void onValueChange(ValueChangeEvent<String> stringValueChangeEvent) {
    if (!isFirstShow()) {

      String token = stringValueChangeEvent.getValue();

      if (token.startsWith("servers/")) {
        selectServerGroup(token.substring(8));
      } else if (token.startsWith("server/")) {
        selectDestination(token.substring("server/".length()));
      } else if (token.startsWith("cluster/")) {
        selectDestination(token.substring("cluster/".length()));
      }
    }
  }

  /**
   * createInstance returns null and getInstance swaps in the given main widget before returning
   * this panel. Every registered token therefore shares this one panel instance.
   */
  public void createPageInfo(String token, final Widget composite) {
    final ServerMenuPanel aPanel = this;
    PageInfo page = new PageInfo(token, MmcModule.SERVERS_TAB_INDEX) {
      public Widget createInstance() {
        return null;
      }

      public Widget getInstance() {
        aPanel.setMain(composite);
        return aPanel;
      }

    };

    PageManager pageManager = mmcModule.getGalaxy().getPageManager();
    pageManager.addPage(page);
  }
  
  /**
   * Asks for the first 200 discovered servers but only uses the total length. A total of 3 gives
   * the escaped name followed by " (3)", in bold because the count is above zero.
   */
  private void loadUnregisteredCount() {
    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
      public void onSuccess(XsrfToken xsrfToken) {
        RemoteDiscoveryServiceAsync discoveryService = mmcModule.getMmcService();
        ((HasRpcToken) discoveryService).setRpcToken(xsrfToken);

        discoveryService.getDiscoveredServers(0, 200, new AbstractCallback<PagingLoadResult<Server>>(ServerMenuPanel.this) {
          public void onCallSuccess(PagingLoadResult<Server> result) {
            String baseLabel = formatServerGroupLabel(serverConstants.SERVER_GROUP_UNREG_NAME(), result.getTotalLength());
            String unregString = WidgetHelper.stringIsBold(baseLabel, result.getTotalLength() > 0);
            unreg.set("renderedName", unregString);
          }
        });
      }
    });
  }
  
  /**
   * Drops the cached list and the node's children. An expanded group reloads at once; a collapsed
   * one reloads on its next Expand, because its child count is now zero.
   */
  public void clearServers(String groupId){
    groupIdToDestinationsCache.remove(groupId);
    ModelData data = groupIdToModel.get(groupId);
    if (data != null) {
      ((TreeModel) data).removeAll();
      
      if (tree.isExpanded(data)) {
        loadDestinationsForGroup((TreeModel) data, null);
      }
    }
  }
  
  /**
   * True only for "all" and "unregistered", the nodes that refreshGroups keeps.
   */
  private boolean isContainerItemId(String id) {
    if (null == id) return false;
    Set<String> containerItemIds = new HashSet<String>();
    containerItemIds.add(SERVER_GROUP_ALL_ID);
    containerItemIds.add(SERVER_GROUP_UNREG_ID);
    return containerItemIds.contains(id);
  }
  
  /**
   * Reloads the group list and both counts. The group list replaces every top-level node except
   * the two synthetic ones.
   */
  protected void refreshGroups() {
    if (hasServerRegisterPermission) loadUnregisteredCount();
    
    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

      public void onSuccess(XsrfToken xsrfToken) {
        RemoteServerServiceAsync serverService = mmcModule.getMmcService();
        ((HasRpcToken) serverService).setRpcToken(xsrfToken);
        
        serverService.getServerGroups(true, new AbstractCallback<List<ServerGroup>>(ServerMenuPanel.this) {
          public void onCallSuccess(List<ServerGroup> serverGroups) {
            ServerMenuPanel.this.serverGroups = serverGroups;

            // Walks from the end so each removal does not shift the indexes still to be visited.
            for (int i = store.getChildCount() - 1; i >= 0; i--) {
              ModelData child = store.getChild(i);
              String id = (String) child.get("id");
              if (!isContainerItemId(id)) {
                store.remove(child);
              }
            }

            serverListPanel.setServerGroups(serverGroups);

            // Groups are inserted after "all" at index 0 and, when present, the unregistered node
            // at index 1.
            int index = hasServerRegisterPermission ? 2 : 1;
            for (ServerGroup serverGroup : serverGroups) {
              BaseTreeModel groupTreeItem = toModel(serverGroup);
              store.insert(groupTreeItem, index, true);
              // Reselects the group whose token is current, so a refresh keeps the user's place.
              if (History.getToken().equals(groupTreeItem.get("token"))) {
                tree.getSelectionModel().select(groupTreeItem, false);
              }
              index++;
            }  
            if (History.getToken().equals(all.get("token"))) {
              tree.getSelectionModel().select(all, false);
            }
          }
        });
      }
      
    });

    // Runs beside the group listing without a token and sets the "all" label, for example "All
    // (12)" when the name is "All" and the count is 12.
    mmcModule.getMmcService().getTotalDestinationCount(new AbstractCallback<Long>(ServerMenuPanel.this) {
      public void onCallSuccess(Long count) {
          ModelData treeItem = groupIdToModel.get(SERVER_GROUP_ALL_ID);
          if (null != treeItem) {
            treeItem.set("renderedName", formatServerGroupLabel(serverConstants.SERVER_GROUP_ALL_NAME(), count));
          }
      }
    });
  }
  
  /**
   * Uses the cache of the selected group. With no selection it falls back to "all", and since no
   * cache was read it always fetches in that case.
   */
  public void selectDestination(String serverId) {
    TreeModel groupData = (TreeModel) tree.getSelectionModel().getSelectedItem();
    List<BeanModel> servers = null;

    if (groupData != null) {
      String groupId = (String) groupData.get("id");
      servers = groupIdToDestinationsCache.get(groupId);
    } else {
      groupData = all;
    }
    
    if (servers == null) {
      loadDestinationsForGroup(groupData, serverId);
    } else {
      displayDestinations(serverId, groupData, servers);
    }
  }

  /**
   * Registers the node in groupIdToModel, replacing any earlier node for that id. Group id 42 gets
   * the token "servers/42".
   */
  protected BaseTreeModel toModel(ServerGroup group) {
    BaseTreeModel groupModel = new BaseTreeModel();
    groupModel.set("renderedName", formatServerGroupLabel(group.getName(), group.getItemCount()));
    groupModel.set("name", group.getName());
    groupModel.set("id", group.getId());
    groupModel.set("token", "servers/"+ group.getId());
    groupModel.set("type", SERVER_GROUP_MODEL_TYPE);
    groupModel.set("serverGroup", group);
    groupIdToModel.put(group.getId(), groupModel);
    return groupModel;
  }
  
  private TreePanel<ModelData> createServerGroupTree(LayoutContainer treeContainer) {

    // Reports children for group nodes and "all" before anything loads, so they show an expand
    // control.
    loader = new BaseTreeLoader<ModelData>(new TreeModelReader()) {
      @Override
      public boolean hasChildren(ModelData parent) {
        return SERVER_GROUP_MODEL_TYPE.equals(parent.get("type")) ||
            SERVER_GROUP_ALL_ID.equals(parent.get("id"));
      }
    };

    store = new TreeStore<ModelData>(loader);
    // Monitoring changes lets set() calls on models, such as a new renderedName, show up in the
    // tree.
    store.setMonitorChanges(true);

    tree = new TreePanel<ModelData>(store);
    tree.setAutoLoad(true);

    tree.setDisplayProperty("renderedName");
    tree.addStyleName("left-menu-tree");
    // Only group nodes get their own icon; every other node uses the server icon.
    tree.setIconProvider(new ModelIconProvider<ModelData>() {
      public AbstractImagePrototype getIcon(ModelData model) {
        if (SERVER_GROUP_MODEL_TYPE.equals(model.get("type"))) {
          return IconHelper.createPath("images/icons/server-group-16x16.png");
        } else if (SERVER_MODEL_TYPE.equals(model.get("type"))) {
          return IconHelper.createPath("images/icons/server-16x16.png");
        } else if (CLUSTER_MODEL_TYPE.equals(model.get("type"))) {
          return IconHelper.createPath("images/icons/server-16x16.png");
        } else {
          return IconHelper.createPath("images/icons/server-16x16.png");
        }
      }
    });

    // Puts "all" first, then groups ordered by lowercase name, then the rest unordered. "Alpha"
    // and "beta" compare as "alpha" and "beta", so Alpha comes first. The unregistered node has no
    // type, so it sorts after the groups.
    store.setStoreSorter(new StoreSorter<ModelData>() {
      public int compare(Store<ModelData> store, ModelData m1, ModelData m2, String property) {

        if (SERVER_GROUP_ALL_ID.equals(m1.get("id"))) return -1;
        if (SERVER_GROUP_ALL_ID.equals(m2.get("id"))) return 1;

        boolean isGroup1 = SERVER_GROUP_MODEL_TYPE.equals(m1.get("type"));
        boolean isGroup2 = SERVER_GROUP_MODEL_TYPE.equals(m2.get("type"));

        if (isGroup1 && !isGroup2) {
          return -1;
        }

        if (isGroup2 && !isGroup1) {
          return 1;
        }

        if (isGroup1 && isGroup2) {
          String name1 = ((String) m1.get("name")).toLowerCase();
          String name2 = ((String) m2.get("name")).toLowerCase();

          return name1.compareTo(name2);
        }

        return 0;
      }

    });

    // Click handler: sets which buttons are enabled, collapses other groups and pushes the node's
    // token into history.
    tree.addListener(Events.OnClick, new Listener<TreePanelEvent<TreeModel>>() {
      public void handleEvent(TreePanelEvent<TreeModel> treePanelEvent) {

        TreeModel selected = treePanelEvent.getItem();
        if (selected == null) {

          deleteBtn.setEnabled(false);
          renameBtn.setEnabled(false);
          return;
        }
        
        // A click on the unregistered node also refreshes its count and the discovery panel.
        if (hasServerRegisterPermission && selected.equals(unreg)) {
          loadUnregisteredCount();
          discoveryPanel.refresh();
        }

        String token = (String) selected.get("token");
        String name = (String) selected.get("name");
        // Rename and delete are enabled only for group nodes; "all", unregistered and destination
        // nodes lack that type.
        deleteBtn.setEnabled(SERVER_GROUP_MODEL_TYPE.equals(selected.get("type")));
        renameBtn.setEnabled(SERVER_GROUP_MODEL_TYPE.equals(selected.get("type")));
        collapseAllButItem(selected);

        // No history item is added during the first show, so the start-up selection does not
        // create a new entry.
        if (token != null && !isFirstShow()) {
          History.newItem(token);
          String displayName = name;
          // Falls back to the "all" label when the clicked node has no name.
          if (name == null) {
            displayName = serverConstants.SERVER_GROUP_ALL_NAME();
          }

          // The list panel's page info is registered more than once, so its heading is set here too.
          if (serverListPanel.getContentPanel() != null) {
            serverListPanel.getContentPanel().setHeadingHtml(serverMesssages.groupNameServers(SafeHtmlUtils.htmlEscape(displayName)));
          }
        }
      }
    });

    // Root is only a holder; just its children are added to the store as top-level nodes.
    root = new BaseTreeModel();

    all = new BaseTreeModel();
    all.set("name", serverConstants.SERVER_GROUP_ALL_NAME());
    all.set("renderedName", serverConstants.SERVER_GROUP_ALL_NAME());
    all.set("id", SERVER_GROUP_ALL_ID);
    all.set("token", "servers/all");
    // Registered here so the total-count callback and selectServerGroup can find it by id.
    groupIdToModel.put(all.get("id"), all);

    root.add(all);
    
    if (hasServerRegisterPermission) {
      unreg = new BaseTreeModel();
      // This id equals SERVER_GROUP_UNREG_ID, so refreshGroups keeps the node, and its token opens
      // the discovery page.
      unreg.set("id", "unregistered");
      unreg.set("name", serverConstants.SERVER_GROUP_UNREG_NAME());
      unreg.set("token", "discovery");
      root.add(unreg);   
    }

    
    store.add(root.getChildren(), true);

    treeContainer.add(tree);
    
    // Loads destinations only when an expanded group or "all" has no children. Emptying a node
    // through clearServers is what makes the next expand fetch again.
    tree.addListener(Events.Expand, new Listener<TreePanelEvent<ModelData>>() {
      public void handleEvent(TreePanelEvent<ModelData> be) {
        TreeModel parent = (TreeModel) be.getItem();
        if ((SERVER_GROUP_MODEL_TYPE.equals(parent.get("type")) || 
             SERVER_GROUP_ALL_ID.equals(parent.get("id"))) && parent.getChildCount() == 0) {
          // Load the children
          loadDestinationsForGroup(parent, null);
        }
      }
    });

    return tree;
  }

  /**
   * The label is escaped and the count appended: "A&B" with 4 gives "A&amp;B (4)".
   */
  private String formatServerGroupLabel(String label, long count) {
    String result = toHtml(label) + " (" + count + ")";
    return result;
  }

  /**
   * A null passes through as null; anything else is escaped from its toString.
   */
  private static String toHtml(Object text) {
    return text == null ? null : SafeHtmlUtils.htmlEscape(text.toString());
  }

  /**
   * Fetches one group's destinations from offset 0, converts them to BeanModels, caches them under
   * the group id, then shows them and selects the requested id.
   */
  private void loadDestinationsForGroup(final TreeModel groupData, final String selectedDestinationId) {
    final String groupId = (String) groupData.get("id");

    List<String> groupIdsList = new ArrayList<String>();
    groupIdsList.add(groupId);
    mmcModule.getMmcService().getDestinations(groupIdsList, 0 , -1, new AbstractCallback<PagingLoadResult<MuleServerTypeDestination>>(this) {
      public void onCallSuccess(PagingLoadResult<MuleServerTypeDestination> result) {
        BeanModelFactory factory = BeanModelLookup.get().getFactory(MuleServerTypeDestination.class);
        List<BeanModel> models = factory.createModel(result.getData());
        groupIdToDestinationsCache.put(groupId, models);
        displayDestinations(selectedDestinationId, groupData, models);
      }
    });
  }

  /**
   * Replaces the group's children with nodes for the given destinations and selects the one whose
   * id matches. A null destinationId selects nothing.
   */
  private void displayDestinations(String destinationId, TreeModel groupData, List<BeanModel> destinations) {
    groupData.removeAll();
    for (BeanModel child : destinations) {
      TreeModel model = toDestinationModel(child);
      groupData.add(model);
      if (child.get("id").equals(destinationId)) {
        tree.getSelectionModel().select(model, false);
      }
    }
  }

  /**
   * A node is reused when one exists for the id, so its name, type and token are set only when it
   * is first created; updateServer handles later renames.
   */
  private TreeModel toDestinationModel(BeanModel child) {
    TreeModel model = destinationIdToModel.get(child.get("id"));
    MuleServerTypeDestination destination = child.getBean();
    if (model == null) {
      model = new BaseTreeModel();
      model.set("name", child.get("name"));
      model.set("renderedName", toHtml(child.get("name")));
      model.set("id", child.get("id"));
      if (destination.isCluster()) {
        model.set("type", CLUSTER_MODEL_TYPE);
        model.set("token", "cluster/" + child.get("id"));
      } else {
        model.set("type", SERVER_MODEL_TYPE);
        model.set("token", "server/" + child.get("id"));
      }
      destinationIdToModel.put((String) child.get("id"), model);
    }
    return model;
  }

  /**
   * Starts the collapse pass from every item in the store.
   */
  protected void collapseAllButItem(TreeModel selected) {
    List<ModelData> allItems = tree.getStore().getAllItems();
    collapseAllButItem(selected, allItems);
  }

  /**
   * For each item other than the selected one, under a different parent: a server item collapses
   * its own parent, and any other item is searched through its children. Nothing changes when the
   * selected node has no parent.
   */
  private void collapseAllButItem(TreeModel selected, List<ModelData> allItems) {
    for (ModelData modelData : allItems) {
      TreeModel treeModel = (TreeModel) modelData;
      if (!(selected.equals(treeModel)) && selected.getParent() != null &&
                                           !selected.getParent().equals(treeModel.getParent()))
      {
        if (SERVER_MODEL_TYPE.equals(treeModel.get("type"))) {
          tree.setExpanded(treeModel.getParent(), false);
        } else {
          if (treeModel.getChildCount() > 0) {
            collapseAllButItem(selected, treeModel.getChildren());
          }  
        }
      }
    }
  }
  
  /**
   * "all" maps straight to its node; an id that has no node is ignored.
   */
  public void selectServerGroup(String serverGroupId) {
    ModelData modelData;
    if ("all".equals(serverGroupId)) {
      modelData = all;
    } else {
      modelData = groupIdToModel.get(serverGroupId);  
    }
    
    if (modelData != null) {
      tree.getSelectionModel().select(modelData, false);  
    }
  }

  /**
   * Sets the new name on the ServerGroup before the call is made. The tree node's name and label
   * change only when the save succeeds.
   */
  private void renameServerGroup(ModelData selectedItem, final String newName) {
    final ServerGroup selected = (ServerGroup) selectedItem.get("serverGroup");
    selected.setName(newName);

    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

          public void onSuccess(XsrfToken xsrfToken) {
            RemoteServerServiceAsync serverService = mmcModule.getMmcService();
            ((HasRpcToken) serverService).setRpcToken(xsrfToken);
  
            serverService.saveServerGroup(selected, new AbstractCallback<String>(ServerMenuPanel.this) {
  
              public void onCallSuccess(String s) {
                selectedItem.set("name", newName);
                selectedItem.set("renderedName", formatServerGroupLabel(newName, selected.getItemCount()));
                store.update(selectedItem);
              }
            });
          }

        });
  }

  /**
   * On success, stores the returned id, adds the group as a top-level node and appends it to
   * serverGroups for later uniqueness checks.
   */
  private void saveServerGroup(final ServerGroup group) {
    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

      public void onSuccess(XsrfToken xsrfToken) {

        RemoteServerServiceAsync serverService = mmcModule.getMmcService();

        ((HasRpcToken) serverService).setRpcToken(xsrfToken);
        
        serverService.saveServerGroup(group, new AbstractCallback<String>(ServerMenuPanel.this) {
          public void onCallSuccess(String groupId) {
            group.setId(groupId);
            store.add(toModel(group), false);
            serverGroups.add(group);
            serverListPanel.setServerGroups(serverGroups);
                         
          }
        });
      }

    });
  }

  /**
   * Compares without regard to case against the last loaded group list.
   */
  private boolean isGroupNameUnique(String name) {
    for (ServerGroup sg : serverGroups) {
      if (sg.getName().equalsIgnoreCase(name)) {
        return false;
      }
    }
    return true;
  }

  /**
   * On success, removes every selected node rather than looking one up by groupId. It drops
   * matching groups from serverGroups, updates the list panel and moves history to "servers".
   */
  private void deleteGroup(final String groupId) {
    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
      public void onSuccess(XsrfToken xsrfToken) {
        RemoteServerServiceAsync serverService = mmcModule.getMmcService();
        ((HasRpcToken) serverService).setRpcToken(xsrfToken);
                
        serverService.deleteServerGroup(groupId, new AbstractCallback<Boolean>(ServerMenuPanel.this) {
          public void onCallSuccess(Boolean result) {
            List<ModelData> selected = tree.getSelectionModel().getSelectedItems();

            for (ModelData sel : selected) {
              store.remove(sel);
              tree.setExpanded(sel, true);
              
              Iterator<ServerGroup> itr = serverGroups.iterator();
              while (itr.hasNext()) {
                ServerGroup sg = itr.next();
                if (groupId.equals(sg.getId())) {
                  itr.remove();
                }
              }
              serverListPanel.setServerGroups(serverGroups);
              
              History.newItem("servers");
            }
          }
        });
      }
    });
  }

  /**
   * Fills the cache only; the tree is not touched.
   */
  public void setServers(String groupId, List<BeanModel> data) {
    groupIdToDestinationsCache.put(groupId, data);
  }

  public MmcModule getMmcModule() {
    return mmcModule;
  }

  /**
   * For each group listed on the server, removes its node and clears that group's cache. It does
   * the same for "all", then reloads groups and counts.
   */
  public void unregisterServer(BeanModel s) {
    for (BeanModel group : (List<BeanModel>) (List<?>)s.get("groups")) {
      TreeModel groupData = (TreeModel) groupIdToModel.get(group.get("id"));
      removeServerFromGroup(s, groupData);
      clearServers((String) group.get("id"));
    }
    clearServers(SERVER_GROUP_ALL_ID);
    removeServerFromGroup(s, (TreeModel) groupIdToModel.get(SERVER_GROUP_ALL_ID));
    refreshGroups();
  }

  private void removeServerFromGroup(BeanModel server, TreeModel groupData) {
    if (groupData != null) {
      // Matches nodes by id against the server bean.
      for (ModelData serverData : groupData.getChildren()) {
        if (server.get("id").equals(serverData.get("id"))) {
          store.remove(serverData);
        }
      }
    }
  }

  /**
   * Renames the shared destination node and re-sorts the store by name. Ids without a node are
   * ignored.
   */
  public void updateServer(Server server) {
    ModelData serverModel = this.destinationIdToModel.get(server.getId());
    if (serverModel  != null) {
      serverModel.set("name", server.getName());
      serverModel.set("renderedName", toHtml(server.getName()));
      store.update(serverModel);
      store.sort("name", Style.SortDir.ASC);
    }
  }
}
