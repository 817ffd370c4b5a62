/*
 * Shows a dashboard grid of applications with name, server and status for the portlet's server
 * groups, and checkbox selection on the grid that the application control toolbar is built with.
 * getRenderPanel builds a list loader whose proxy gets an XSRF token, sets it on the application
 * service, lists the applications and hands the resulting Set on as a List; the loader starts
 * loading at once and backs the store. A refresh does not reload the loader. Instead it lists
 * again and merges the results into the existing store, matched by a name@server key. The portlet
 * requires the APPLICATION_VIEW permission.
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
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.dashboard.portlet.AbstractGroupSupportDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.GlobalDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.mmc.Application;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;
import com.garletia.mmc.client.servers.application.ApplicationControlToolbarButtonBar;
import com.garletia.mmc.client.ui.DashboardConstants;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ApplicationStatusPortlet extends AbstractGroupSupportDashboardPortlet implements GlobalDashboardPortlet {

    /**
     * These column ids must match Application bean property names, because the BeanModel cells
     * read values by property.
     */
    public static final String COLUMN_FIELD_NAME = "name";
    public static final String COLUMN_FIELD_SERVER = "serverName";
    private static final String COLUMN_FIELD_STATUS= "status";

    /**
     * Null until getRenderPanel runs; doRefresh uses this to skip refreshes before the grid
     * exists.
     */
    private BaseListLoader<ListLoadResult<?>> loader;
    private static final DashboardConstants dashboardMessages = (DashboardConstants) GWT
    .create(DashboardConstants.class);
    /**
     * Shared by the grid, the selection model and mergeGridData.
     */
    private ExtendedListStore<BeanModel> store;

    public ApplicationStatusPortlet(MmcModule module, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType) {
        super(module, portletDefinition, portletDefinitionType);
    }

    public ApplicationStatusPortlet(MmcModule module, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType, String serverId) {
        super(module, portletDefinition, portletDefinitionType, serverId);
    }

    @Override
    public String getRequiredPermission() {
        return "APPLICATION_VIEW";
    }

    /**
     * Both constructors take an MmcModule, so this cast holds for the module passed in.
     */
    protected final MmcModule getMMCModule() {
        return ((MmcModule) getConsoleModule());
    }

    protected final RemoteApplicationServiceAsync getApplicationService() {
    	return getMMCModule().getApplicationService();
    }

    @Override
    protected ContentPanel getRenderPanel() {
        ContentPanel contentPanel = super.getRenderPanel();
        
        RpcProxy<List<Application>> proxy = new RpcProxy<List<Application>>() {
            // Each load asks for a token first, and the listing call runs only inside its success
            // callback.
            protected void load(Object loadConfig, final AsyncCallback<List<Application>> callback) {
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

                    @Override
                    public void onSuccess(XsrfToken xsrfToken)
                    {
                        RemoteApplicationServiceAsync applicationService = getApplicationService();
                        ((HasRpcToken) applicationService).setRpcToken(xsrfToken);
                        // Group ids go through unchanged here, including null; only
                        // refreshAndMerge replaces null with "all".
                        applicationService.list(getServerGroupIds(getPortletDefinition()), new AsyncCallback<Set<Application>>() {

                            public void onSuccess(Set<Application> result) {
                                // The Set is copied into a LinkedList because the proxy's callback
                                // expects a List; the row order then comes from the store's sort
                                // field.
                                callback.onSuccess(new LinkedList<Application>(result));
                            }
                            
                            public void onFailure(Throwable caught) {
                                callback.onFailure(caught);
                            }
                        });
                    }
                });
            }
            
        };
        
        BeanModelReader reader = new BeanModelReader();
        loader = new BaseListLoader(proxy, reader);
        // Sorting is done in the store, not by the service.
        loader.setRemoteSort(false);
        loader.load();
        
        store = new ExtendedListStore<BeanModel>(loader);
        // Sorts by the same "name" property as the name column.
        store.setSortField("name");
        // Monitoring changes makes the grid re-render the rows touched by store.update in
        // mergeGridData.
        store.setMonitorChanges(true);
        
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        // Bound to the store, added as the column, added as a plugin and set as the grid's
        // selection model; the checkbox column relies on all four.
        selectionModel.bind(store);
        configs.add(selectionModel.getColumn());
        
        configs.add(new ColumnConfig(COLUMN_FIELD_NAME, dashboardMessages.name(), 150));
        configs.add(new ColumnConfig(COLUMN_FIELD_SERVER, dashboardMessages.server(), 150));

        ColumnConfig statusConfig = new ColumnConfig(COLUMN_FIELD_STATUS, dashboardMessages.status(), 75);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel application, String property, ColumnData config, int rowIndex, int colIndex,
                            ListStore<BeanModel> serverListStore, Grid<BeanModel> serverGrid) {
                // Ignores the property and renders the status from the wrapped Application bean.
                return MmcUIUtil.renderApplicationStatus((Application) application.getBean());
            }
        });
        configs.add(statusConfig);

        ColumnModel cm = new ColumnModel(configs);
        
        grid = new BasicGrid<BeanModel>(store, cm);
        grid.setAutoExpandColumn(COLUMN_FIELD_NAME);
        grid.enableQuickTip();
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);

        // The toolbar gets the grid, the permission source and the application service; the last
        // argument is passed as null.
        ToolBar buttonBar = new ApplicationControlToolbarButtonBar(grid, getConsoleModule().getGalaxy(), getApplicationService(), null);

        // Buttons are in panel
        contentPanel.add((Widget) buttonBar);
        // Grid is in panel
        contentPanel.add((Widget) grid);
        return contentPanel;
    }

    @Override
    protected void doRefresh()
    {
        if (loader != null)
        {
            refreshAndMerge();
        }
    }

    private void refreshAndMerge()
    {
        final List<String> serverGroupIds;
        // With no group ids configured, the listing asks for ["all"].
        if (null == getServerGroupIds(getPortletDefinition()))
        {
            serverGroupIds = Arrays.asList("all");
        }
        else
        {
            serverGroupIds = getServerGroupIds(getPortletDefinition());
        }
        
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            @Override
            public void onSuccess(XsrfToken xsrfToken)
            {
                RemoteApplicationServiceAsync applicationService = getApplicationService();
                ((HasRpcToken) applicationService).setRpcToken(xsrfToken);
                // AbstractCallback is given this portlet; a success call passes the fetched set to
                // mergeGridData.
                getApplicationService().list(serverGroupIds, new AbstractCallback<Set<Application>>(ApplicationStatusPortlet.this) {

                    public void onCallSuccess(Set<Application> applications) {

                        mergeGridData(applications);
                    }
                    
                });
            }
        });

    }

    /**
     * Example: the store shows orders@n1 as running plus billing@n1, and the fetch returns
     * orders@n1 as stopped plus crm@n2; orders is set to stopped and updated, billing is removed,
     * crm is added, and the changes are then committed.
     */
    protected void mergeGridData(Set<Application> applications) {
        HashMap<String, Application> appMap = new HashMap<String, Application>();
        for (Application webapp : applications)
        {
            // If two fetched applications share a key, the later one in iteration order replaces
            // the earlier in the map.
            appMap.put(appKey(webapp), webapp);
        }

        List<Application> found = new ArrayList<Application>();
        for (BeanModel model : store.getAllModels())
        {
            // Only the status is copied from the fetched object; the displayed bean keeps all its
            // other fields.
            Application theapp = (Application) model.getBean();
            Application merge = appMap.get(appKey(theapp));
            if (merge != null)
            {
                // copy the fresh status onto the displayed application
                theapp.setStatus(merge.getStatus());

                // rerender this model
                store.update(model);
                // Collects the fetched objects that matched a row, so the following loop adds only
                // the ones not yet shown.
                found.add(merge);
            }
            else
            {
                store.remove(model);
            }
        }

        // Wraps the new applications in BeanModels the same way the reader does, so the grid and
        // the renderer can read them.
        BeanModelFactory factory = BeanModelLookup.get().getFactory(Application.class);
        for (Application newServer : appMap.values())
        {
            if (!found.contains(newServer))
            {
                store.add(factory.createModel(newServer));
            }
        }
        
        store.commitChanges();
    }

    private static String appKey(Application app) {
        // An application with the same name on two servers gives two keys, for example orders@n1
        // and orders@n2, so each is a separate row.
        return app.getName() + "@" + app.getServerName();
    }

}
