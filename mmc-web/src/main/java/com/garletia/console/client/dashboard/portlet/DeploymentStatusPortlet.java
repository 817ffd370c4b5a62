/*
 * Builds a dashboard portlet that lists deployments in a paged grid and, outside a single server's
 * dashboard, shows counts of all, failed and undeployed deployments. getRenderPanel wires an RPC
 * proxy, a bean-model paging loader, a store and a grid, and attaching the grid starts the first
 * load. The proxy fetches an XSRF token and then asks the server service for deployments by
 * server, by cluster or by server group, and its callback cuts the reply into the requested page.
 * After each load the listener recomputes the counts from the unpaged list kept in allDeployments.
 * doRefresh reloads only when no earlier refresh is still waiting for a reply, using a lock flag
 * that the callback resets, and subclasses supply the application column's label.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.store.StoreSorter;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.ee.common.ui.DeploymentStatusCellRenderer;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public abstract class DeploymentStatusPortlet extends AbstractGroupSupportDashboardPortlet implements
        ServerDashboardPortlet, GlobalDashboardPortlet {
    
    public static final String COLUMN_FIELD_NAME = "name";
    public static final String COLUMN_FIELD_STATUS = "status";
    /**
     * The dotted field names reach through the bean model into the deployment's latest entry, the
     * same object the status click reads with getLatest().
     */
    public static final String COLUMN_FIELD_WEBAPPS = "latest.applications";
    public static final String COLUMN_FIELD_LAST_MODIFIED = "latest.date";

    /**
     * These count labels are placed in the panel only when this is not a server portlet, but
     * setFieldSetLabels updates them after every load either way.
     */
    private Label total = new Label();
    private Label failed = new Label();
    private Label undeployed = new Label();
    private BasePagingLoader<PagingLoadResult<BeanModel>> loader;
    /**
     * This is the whole list from the last successful reply, before paging, so the counts cover
     * every deployment and not only the visible page.
     */
    private List<Deployment> allDeployments = new ArrayList<Deployment>();
    private static final DashboardConstants dashboardConstants = GWT.create(DashboardConstants.class);
    /**
     * True while no refresh started by doRefresh is waiting for a reply. doRefresh clears it, and
     * the RPC callback sets it back on both success and failure, so repeated refreshes do not pile
     * up loads.
     */
    private Boolean lock = true;

    public  DeploymentStatusPortlet(AbstractConsoleModule consoleModule, 
    		PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType){
    	super(consoleModule, portletDefinition, portletDefinitionType);
    }
    
    public  DeploymentStatusPortlet(AbstractConsoleModule consoleModule, 
    		PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType, String serverId){
    	super(consoleModule, portletDefinition, portletDefinitionType, serverId);
    }

    
    @Override
    protected ContentPanel getRenderPanel() {
    	ContentPanel contentPanel = super.getRenderPanel(); 
        
        LayoutContainer c = getTableDataContainer(8);
        // The summary rows appear only outside a single server's dashboard, and each label gets a
        // fixed element id.
        if (!isServerPortlet()){
	        c.add(WidgetHelper.leftColumnLabel( dashboardConstants.deployments(), "DEPLOYMENT_STATUS_PORTLET_LABEL_DEPLOYMENTS_ID"));
	        c.add(WidgetHelper.cellLabel(total, "DEPLOYMENT_STATUS_PORTLET_DEPLOYMENTS_COUNT_ID"));
	        c.add(WidgetHelper.leftColumnLabel( dashboardConstants.failed(), "DEPLOYMENT_STATUS_PORTLET_LABEL_FAILED_ID"));
	        c.add(WidgetHelper.cellLabel(failed, "DEPLOYMENT_STATUS_PORTLET_FAILED_COUNT_ID"));
	        c.add(WidgetHelper.leftColumnLabel( dashboardConstants.undeployed(), "DEPLOYMENT_STATUS_PORTLET_LABEL_UNDEPLOYED_ID"));
	        c.add(WidgetHelper.cellLabel(undeployed, "DEPLOYMENT_STATUS_PORTLET_UNDEPLOYED_COUNT_ID"));
	        contentPanel.add(c);
        }
        final RemoteServerServiceAsync svc = getConsoleModule().getServerService();
        RpcProxy<PagingLoadResult<Deployment>> proxy = new RpcProxy<PagingLoadResult<Deployment>>() {

            @Override
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<Deployment>> callback) {
                final PagingLoadConfig config = (PagingLoadConfig) loadConfig;
                // With neither a server id nor a cluster id, deployments are requested for the
                // server groups recorded in the portlet definition, together with the page's
                // offset and limit.
                if (!isServerDefined() && !isClusterDefined()){
                	XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                		@Override
                		public void onSuccess(XsrfToken xsrfToken) {
                			((HasRpcToken) svc).setRpcToken(xsrfToken);
		                    svc.getDeploymentPortlet(AbstractGroupSupportDashboardPortlet.getServerGroupIds(getPortletDefinition()),config.getOffset(), config.getLimit(),
		                            getCallback(config, callback)); 
                		}
                	});
                }
                // A server id selects the per-server call, which also receives the requested
                // offset and limit.
                if (isServerDefined()){
                    XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                        @Override
                        public void onSuccess(XsrfToken xsrfToken) {
                            ((HasRpcToken) svc).setRpcToken(xsrfToken);
                            	svc.getServerDeploymentPortlet(serverId,config.getOffset(), config.getLimit(),
    		                            getCallback(config, callback));
                        }
                    });
		        }
		        if (isClusterDefined()){
		        	XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                        @Override
                        public void onSuccess(XsrfToken xsrfToken) {
                            ((HasRpcToken) svc).setRpcToken(xsrfToken);
                            // The cluster call takes no offset or limit, so its reply is cut into
                            // pages only by getPagedResults in the callback.
                            svc.getClusterDeploymentPortlet(getPortletDefinition().getClusterId(), getCallback(config, callback));
                        }
                    });
                }

            }
            
            
			// Wraps the loader's callback so that every branch's reply is handled the same way: it
			// is stored, cut to the requested page, and then the loading indicator is stopped and
			// the lock is released.
			protected AsyncCallback<PagingLoadResult<Deployment>> getCallback(final PagingLoadConfig config,
					final AsyncCallback<PagingLoadResult<Deployment>> callback) {
				return new AsyncCallback<PagingLoadResult<Deployment>>() {
                    public void onFailure(Throwable caught) {
                        callback.onFailure(caught);
                        // The lock is released on failure too; otherwise doRefresh would never
                        // load again after one failed call.
                        lock = true;
                        getLoadingPanel().stop();
                    }

                    public void onSuccess(PagingLoadResult<Deployment> result) {
                        List<Deployment> deployments = result.getData();
                        allDeployments = new ArrayList<Deployment>(deployments); // the reader turns the page into bean models in place
                        callback.onSuccess(getPagedResults(config, deployments));
                        lock = true;
                        getLoadingPanel().stop();
                    }
                };
			}
        };
        // loader
        BeanModelReader reader = new BeanModelReader();
        loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, reader);
        // Sorting happens on the client, and the store sorter below decides the order.
        loader.setRemoteSort(false);
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);
        loader.addLoadListener(new DefaultLoadListener(this) {

            public void loaderLoad(LoadEvent le) {
                setFieldSetLabels();
            }
            
            public void loaderLoadException(LoadEvent le) {
                super.loaderLoadException(le);
            }
            
        });
        
        final ExtendedListStore<BeanModel> store = new ExtendedListStore<BeanModel>(loader);
        store.setStoreSorter(new StoreSorter<BeanModel>() {

            @Override
            public int compare(Store<BeanModel> store, BeanModel m1, BeanModel m2, String property) {
                // The requested column is overwritten with the latest date, so any sort orders
                // rows by that date, newest first. For example, if m1 has date 9 and m2 has date
                // 5, compareTo is positive, the method returns -1 and m1 comes first. When the
                // first model's date is null, that model is placed first.
                property = COLUMN_FIELD_LAST_MODIFIED;
                Date d1 = m1.get(property);
                Date d2 = m2.get(property);

                if (d1 == null) {
                    return -1;
                } else if (d2 == null) {
                    return 1;
                }

                int results = d1.compareTo(d2);
                if (results > 0) {
                    return -1;
                } else if (results < 0) {
                    return 1;
                } else {
                    return 0;
                }
            }

        });
        store.setMonitorChanges(true);
        // column model
        PagingToolBar toolBar = new PagingToolBar(10);
        toolBar.bind(loader);
        toolBar.setShowToolTips(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // Column 0 shows a status icon rendered from the deployment bean. The click handler relies
        // on name being column 1 and status being column 2. That holds because the optional
        // applications column is added after both.
        ColumnConfig statusConfig = new ColumnConfig("status", 30);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {

			@Override
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
                return ServerUIUtil.renderDeploymentStatus((Deployment) model.getBean());
			}

        });
        configs.add(statusConfig);

        ColumnConfig sname = new ColumnConfig(COLUMN_FIELD_NAME, dashboardConstants.name(), 100);
        sname.setRenderer(new FauxLinkRenderer(COLUMN_FIELD_WEBAPPS));
        configs.add(sname);

        ColumnConfig status = new ColumnConfig(COLUMN_FIELD_STATUS, dashboardConstants.status(), 80);
        status.setRenderer(new DeploymentStatusCellRenderer());
        configs.add(status);

         
        if (!isServerPortlet()){
	        ColumnConfig apps = new ColumnConfig(COLUMN_FIELD_WEBAPPS, getApplicationColumnLabel(), 120);
	        apps.setRenderer(new IterableCellRenderer());
	        configs.add(apps);
        }

        ColumnConfig modDate = new ColumnConfig(COLUMN_FIELD_LAST_MODIFIED, dashboardConstants.lastModified(), 140);
        // Returns the stored value for the property as the cell content, with no formatting of its
        // own.
        modDate.setRenderer(new GridCellRenderer<ModelData>() {
        	 public Object render(final ModelData model, String property, ColumnData config, final int rowIndex,
                     final int colIndex, ListStore<ModelData> store, Grid<ModelData> grid) {
        		 return model.get(property);
        	 }
		});
        configs.add(modDate);

        ColumnModel columnModel = new ColumnModel(configs);
        grid =  new BasicGrid<BeanModel>(store, columnModel);
        grid.setAutoExpandColumn(COLUMN_FIELD_LAST_MODIFIED);

        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent<?> ge = (GridEvent<?>)be;
                if (ge.getColIndex() == 1) {
                    // A click on the name column goes to the deployment's history token, for
                    // example deployment/42.
                    History.newItem("deployment/" + store.getAt(ge.getRowIndex()).get("id"));
                }
                if (ge.getColIndex() == 2) {
                    BeanModel model = store.getAt(ge.getRowIndex());
                    Deployment dep = (Deployment) model.getBean();
                    // A click on the status column opens the report of the deployment's latest
                    // entry, for example deployment/42/report/7.
                    History.newItem("deployment/" + dep.getId() + "/report/" + dep.getLatest().getId());
                }
            }
        });
        
        grid.addListener(Events.Attach, new Listener<GridEvent<BeanModel>>() {
            @Override
            public void handleEvent(GridEvent<BeanModel> be) {
            	// Every attach shows the loading panel and starts a load without touching the
            	// lock.
            	getLoadingPanel().start();
                loader.load();
                
            }
        });

        contentPanel.add(grid);
        contentPanel.setBottomComponent(toolBar);
        return contentPanel;
    }
    
    /**
     * Cuts one page out of the full list. With offset 10 and limit 10 over 25 deployments, the end
     * is min(20, 25) = 20, so items 10 to 19 are returned with a total of 25. A limit of zero or
     * less returns everything from the offset onward.
     */
    final PagingLoadResult<Deployment> getPagedResults(PagingLoadConfig config, List<Deployment> deployments) {
        int start = config.getOffset();
        int limit = deployments.size();
        if (config.getLimit() > 0) {
            limit = Math.min(start + config.getLimit(), limit);
        }
        List<Deployment> sublist = deployments.subList(start, limit);
        return new BasePagingLoadResult<Deployment>(sublist, config.getOffset(), deployments.size());
    }
    
    protected abstract String getApplicationColumnLabel();
	/**
	 * Counts failed and undeployed entries in the full stored list, not the current page, and
	 * writes the three numbers into the labels.
	 */
	private void setFieldSetLabels() {
        total.setText(Integer.toString(allDeployments.size()));
        int failedCount = 0;
        int undeployedCount = 0;
        for (Deployment d : allDeployments) {
            if (d.getStatus().equals(DeploymentStatus.FAILED)) {
                failedCount++;
            }
            if (d.getStatus().equals(DeploymentStatus.UNDEPLOYED)) {
                undeployedCount++;
            }
        }
        failed.setText(Integer.toString(failedCount));
        undeployed.setText(Integer.toString(undeployedCount));
    }
    
    /**
     * Uses the server id held by the base class, where null means no single server.
     */
    protected boolean isServerDefined(){
    	return serverId!=null;
    }
    protected boolean isClusterDefined(){
    	return getPortletDefinition().getClusterId()!=null;
    }

	@Override
	protected void doRefresh() {
		// Skips the refresh while an earlier one is still waiting. load() is asynchronous, so the
		// flag is set back only in the RPC callback.
		if (lock){
			lock=false;
            loader.load();
        }
		
	}

	@Override
	public String getRequiredPermission() {
		return "DEPLOYMENT_READ";
	}
}
