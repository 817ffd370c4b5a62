/*
 * Shows a dashboard grid of cluster applications and keeps it current. getRenderPanel builds an
 * RPC proxy, a loader and a store, loads the data once, and adds a checkbox grid and a control
 * toolbar. The data comes from one of two calls. When the portlet definition has a cluster id, it
 * lists that cluster's applications; otherwise it lists applications for the definition's server
 * groups. Every call first obtains an XSRF token and sets it on the service. doRefresh repeats the
 * same query and hands the result to mergeGridData, which updates the existing rows in place
 * rather than reloading the grid.
 */
package com.garletia.mmc.client.dashboard.portlet;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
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
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.dashboard.portlet.AbstractGroupSupportDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.GlobalDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.mmc.ClusterApplication;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;
import com.garletia.mmc.client.rpc.RemoteClusterApplicationServiceAsync;
import com.garletia.mmc.client.servers.application.ClusterApplicationControlToolbarButtonBar;
import com.garletia.mmc.client.ui.DashboardConstants;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ClusterApplicationStatusPortlet extends AbstractGroupSupportDashboardPortlet implements
        GlobalDashboardPortlet
{

    /**
     * These are bean property names that BeanModel rows and column configs read by name. The name
     * and cluster values are also joined to form the row key in mergeGridData.
     */
    public static final String COLUMN_FIELD_NAME = "name";
    public static final String COLUMN_FIELD_SERVER = "nodesRunning";
    public static final String COLUMN_FIELD_CLUSTER = "clusterName";
    private static final String COLUMN_FIELD_STATUS = "status";

    /**
     * This stays null until getRenderPanel runs, so doRefresh treats a null loader as "not
     * rendered yet" and skips the refresh.
     */
    private BaseListLoader<ListLoadResult<?>> loader;
    private static final DashboardConstants dashboardMessages = GWT.create(DashboardConstants.class);

    /**
     * The grid reads its rows from this store, and mergeGridData edits it in place on each
     * refresh.
     */
    private ExtendedListStore<BeanModel> store;

    public ClusterApplicationStatusPortlet(final MmcModule consoleModule,
            final PortletDefinition portletDefinition,
            final PortletDefinitionType portletDefinitionType)
    {
        super(consoleModule, portletDefinition, portletDefinitionType);
    }

    public ClusterApplicationStatusPortlet(final MmcModule consoleModule,
            final PortletDefinition portletDefinition,
            final PortletDefinitionType portletDefinitionType,
            final String hiddenSupport)
    {
        super(consoleModule, portletDefinition, portletDefinitionType, hiddenSupport);
    }

    /**
     * Both constructors take an MmcModule, and this cast relies on getConsoleModule returning that
     * module type.
     */
    protected final MmcModule getMMCModule()
    {
        return (MmcModule) getConsoleModule();
    }

    protected boolean isClusterDefined()
    {
        // A null cluster id puts the portlet in group-wide mode, which decides both the RPC call
        // and whether the cluster column or the nodes-running column is shown.
        return this.getPortletDefinition().getClusterId() != null;
    }

    protected final RemoteApplicationServiceAsync getApplicationService()
    {
        return this.getMMCModule().getApplicationService();
    }

    protected final RemoteClusterApplicationServiceAsync getClusterApplicationService()
    {
        return this.getMMCModule().getClusterApplicationService();
    }

    @Override
    protected ContentPanel getRenderPanel()
    {
        ContentPanel group = super.getRenderPanel();

        // The proxy adapts the Set-returning cluster application service to the List-based loader
        // contract, for both the group-wide and the single-cluster query.
        RpcProxy<List<ClusterApplication>> proxy = new RpcProxy<List<ClusterApplication>>()
        {
            @Override
            @SuppressWarnings("unchecked")
            protected void load(final Object loadConfig,
                    final AsyncCallback<List<ClusterApplication>> callback)
            {
                // The two conditions are complementary, so only one of the two queries is issued
                // per load.
                if (!isClusterDefined())
                {
                    // The token is fetched first, and the list call runs only inside its success
                    // callback, so the request always carries a fresh token.
                    XSRFUtils.makeXSRFRemoteCall(new com.garletia.console.XSRFUtils.XSRFCallback()
                    {

                        @Override
                        public void onSuccess(final XsrfToken xsrfToken)
                        {
                            // The token must be set on the service proxy before list is called, or
                            // the request goes out without it.
                            RemoteClusterApplicationServiceAsync clusterApplicationService = getClusterApplicationService();
                            ((HasRpcToken) clusterApplicationService).setRpcToken(xsrfToken);

                            clusterApplicationService.list(getServerGroupIds(getPortletDefinition()),
                                    new AsyncCallback<Set<ClusterApplication>>()
                                    {

                                        @Override
                                        public void onSuccess(final Set<ClusterApplication> result)
                                        {
                                            // The Set is copied into a list because the loader
                                            // callback expects a List. Row order comes from the
                                            // set's iteration order until the store sorts it by
                                            // name.
                                            callback.onSuccess(new LinkedList<ClusterApplication>(result));
                                        }

                                        @Override
                                        public void onFailure(final Throwable caught)
                                        {
                                            callback.onFailure(caught);
                                        }
                                    });

                        }
                    });
                }

                if (isClusterDefined())
                {
                    XSRFUtils.makeXSRFRemoteCall(new com.garletia.console.XSRFUtils.XSRFCallback()
                    {

                        @Override
                        public void onSuccess(final XsrfToken xsrfToken)
                        {
                            RemoteClusterApplicationServiceAsync clusterApplicationService = getClusterApplicationService();
                            ((HasRpcToken) clusterApplicationService).setRpcToken(xsrfToken);

                            // In single-cluster mode, only that cluster's applications are
                            // requested.
                            clusterApplicationService.list(getPortletDefinition().getClusterId(),
                                    new AsyncCallback<Set<ClusterApplication>>()
                                    {

                                        @Override
                                        public void onSuccess(final Set<ClusterApplication> result)
                                        {
                                            callback.onSuccess(new LinkedList<ClusterApplication>(result));
                                        }

                                        @Override
                                        public void onFailure(final Throwable caught)
                                        {
                                            callback.onFailure(caught);
                                        }
                                    });

                        }
                    });
                }
            }
        };

        // need a loader, proxy, and reader
        BeanModelReader reader = new BeanModelReader();
        // BeanModelReader wraps each ClusterApplication in a BeanModel, so columns read its bean
        // properties by the field names above.
        this.loader = new BaseListLoader<ListLoadResult<?>>(proxy, reader);
        // Sorting is done in the browser on the loaded list, not by the service.
        this.loader.setRemoteSort(false);
        // load the data
        this.loader.load();

        // The store is bound to the loader, so it fills when the asynchronous load triggered above
        // returns.
        this.store = new ExtendedListStore<BeanModel>(this.loader);
        this.store.setSortField(COLUMN_FIELD_NAME);
        this.store.setMonitorChanges(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The selection model must be bound to the store and registered as a grid plugin (below)
        // for its checkbox column, added first, to work.
        CheckBoxSelectionModel<BeanModel> sm = new CheckBoxSelectionModel<BeanModel>();
        sm.bind(store);
        configs.add(sm.getColumn());

        configs.add(new ColumnConfig(COLUMN_FIELD_NAME, dashboardMessages.name(), 150));
        // Group-wide mode shows which cluster each application belongs to, while single-cluster
        // mode instead shows the nodes it runs on.
        if (!isClusterDefined())
        {
            configs.add(new ColumnConfig(COLUMN_FIELD_CLUSTER, dashboardMessages.cluster(), 150));
        }
        if (isClusterDefined())
        {
            configs.add(new ColumnConfig(COLUMN_FIELD_SERVER, dashboardMessages.startedOnNodes(), 150));
        }
        ColumnConfig statusConfig = new ColumnConfig(COLUMN_FIELD_STATUS, dashboardMessages.status(), 75);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>()
        {
            @Override
            public Object render(final BeanModel application,
                    final String property,
                    final ColumnData config,
                    final int rowIndex,
                    final int colIndex,
                    final ListStore<BeanModel> serverListStore,
                    final Grid<BeanModel> serverGrid)
            {
                // The whole ClusterApplication bean is passed to the renderer, not just the status
                // property value.
                return MmcUIUtil.renderApplicationStatus(application.getBean());
            }
        });
        configs.add(statusConfig);

        ColumnModel cm = new ColumnModel(configs);
        this.grid = new BasicGrid<BeanModel>(store, cm);
        this.grid.setAutoExpandColumn(COLUMN_FIELD_NAME);
        this.grid.enableQuickTip();
        this.grid.addPlugin(sm);
        this.grid.setSelectionModel(sm);

        // add control button bar
        ToolBar clusterButtonBar = new ClusterApplicationControlToolbarButtonBar(this.grid,
                this.getConsoleModule().getGalaxy(), this.getClusterApplicationService(), null);
        group.add(clusterButtonBar);
        group.add(this.grid);
        return group;
    }

    @Override
    protected void doRefresh()
    {
        // This skips refreshes that arrive before getRenderPanel has created the loader and store.
        if (this.loader != null)
        {
            this.refreshAndMerge();
        }
    }

    private void refreshAndMerge()
    {
        // The branching mirrors the proxy's load. Here only success is handled, by merging, and
        // failures go to AbstractCallback.
        if (!isClusterDefined())
        {
            XSRFUtils.makeXSRFRemoteCall(new com.garletia.console.XSRFUtils.XSRFCallback()
            {
                @Override
                public void onSuccess(final XsrfToken xsrfToken)
                {
                    RemoteClusterApplicationServiceAsync clusterApplicationService = getClusterApplicationService();
                    ((HasRpcToken) clusterApplicationService).setRpcToken(xsrfToken);

                    clusterApplicationService.list(getServerGroupIds(getPortletDefinition()),
                            new AbstractCallback<Set<ClusterApplication>>(ClusterApplicationStatusPortlet.this)
                            {
                                @Override
                                public void onCallSuccess(final Set<ClusterApplication> applications)
                                {
                                    mergeGridData(applications);
                                }
                            });
                }
            });
        }

        if (isClusterDefined())
        {
            XSRFUtils.makeXSRFRemoteCall(new com.garletia.console.XSRFUtils.XSRFCallback()
            {
                @Override
                public void onSuccess(final XsrfToken xsrfToken)
                {
                    RemoteClusterApplicationServiceAsync clusterApplicationService = getClusterApplicationService();
                    ((HasRpcToken) clusterApplicationService).setRpcToken(xsrfToken);

                    clusterApplicationService.list(getPortletDefinition().getClusterId(),
                            new AbstractCallback<Set<ClusterApplication>>(ClusterApplicationStatusPortlet.this)
                            {
                                @Override
                                public void onCallSuccess(final Set<ClusterApplication> applications)
                                {
                                    mergeGridData(applications);
                                }
                            });
                }
            });
        }

    }

    /**
     * This reconciles the store with a fresh result set without reloading. Rows whose name+cluster
     * key is still present get the new status, nodesRunning and cluster name. Rows whose key is
     * absent are removed. Results that matched no row are added as new models. For example, rows
     * {a@east, b@east} and result {a@east, c@west} update a, remove b and add c.
     */
    protected void mergeGridData(final Set<ClusterApplication> applications)
    {

        // Load application models into map
        HashMap<String, ClusterApplication> appMap = new HashMap<String, ClusterApplication>();
        for (ClusterApplication webapp : applications)
        {
            // The key is a plain concatenation, so name "orders" in cluster "east" gives
            // "orderseast". Results with the same key overwrite one another, and the last one
            // wins.
            appMap.put(webapp.getName() + webapp.getClusterName(), webapp);
        }

        // Update any existing models
        List<ClusterApplication> found = new ArrayList<ClusterApplication>();
        for (BeanModel model : this.store.getAllModels())
        {
            ClusterApplication theapp = model.getBean();
            // This rebuilds the same key from the row's own bean properties, so a row matches only
            // the result with an identical name and cluster.
            String key = model.get(COLUMN_FIELD_NAME).toString() + model.get(COLUMN_FIELD_CLUSTER).toString();
            ClusterApplication merge = appMap.get(key);

            // Any row without a matching result falls through to removal.
            if (merge != null && theapp.getClusterName().equals(merge.getClusterName()))
            {
                theapp.setStatus(merge.getStatus());
                theapp.setNodesRunning(merge.getNodesRunning());
                theapp.setClusterName(merge.getClusterName());
                // The update notifies the grid so the edited row is redrawn.
                this.store.update(model);
                found.add(merge);
            }
            else
            {
                this.store.remove(model);
            }
        }

        BeanModelFactory factory = BeanModelLookup.get().getFactory(ClusterApplication.class);

        // Now add remaining elements from appMap
        for (ClusterApplication newServer : appMap.values())
        {
            // Only results not already merged into an existing row become new models.
            if (!found.contains(newServer))
            {
                this.store.add(factory.createModel(newServer));
            }
        }

        // All updates, removals and additions are committed together at the end of the merge.
        this.store.commitChanges();
    }

    @Override
    public String getRequiredPermission()
    {
        // This is the permission a user needs to see this portlet.
        return "APPLICATION_VIEW";
    }

}
