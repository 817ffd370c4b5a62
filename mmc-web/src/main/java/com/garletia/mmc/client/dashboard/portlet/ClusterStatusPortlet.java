/*
 * Lists clusters in a grid with a checkbox column, their server groups and a rendered status, with
 * a toolbar above it that is given the grid. Which clusters appear depends on the portlet
 * configuration: with a non-empty "server.group.ids" entry, only clusters for those groups are
 * fetched; otherwise all clusters are fetched. getRenderPanel builds the loader, store, grid and
 * toolbar and starts the first load through the loader. Later refreshes bypass the loader, call
 * the service directly and merge the result into the existing store, so kept rows are updated in
 * place instead of the whole store being reloaded.
 */
package com.garletia.mmc.client.dashboard.portlet;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.client.dashboard.portlet.AbstractGroupSupportDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.GlobalDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.cluster.ClusterControlToolbarButtonBar;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;
import com.garletia.mmc.client.ui.DashboardConstants;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ClusterStatusPortlet extends AbstractGroupSupportDashboardPortlet implements GlobalDashboardPortlet {

    /**
     * These field names serve both as column ids and as ClusterData property names that the bean
     * models expose.
     */
    public static final String COLUMN_FIELD_NAME = "name";
    /**
     * The "groups" column shows the cluster's group list, which the custom renderer below turns
     * into names.
     */
    public static final String COLUMN_FIELD_SERVER = "groups";
    private static final String COLUMN_FIELD_STATUS = "clusterStatus";

    /**
     * Created in getRenderPanel; doRefresh uses its null check to tell whether the panel has been
     * rendered yet.
     */
    private BaseListLoader<ListLoadResult<?>> loader;
    private static final DashboardConstants dashboardMessages = GWT.create(DashboardConstants.class);
    /**
     * Backs the grid; it is filled by the loader on the first load and later changed only by
     * mergeGridData.
     */
    private ExtendedListStore<BeanModel> store;


    public ClusterStatusPortlet(MmcModule module, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType) {
        super(module, portletDefinition, portletDefinitionType);
    }

    public ClusterStatusPortlet(MmcModule module, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType, String serverId) {
        super(module, portletDefinition, portletDefinitionType, serverId);
    }

    /**
     * The cast holds because both constructors accept only an MmcModule and pass it up as the
     * console module.
     */
    protected final MmcModule getMMCModule() {
        return (MmcModule) getConsoleModule();
    }

    protected final RemoteApplicationServiceAsync getApplicationService() {
        return getMMCModule().getApplicationService();
    }

    @Override
    protected ContentPanel getRenderPanel() {
        ContentPanel contentPanel = super.getRenderPanel();

        // Adapts both service calls so the loader callback always receives a List of ClusterData
        // for the BeanModelReader.
        RpcProxy<List<ClusterData>> proxy = new RpcProxy<List<ClusterData>>() {
            protected void load(Object loadConfig, final AsyncCallback<List<ClusterData>> callback) {
                // Checked on every load, so a change to the configuration takes effect on the next
                // load.
                if (areGroupsDefined()) {
                    // The grouped call returns a ListLoadResult; its data is copied into a plain
                    // list so both branches hand the loader the same shape.
                    getMMCModule().getMmcService().getClustersForGroup(getClustersGroupIds(getPortletDefinition()),
							new AsyncCallback<ListLoadResult<ClusterData>>() {

                        public void onSuccess(ListLoadResult<ClusterData> result) {
                            callback.onSuccess(new LinkedList<ClusterData>(toList(result)));
                        }
                        
                        private List<ClusterData> toList(ListLoadResult<ClusterData> result) {
							List<ClusterData> l = new ArrayList<ClusterData>();
							 l.addAll(result.getData());
							 return l;
						}

                        // Failures are passed to the loader callback unchanged, so the loader
                        // reports them as failed loads.
                        public void onFailure(Throwable caught) {
                            callback.onFailure(caught);
                        }
                    });
                } else {
                    getMMCModule().getMmcService().getClusters(
                            new AsyncCallback<List<ClusterData>>() {

                        public void onSuccess(List<ClusterData> result) {
                            callback.onSuccess(new LinkedList<ClusterData>(result));
                        }

                        public void onFailure(Throwable caught) {
                            callback.onFailure(caught);
                        }
                    });
                }
            }
        };

        BeanModelReader reader = new BeanModelReader();
        loader = new BaseListLoader(proxy, (DataReader) reader);
        // Sorting is done on the client by the store, so the service calls carry no sort
        // parameters.
        loader.setRemoteSort(false);
        // The RPC is asynchronous, so the store created just below is already attached to the
        // loader when the result arrives.
        loader.load();

        store = new ExtendedListStore<BeanModel>(loader);
        // Rows are ordered by cluster name.
        store.setSortField(COLUMN_FIELD_NAME);
        store.setMonitorChanges(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // The checkbox model is bound to the store, supplies its own first column, and is also
        // registered below as both grid plugin and selection model.
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        selectionModel.bind(store);
        configs.add(selectionModel.getColumn());

        ColumnConfig column = new ColumnConfig(COLUMN_FIELD_NAME, dashboardMessages.name(), 150);
        configs.add(column);


        ColumnConfig groupsConfig = new ColumnConfig(COLUMN_FIELD_SERVER, dashboardMessages.groups(), 150);
        groupsConfig.setRenderer(new GridCellRenderer<BeanModel>() {

            public Object render(BeanModel cluster, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> serverListStore, Grid<BeanModel> serverGrid) {
                ClusterData c = cluster.getBean();
	            // A null or empty group list shows "N/A"; otherwise the names are joined by
	            // List.toString, so groups g1 and g2 show as "[g1, g2]".
	            if (c.getGroups()== null || c.getGroups().isEmpty()) {
                    return "N/A";
                }
                return getGroupsNames(c.getGroups()).toString();
            }
            
            private List<String> getGroupsNames(List<ServerGroup> groups) {
				List<String> res = new ArrayList<String>();
				for(ServerGroup g : groups) {
					res.add(g.getName());
				}
				return res;
			}
        });
        configs.add(groupsConfig);

        ColumnConfig statusConfig = new ColumnConfig(COLUMN_FIELD_STATUS, dashboardMessages.status(), 75);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel cluster, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> serverListStore, Grid<BeanModel> serverGrid) {
                // The cell content comes entirely from MmcUIUtil.renderClusterStatus for the row's
                // ClusterData.
                return MmcUIUtil.renderClusterStatus(cluster.<ClusterData> getBean());
            }
        });
        configs.add(statusConfig);

        ColumnModel cm = new ColumnModel(configs);
        grid = new BasicGrid<BeanModel>(store, cm);
        // The name column takes up any spare width.
        grid.setAutoExpandColumn(COLUMN_FIELD_NAME);
        grid.enableQuickTip();
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);


        // toolbar
        ClusterControlToolbarButtonBar buttonBar = new ClusterControlToolbarButtonBar(grid,
                getConsoleModule().getGalaxy(), getMMCModule().getMmcService(), null);
        // The toolbar is built from the grid, the Galaxy handle and the MMC service, and it is
        // added before the grid so it sits above it.
        contentPanel.add((Widget) buttonBar);
        // the grid
        contentPanel.add((Widget) grid);

        return contentPanel;
    }


    @Override
    protected void doRefresh() {
        // Before getRenderPanel has run the loader is null, so an early refresh does nothing.
        if (loader != null) {
            refreshAndMerge();
        }
    }

    /**
     * Applies the same group rule as the proxy but feeds the result to mergeGridData instead of
     * reloading the store; failures go to AbstractCallback with this portlet as owner.
     */
    private void refreshAndMerge() {
        if (areGroupsDefined()) {
            getMMCModule().getMmcService().getClustersForGroup(getClustersGroupIds(getPortletDefinition()),
					new AbstractCallback<ListLoadResult<ClusterData>>(this) {

                public void onCallSuccess(ListLoadResult<ClusterData> result) {
                    mergeGridData(toList(result));
                }
                
                private List<ClusterData> toList(ListLoadResult<ClusterData> result) {
					List<ClusterData> l = new ArrayList<ClusterData>();
					 l.addAll(result.getData());
					 return l;
				}
            });
        } else {
            getMMCModule().getMmcService().getClusters(
                    new AbstractCallback<List<ClusterData>>(this) {

                        public void onCallSuccess(List<ClusterData> result) {
                            mergeGridData(result);
                        }
                    });
        }
    }

    /**
     * True only when the definition has a configuration whose "server.group.ids" value, read as a
     * String, is not empty.
     */
    private boolean areGroupsDefined() {
        if (getPortletDefinition().getConfiguration() == null) return false;
        if (((String) getPortletDefinition().getConfiguration().get("server.group.ids")).isEmpty()) return false;
        return true;
    }

    /**
     * Matches rows by cluster name. A row whose name is in the result gets the new status copied
     * onto its existing bean; a row whose name is absent is removed; any result cluster left
     * unmatched becomes a new row. For example, rows A and B with a result of B and C update B,
     * remove A and add C. Only the status is copied, so the other fields of a kept row stay as
     * they were first loaded.
     */
    protected void mergeGridData(List<ClusterData> clusters) {
        // Keyed by name, so when two clusters share a name only the last one in the list is kept.
        HashMap<String, ClusterData> clusterMap = new HashMap<String, ClusterData>();
        for (ClusterData c : clusters) {
            clusterMap.put(c.getName(), c);
        }

        // Holds the very objects taken from clusterMap, so the check in the add loop below finds
        // them.
        List<ClusterData> found = new ArrayList<ClusterData>();
        for (BeanModel model : store.getAllModels()) {
            ClusterData theapp = model.getBean();
            ClusterData merge = clusterMap.get(model.get(COLUMN_FIELD_NAME));
            if (merge != null) {
                theapp.setClusterStatus(merge.getClusterStatus());
                store.update(model);
                found.add(merge);
            } else {
                // Clusters that are no longer returned drop out of the grid.
                store.remove(model);
            }
        }

        // New clusters are wrapped in BeanModels through the ClusterData factory so they fit the
        // store alongside the loaded rows.
        BeanModelFactory factory = BeanModelLookup.get().getFactory(ClusterData.class);
        for (ClusterData newServer : clusterMap.values()) {
            if (!found.contains(newServer)) {
                store.add(factory.createModel(newServer));
            }
        }

        // Commits the changes this merge recorded in the store.
        store.commitChanges();
    }

    @Override
    public String getRequiredPermission() {
        // The same permission string as the cluster overview portlet.
        return "APPLICATION_VIEW";
    }


}
