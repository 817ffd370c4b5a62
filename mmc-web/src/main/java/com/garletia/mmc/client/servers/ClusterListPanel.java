/*
 * Lists the clusters of one server group, or of every group when no group is given, in a checkbox
 * grid and keeps that grid current. doShowPage rebuilds the whole view each time: a loader fetches
 * clusters through getClustersForGroup, a store feeds the grid and the search filter, and a
 * one-shot timer triggers refreshAndMerge, which fetches again, merges the result into the
 * existing rows and rearms the timer. Toolbar buttons, each shown only with its permission, open
 * confirm dialogs whose "yes" calls the remote service and then updates the store or rebuilds the
 * page. The groupId set by showPage, the store and the selection model are shared by all these
 * callbacks.
 */
package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.ModelData;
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
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.util.IconHelper;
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
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ServerConstants;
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
import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class ClusterListPanel extends AbstractShowable {
  /**
   * Delay after each successful refresh before the next one: 10000 ms is ten seconds. The timer is
   * one-shot, so every cycle must schedule the next.
   */
  private static int REFRESH_INTERVAL_MS = 10000;
  private MmcModule mmcModule;
  private final ServerMenuPanel menuPanel;
  private FlowPanel panel;
  private ContentPanel contentPanel;
  private String groupId;
  private List<ServerGroup> serverGroups;
  /**
   * Action codes passed through createGroupMenu into the menu listeners and updateServerGroupStore
   * to choose between adding and removing group membership.
   */
  static final int ACTION_ADD_TO_GROUP = 0;
  static final int ACTION_REMOVE_FROM_GROUP = 1;
  private ToolbarButton groupBtn;
  private ToolbarButton removeGroupBtn;
  private ToolbarButton disbandClusterBtn;
  private ClusterControlToolbarButton controlBtn;
  /**
   * Replaced on every doShowPage, so callbacks always work on the store of the grid currently
   * shown.
   */
  private ExtendedListStore<BeanModel> store;
  private BaseListLoader<ListLoadResult<BeanModel>> loader;
  private CheckBoxSelectionModel<BeanModel> selectionModel;
  private ServerConstants serverStrings;
  /**
   * Created once per panel and reused; GWT's Timer.schedule cancels any pending run, so
   * rescheduling never stacks timers.
   */
  private GridRefreshTimer gridRefreshTimer = new GridRefreshTimer();
  /**
   * Wraps ClusterData beans as BeanModel rows for clusters that first appear during a merge.
   */
  private final BeanModelFactory factory = BeanModelLookup.get().getFactory(ClusterData.class);
  private Menu createMenu;

  /**
   * Only the root FlowPanel and the create menu are built here; the grid, store and toolbar are
   * built later by doShowPage and rebuilt on each call.
   */
  public ClusterListPanel(ServerMenuPanel menuPanel) {
    this.menuPanel = menuPanel;
    this.mmcModule = menuPanel.getMmcModule();
    this.serverStrings = mmcModule.getServerConstants();

    panel = new FlowPanel();
    createMenu = buildCreateMenu();

    initWidget(panel);
  }

  private class GridRefreshTimer extends Timer {

    @Override
    public void run() {
      // The loader is null until the first doShowPage, so a timer firing earlier does nothing.
      if (loader != null) {
        refreshAndMerge();
      }
    }

  }

  public void showPage(List<String> params) {

    // Example: params ["g1"] gives groupId "g1"; empty params give "all". It is set before
    // super.showPage so any load that follows uses it.
    groupId = null;
    if (params.size() > 0) {
      groupId = params.get(0);
    } else {
      groupId = "all";
    }

    super.showPage(params);
  }

  public void hidePage() {
    super.hidePage();
    // Stops the refresh cycle so no service call or store change happens while the page is hidden.
    gridRefreshTimer.cancel();
  }

  @SuppressWarnings("unchecked")
  public void doShowPage() {
    super.doShowPage();
    // Removes the previous grid and toolbar; every field built below replaces the one from the
    // last call.
    panel.clear();

    final RemoteMmcServiceAsync svc = mmcModule.getMmcService();

    final RpcProxy<ListLoadResult<ClusterData>> proxy = new RpcProxy<ListLoadResult<ClusterData>>() {
      // groupId is read when the load runs, not when the proxy is built, so it follows the latest
      // showPage.
      protected void load(Object loadConfig, AsyncCallback<ListLoadResult<ClusterData>> callback) {
        svc.getClustersForGroup(groupId, callback);
      }
    };

    final BeanModelReader reader = new BeanModelReader();
    loader = new BaseListLoader(proxy, reader);
    loader.setRemoteSort(false);
    // A successful load needs no extra work; a missing group redirects to the all-clusters view
    // with a message, and any other failure takes the default handling.
    loader.addLoadListener(new DefaultLoadListener(menuPanel) {

      @Override
      public void loaderLoad(LoadEvent le) {
      }

      @Override
      public void loaderLoadException(LoadEvent le) {
        Throwable exception = le.exception;
        if (exception instanceof ItemNotFoundException) {
          mmcModule.getGalaxy().setMessageAndGoto("clusters/all", "The specified group does not exist.");
        } else {
          super.loaderLoadException(le);
        }
      }
    });
    // The RPC answers asynchronously, so the store created on the next lines is already listening
    // when the result arrives.
    loader.load();


    store = new ExtendedListStore<BeanModel>(loader);
    // Remote sorting is off, so rows are sorted by name on the client.
    store.setSortField("name");
    store.setMonitorChanges(true);

    List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

    selectionModel = new CheckBoxSelectionModel<BeanModel>();
    selectionModel.bind(store);
    // Each selection change resets the toolbar: any selected row turns on what
    // toggleToolbarButtons allows, an empty selection turns it off.
    selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {

      @Override
      public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
        List<BeanModel> sel = se.getSelection();
        if (!sel.isEmpty()) {
          toggleToolbarButtons(true);
        } else {
          toggleToolbarButtons(false);
        }
      }
    });

    configs.add(selectionModel.getColumn());

    // Shares the "status" property with the text column below but draws it through MmcUIUtil from
    // the whole ClusterData bean.
    ColumnConfig statusConfig = new ColumnConfig("status", "", 30);
    statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
    statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {

      public Object render(BeanModel cluster, String property, ColumnData config, int rowIndex,
          int colIndex, ListStore<BeanModel> clusterListStore, Grid<BeanModel> serverGrid) {
        return MmcUIUtil.renderClusterStatus((ClusterData) cluster.getBean());
      }
    });
    configs.add(statusConfig);

    ColumnConfig sname = new ColumnConfig("name", "Name", 200);
    sname.setRenderer(new FauxLinkRenderer());
    configs.add(sname);

    ColumnConfig status = new ColumnConfig("status", "Status", 200);
    configs.add(status);

    ColumnConfig groupsConfig = new ColumnConfig("groups", "Groups", 200);
    groupsConfig.setRenderer(new IterableCellRenderer(false));
    configs.add(groupsConfig);

    ColumnModel cm = new ColumnModel(configs);

    contentPanel = new FullContentPanel();
    contentPanel.setHeadingHtml("All Clusters");

    ToolBar buttonBar = createButtonBar();
    contentPanel.add(buttonBar);

    contentPanel.setTopComponent(new InlineHelpPanel(serverStrings.clusters_Tip(), 22));

    BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);
    grid.setAutoExpandColumn("groups");
    grid.addPlugin(selectionModel);
    grid.setSelectionModel(selectionModel);
    // Column indexes follow the configs order: 0 is the checkbox, 1 the status icon, 2 the name.
    // Only a click in column 2 opens the cluster page, using the row's id in the history token.
    grid.addListener(Events.CellClick, new Listener<BaseEvent>() {

      public void handleEvent(BaseEvent be) {
        GridEvent<?> ge = (GridEvent<?>)be;
        BeanModel cluster = store.getAt(ge.getRowIndex());
        if (ge.getColIndex() == 2) {
          History.newItem( "cluster/" + cluster.get("id"));
          return;
        }
      }
    });

    contentPanel.add(grid);

    contentPanel.layout(true);
    panel.add(contentPanel);
    // The toolbar starts as if nothing were selected, and the first background refresh runs ten
    // seconds after the page is built.
    toggleToolbarButtons(false);
    gridRefreshTimer.schedule(REFRESH_INTERVAL_MS);
  }

  /**
   * Fetches the same group as the loader but bypasses it, so existing rows and the selection
   * survive instead of being reloaded.
   */
  public void refreshAndMerge() {
    final RemoteMmcServiceAsync svc = mmcModule.getMmcService();
    svc.getClustersForGroup(groupId, new AbstractCallback<ListLoadResult<ClusterData>>(menuPanel) {
      public void onCallSuccess(ListLoadResult<ClusterData> clusters) {
        mergeClusters(clusters);

        // The group menu counts may change along with cluster data, so the menu panel is refreshed
        // too.
        menuPanel.refreshGroups();

        // Rearmed only on success; the failure path instead rebuilds the page, and doShowPage
        // schedules the timer again.
        gridRefreshTimer.schedule(REFRESH_INTERVAL_MS);
      }

      @Override
      public void onCallFailure(Throwable caught) {
        // Rebuilding resets the loader, store and grid before the default failure handling runs.
        doShowPage();
        super.onFailure(caught);
      }

    });
  }

  /**
   * Example: the store holds A and B and the server returns B' and C; A's row is removed, B's bean
   * takes every field of B' and is updated in place, and C is added as a new row. Rows are matched
   * by cluster id.
   */
  protected void mergeClusters(ListLoadResult<ClusterData> clusters) {
    Map<String, ClusterData> clusterMap = new HashMap<String, ClusterData>();
    for (ClusterData c : clusters.getData()) {
      clusterMap.put(c.getId(), c);
    }

    List<ClusterData> found = new ArrayList<ClusterData>();
    for (BeanModel model : store.getAllModels()) {
      ClusterData cluster = (ClusterData) model.getBean();
      ClusterData merge = clusterMap.get(model.get("id"));

      if (merge != null) {
        cluster.setName(merge.getName());
        cluster.setId(merge.getId());
        // The lists are copied, so the row's bean does not share list objects with the fetched
        // result.
        cluster.setNodeServerIds(new ArrayList<String>(merge.getNodeServerIds()));
        cluster.setVersion(merge.getVersion());
        cluster.setGroupIds(new ArrayList<String>(merge.getGroupIds()));
        cluster.setClusterStatus(merge.getClusterStatus());
        cluster.setLastRestarted(merge.getLastRestarted());
        cluster.setNodesUpCount(merge.getNodesUpCount());

        store.update(model);
        found.add(merge);
      } else {
        store.remove(model);
      }
    }

    for (ClusterData e : clusterMap.values()) {
      // found holds the same objects as the map values, so this check is true exactly for clusters
      // already merged into an existing row.
      if (!found.contains(e)) {
        store.add(factory.createModel(e));
      }
    }

    // Commits the monitored changes so the store no longer keeps them as pending modifications.
    store.commitChanges();

    // The control button is refreshed with the full fetched list only while some row is selected.
    if (!selectionModel.getSelectedItems().isEmpty()) {
      controlBtn.refreshControlledServers(clusters.getData());
    }
  }

  /**
   * Sorts the caller's list in place. Menus are rebuilt only once createButtonBar has created the
   * buttons; before that, the stored list is used when the toolbar is built.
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
   * Built once in the constructor; both items only change the history token, so navigation is left
   * to the history handling.
   */
  private Menu buildCreateMenu() {
    Menu result = new Menu();

    MenuItem newServerItem = new MenuItem("New Server");
    newServerItem.setId("CreateNewServerId");
    newServerItem.addSelectionListener(new SelectionListener<MenuEvent>() {
      @Override
      public void componentSelected(MenuEvent ce) {
        History.newItem("servers/new");
      }
    });
    result.add(newServerItem);


    MenuItem createClusterItem = new MenuItem("New Cluster");
    createClusterItem.setId("CreateNewClusterId");
    createClusterItem.addSelectionListener(new SelectionListener<MenuEvent>() {
      @Override
      public void componentSelected(MenuEvent ce) {
        History.newItem("servers/newCluster");
      }
    });
    result.add(createClusterItem);

    return result;
  }

  private Menu createGroupMenu(final int action) {
    Menu menu = new Menu();
    // Before setServerGroups has run the menu is left empty.
    if (serverGroups != null) {
      addGroupsToMenu(menu, serverGroups, action, "");
    }
    return menu;
  }

  /**
   * Flattens the group tree depth-first into one menu. Example: group "Prod" with child "EU" gives
   * items "Prod" then "Prod/EU", each with the group's id as item id.
   */
  private void addGroupsToMenu(Menu menu,
                               List<ServerGroup> groups,
                               final int action,
                               String parent) {
    for (final ServerGroup sgroup : groups) {
      MenuItem mitem = new MenuItem(parent + "" + sgroup.getName());
      mitem.setIcon(IconHelper.create("images/tree/server-group.gif"));
      mitem.setId(sgroup.getId());
      mitem.addSelectionListener(new SelectionListener<MenuEvent>() {
        @Override
        public void componentSelected(MenuEvent ce) {
          // The ids are taken at click time from the current selection; keys are cluster ids.
          final Collection<String> ids = new ArrayList<String>(getSelectedServerIds().keySet());
          if (action == ACTION_ADD_TO_GROUP) {
            addSelectedToGroup(ids, sgroup);
          }
          if (action == ACTION_REMOVE_FROM_GROUP) {
            removeSelectedFromGroup(ids, sgroup);
          }
          // Runs right after the dialog opens, before the user answers it.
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
   * Nothing is sent until the user picks "yes"; on success only the client-side rows are changed,
   * with no reload.
   */
  protected void addSelectedToGroup(final Collection<String> ids, final ServerGroup sgroup) {
    Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
      @Override
      public void handleEvent(MessageBoxEvent ce) {
        Button btn = ce.getButtonClicked();
        if ("yes".equals(btn.getItemId())) {
          mmcModule.getMmcService().addToGroup(ids, sgroup.getId(), new AbstractCallback<Void>(menuPanel) {
            public void onCallSuccess(Void o) {
              updateServerGroupStore(ACTION_ADD_TO_GROUP, sgroup);
            }
          });
        }
      }
    };
    MessageBox.confirm("Confirm", serverStrings.servers_AddToGroupConf(), l);

  }

  protected void updateServerGroupStore(int action, ServerGroup sg) {
    // Clears the cached server list of this group first, since its membership is about to change.
    menuPanel.clearServers(sg.getId());  // Clear server list cached by groups, as server group membership will be changed.
    List<BeanModel> selected = selectionModel.getSelectedItems();
    for (BeanModel serverModel: selected) {
      Server server = (Server) serverModel.getBean();
      List<ServerGroup> currentGroups = server.getGroups();
      if (action == ACTION_REMOVE_FROM_GROUP) {
        // Removes only the first group with a matching id, then stops.
        for (Iterator itr = currentGroups.iterator(); itr.hasNext();) {
          ServerGroup group = (ServerGroup) itr.next();
          if (group.getId().equals(sg.getId())) {
            itr.remove();
            break;
          }
        }
      }
      if (action == ACTION_ADD_TO_GROUP) {
        // Skips a group already in the list, so repeated adds do not duplicate it.
        if (!currentGroups.contains(sg)) {
          currentGroups.add(sg);
        }
        server.setGroups(currentGroups);
      }
      // Tells the store the row changed so the grid redraws its groups column.
      store.update(serverModel);
    }
  }

  /**
   * Returns the beans in the order the selection model reports them; an empty selection gives an
   * empty list.
   */
  private List<ClusterData> getSelectedClusters() {
    List<BeanModel> selectedItems = selectionModel.getSelectedItems();
    List<ClusterData> selected = new ArrayList<ClusterData>(selectedItems.size());
    for (BeanModel model : selectedItems) {
      selected.add((ClusterData) model.getBean());
    }
    return selected;
  }

  /**
   * Maps cluster id to cluster name; rows with the same id collapse into one entry.
   */
  private Map<String, String> getSelectedServerIds() {
    Map<String, String> ids = new HashMap<String, String>();
    for (ClusterData cluster : getSelectedClusters()) {
      ids.put(cluster.getId(), cluster.getName());
    }
    return ids;
  }

  /**
   * Mirrors addSelectedToGroup, calling removeFromGroup and then removing the group from the
   * selected rows.
   */
  protected void removeSelectedFromGroup(final Collection<String> ids, final ServerGroup sgroup) {
    Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
      @Override
      public void handleEvent(MessageBoxEvent ce) {
        Button btn = ce.getButtonClicked();
        if ("yes".equals(btn.getItemId())) {
          mmcModule.getMmcService().removeFromGroup(ids, sgroup.getId(), new AbstractCallback<Void>(menuPanel) {
            public void onCallSuccess(Void o) {
              updateServerGroupStore(ACTION_REMOVE_FROM_GROUP, sgroup);
            }
          });
        }
      }
    };
    MessageBox.confirm("Confirm", serverStrings.servers_RemoveFromGroupConf(), l);
  }


  protected void toggleToolbarButtons(boolean state) {
    // Only disbanding follows the selection; grouping and control stay disabled.
    WidgetUtil.setComponentState(Arrays.asList(disbandClusterBtn), state);
    WidgetUtil.setComponentState(Arrays.asList(groupBtn, removeGroupBtn, controlBtn), false);
  }

  protected ToolBar createButtonBar() {
    ToolbarButtonBar buttonBar = new ToolbarButtonBar();

    // Matches case-insensitively on a substring of name, hosts, version or groups. List values are
    // compared through their toString form, so filter "eu" matches groups "[Prod, EU]". Null hosts
    // or groups count as empty.
    SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {

      @Override
      protected boolean doSelect(Store<BeanModel> store,
          BeanModel parent,
          BeanModel record,
          String property,
          String filter) {
        String name = (String) record.get("name");
        name = name.toLowerCase();
        String version = (String) record.get("version");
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

        return (name.indexOf((filter.toLowerCase())) != -1
            || hosts.indexOf(filter.toLowerCase()) != -1
            || version.indexOf(filter.toLowerCase()) != -1
            || groups.indexOf(filter.toLowerCase()) != -1);
      }
    };

    filter.setToolTip(serverStrings.servers_TabSearch());
    // Binds to the current store, which is why doShowPage builds the store before calling
    // createButtonBar.
    filter.bind(store);
    buttonBar.add(filter);
    buttonBar.add(new FillToolItem());

    ToolbarButton newBtn = new ToolbarButton(serverStrings.add());
    newBtn.setToolTip(serverStrings.servers_NewServerBtn());
    newBtn.setMenu(createMenu);
    // Every button is built even without permission, so toggleToolbarButtons and setServerGroups
    // always find non-null fields; permission only decides whether it is added to the bar.
    if (mmcModule.getGalaxy().hasPermission("SERVER_REGISTER")) {
      buttonBar.add(newBtn);
    }

    groupBtn = new ToolbarButton("Add to Group");
    groupBtn.setToolTip(serverStrings.servers_AddToGroupBtn());
    groupBtn.setMenu(createGroupMenu(ACTION_ADD_TO_GROUP));
    if (mmcModule.getGalaxy().hasPermission("MANAGE_SERVER_GROUPS")) {
      buttonBar.add(groupBtn);
    }

    removeGroupBtn = new ToolbarButton("Remove from Group");
    removeGroupBtn.setToolTip(serverStrings.servers_RemoveFromGroupBtn());
    removeGroupBtn.setMenu(createGroupMenu(ACTION_REMOVE_FROM_GROUP));
    if (mmcModule.getGalaxy().hasPermission("MANAGE_SERVER_GROUPS")) {
      buttonBar.add(removeGroupBtn);
    }

    // All three control outcomes take the same path, differing only in the verb used in error
    // messages.
    controlBtn = new ClusterControlToolbarButton("Control",
      mmcModule.getMmcService(), menuPanel) {

      @Override
      public void onSuccessfulStart(Map<String, String> result) {
        onSuccessfulServerControl(result, "start");
      }

      @Override
      public void onSuccessfulStop(Map<String, String> result) {
        onSuccessfulServerControl(result, "stop");
      }

      @Override
      public void onSuccessfulRestart(Map<String, String> result) {
        onSuccessfulServerControl(result, "restart");
      }
    };
    controlBtn.setToolTip(serverStrings.servers_ControlServerBtn());
    if (mmcModule.getGalaxy().hasPermission("SERVER_RESTART")) {
      buttonBar.add(controlBtn);
    }

    disbandClusterBtn = new ToolbarButton("Disband");
    disbandClusterBtn.setToolTip(serverStrings.servers_UnregisterBtn());
    disbandClusterBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
      @Override
      public void componentSelected(ToolbarButtonEvent ce) {
        warnDeleteSelectedClusters();
      }
    });
    if (mmcModule.getGalaxy().hasPermission("SERVER_UNREGISTER")) {
      buttonBar.add(disbandClusterBtn);
    }

    return buttonBar;
  }

  /**
   * Disbanding takes two steps: this confirm dialog, then deleteSelectedClusters on "yes".
   */
  protected void warnDeleteSelectedClusters() {
    final Listener<MessageBoxEvent> l2 = new Listener<MessageBoxEvent>() {

      @Override
      public void handleEvent(MessageBoxEvent ce) {
        Button btn = ce.getButtonClicked();
        if ("yes".equals(btn.getItemId())) {
          deleteSelectedClusters();
        }
      }
    };

    String msg = serverStrings.servers_clusterDisbandConfirm();

    MessageBox.confirm("Confirm", msg, l2);
  }

  private void deleteSelectedClusters() {
    // The page is cleared and the progress popup shown before anything else; both paths of the
    // service call hide the popup and rebuild the page.
    panel.clear();
    progressIndicatorPopup.show();

    List<ClusterData> selectedClusters = getSelectedClusters();
    // An empty selection shows an info box and returns without calling the service.
    if (selectedClusters.isEmpty()) {
      MessageBox.info("Disband Clusters", "Please select one or more clusters first.", null);
      return;
    }

    List<String> clusterIds = new ArrayList<String>();
    for (ClusterData cluster : selectedClusters) {
      clusterIds.add(cluster.getId());
    }

    RemoteMmcServiceAsync svc = mmcModule.getMmcService();
    // Either outcome rebuilds the whole page, so disbanded clusters disappear through a fresh load
    // instead of a merge.
    svc.deleteClusters(clusterIds, new AbstractCallback<Map<String, String>>(menuPanel) {

      @Override
      public void onCallFailure(Throwable caught) {
        progressIndicatorPopup.hide();
        doShowPage();
        super.onFailure(caught);
      }

      @Override
      public void onCallSuccess(Map<String, String> result) {
        progressIndicatorPopup.hide();
        doShowPage();
      }
    });
  }

  /**
   * A non-empty result is treated as errors keyed by id; a null or empty result means nothing
   * failed. The refresh runs in both cases.
   */
  protected void onSuccessfulServerControl(Map<String, String> result, String action) {
    refreshAndMerge();
    if (result != null && result.size() > 0) {
      displayServiceControlError(action, result);
    }
  }

  /**
   * Example: one error {"id1": "timeout"} with action "stop" gives "Could not stop server:
   * timeout"; two or more errors give "Could not stop servers." followed by a bullet list. All
   * text is HTML-encoded before being shown as HTML.
   */
  protected void displayServiceControlError(String action, Map<String, String> errors) {
    String msg;
    if (errors.size() == 1) {
      msg = "Could not " + Format.htmlEncode(action) + " server: "
          + Format.htmlEncode(errors.entrySet().iterator().next().getValue());
    } else {
      msg = "Could not " + Format.htmlEncode(action) + " servers. " + msgToString(errors);
    }
    menuPanel.setMessage(new HTML(msg));
  }


  /**
   * Builds an HTML list with one item per error, showing the row name for each key and encoding
   * both name and message.
   */
  protected String msgToString(Map<String, String> errors) {
    StringBuilder builder = new StringBuilder();
    builder.append("<ul>");
    for (Map.Entry<String, String> e : errors.entrySet()) {
      builder.append("<li>");
      builder.append(Format.htmlEncode(getServerName(e.getKey())));
      builder.append(": ");
      builder.append(" ").append(Format.htmlEncode(e.getValue()));
      builder.append("</li>");
    }
    builder.append("</ul>");
    return builder.toString();
  }

  /**
   * Linear scan of all rows, filtered or not; an id with no row falls back to the key itself.
   */
  private String getServerName(String key) {
    for (ModelData d : store.getAllModels()) {
      if (key.equals(d.get("id"))) {
        return d.get("name");
      }
    }
    return key;
  }

  /**
   * Null until doShowPage has run at least once.
   */
  public ContentPanel getContentPanel() {
    return this.contentPanel;
  }


}
