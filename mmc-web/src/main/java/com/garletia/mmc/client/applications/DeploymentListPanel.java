/*
 * Shows a periodically refreshed, paged grid of deployments, each Deployment bean wrapped as a
 * BeanModel. The superclass drives the lifecycle through the factory hooks here: createStore and
 * createStoreMerger build the row store and its identity rules, createFilter,
 * createInlineHelpPanel, createToolbarButtonBar and createGrid assemble the UI, and fetch loads
 * each page. Each remote call in fetch first obtains an XSRF token and attaches it to the
 * deployment service before sending the request. Sort state lives in the grid's store, which fetch
 * reads so the server returns rows already ordered, and a cell click navigates through GWT History
 * to a per-deployment token.
 */
package com.garletia.mmc.client.applications;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.RowExpanderEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowExpander;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.mmc.Application;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.rpc.RemoteDeploymentServiceAsync;
import com.garletia.mmc.client.ui.ApplicationConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.field.CompositeSearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.store.ListStoreMerger;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class DeploymentListPanel extends AbstractListPanel<Deployment> {

    public static final String PAGE_INFO_TOKEN = "deployments/all";
    private static final int REFRESH_PERIOD_MILLIS = 5000;

    final MmcModule mmcModule;
    final ErrorPanel errorPanel;
    private final ApplicationConstants applicationMessages;
    private final Galaxy galaxy;

    /**
     * Shared by all instances; turns Deployment objects into BeanModels whose properties (such as
     * "id", "name" and nested paths like "latest.date") the store, filter and columns read by
     * name.
     */
    private static final BeanModelFactory FACTORY = BeanModelLookup.get().getFactory(Deployment.class);
    
    public DeploymentListPanel(MmcModule mmcModule, ErrorPanel errorPanel) {
        super(REFRESH_PERIOD_MILLIS, 20, errorPanel);
        
        // Both collaborators are checked up front, so a missing one fails at construction with a
        // named message instead of later inside a callback.
        if (mmcModule == null) throw new NullPointerException("null mmcModule");
        if (errorPanel == null) throw new NullPointerException("null errorPanel");
        
        this.mmcModule = mmcModule;
        this.errorPanel = errorPanel;
        // Constants and the Galaxy handle are read from the module once and reused by the columns,
        // the title and the toolbar.
        this.applicationMessages = mmcModule.getApplicationConstants();
        this.galaxy = mmcModule.getGalaxy();
    }

    /**
     * The merger reconciles freshly fetched Deployments with rows already in the store. The two
     * extractIdentifier overrides must give the same key for the same deployment
     * (Deployment.getId() versus the BeanModel's "id" property), or a fetched deployment would not
     * pair with its existing row.
     */
    protected ListStoreMerger createStoreMerger(ExtendedListStore<BeanModel> store) {
        return new ListStoreMerger<Deployment>(store, true) {
            @Override
            protected BeanModel createModel(Deployment object) {
                return FACTORY.createModel(object);
            }

            @Override
            protected String extractIdentifier(Deployment object) {
                return object.getId();
            }

            @Override
            public String extractIdentifier(BeanModel model) {
                return (String)model.get("id");
            }
        };
    }
    
    /**
     * Monitoring changes lets the store react to changes in its models. The default sort field is
     * "name", and fetch reads the grid store's sort field and direction when it requests a page.
     */
    protected ExtendedListStore<BeanModel> createStore() {
        ExtendedListStore store = new ExtendedListStore();
        store.setMonitorChanges(true);
        store.setSortField("name");
        return store;
    }

    /**
     * Builds one search box that matches across several criteria: the plain properties "name" and
     * "statusText", plus three values computed from the deployment's latest revision.
     */
    protected StoreFilterField<BeanModel> createFilter() {
        CompositeSearchStoreFilterField.Criteria<String> nameCriteria =
                new CompositeSearchStoreFilterField.Criteria<String>("name");

        CompositeSearchStoreFilterField.Criteria<String> statusTextCriteria =
                new CompositeSearchStoreFilterField.Criteria<String>("statusText", "status");

        // Servers, clusters and applications are matched against the toString() text of the latest
        // revision's collections, so a term is compared with the whole rendered list. For a
        // java.util.List holding srv1 and srv2, that text is "[srv1, srv2]".
        CompositeSearchStoreFilterField.Criteria<String> serverNamesCriteria =
                new CompositeSearchStoreFilterField.Criteria<String>("servers") {
                    @Override
                    protected <T extends ModelData> String extractValue(T bean) {
                        return ((Deployment)((BeanModel)bean).getBean()).getLatest().getServerNames().toString();
                    }
                };
                
        CompositeSearchStoreFilterField.Criteria<String> clusterNamesCriteria =
                new CompositeSearchStoreFilterField.Criteria<String>("clusters") {
                    @Override
                    protected <T extends ModelData> String extractValue(T bean) {
                        return ((Deployment)((BeanModel)bean).getBean()).getLatest().getClusterNames().toString();
                    }
                };
                
        CompositeSearchStoreFilterField.Criteria<String> applicationsCriteria = 
                new CompositeSearchStoreFilterField.Criteria<String>("applications") {
                    @Override
                    protected <T extends ModelData> String extractValue(T bean) {
                        return ((Deployment)((BeanModel)bean).getBean()).getLatest().getApplications().toString();
                    }
            };
        return new CompositeSearchStoreFilterField<BeanModel>(
                nameCriteria,
                statusTextCriteria,
                serverNamesCriteria,
                applicationsCriteria,
                clusterNamesCriteria);
    }

    protected InlineHelpPanel createInlineHelpPanel() {
        return new InlineHelpPanel(mmcModule.getDeploymentConstants().deploy_Tip(), 20);
    }

    /**
     * The toolbar gets the grid along with the same service, deployment constants and error panel
     * this list uses.
     */
    protected GridAwareToolbarButtonBar createToolbarButtonBar(Grid<BeanModel> grid) {
        return new DeploymentControlToolbarButtonBar(grid, galaxy, mmcModule.getMmcService(), 
                                                     mmcModule.getDeploymentConstants(), errorPanel);
    }
    
    /**
     * Columns are added in this order: status, name, targets, applications and last modified. The
     * ColumnModel indexes them in that order, and the click handler below relies on those indexes.
     */
    protected Grid<BeanModel> createGrid(ListStore<BeanModel> store) {

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        new RowExpander() {
            
            boolean isExpanded = false;
            String cachedInnerHTML = "";
            
            final void appendElement(final StringBuilder builder, final String server, 
                                     final String imageStatusServer, final String application, 
                                     final String imageStatusApplication) {
                builder.append("<tr>");
                builder.append("<td>").append(SafeHtmlUtils.htmlEscape(String.valueOf(server))).append("</td>");
                builder.append("<td><img src=").append(imageStatusServer).append(" /></td>");
                if (application != null) {
                    builder.append("<td>").append(SafeHtmlUtils.htmlEscape(application)).append("</td>");
                    builder.append("<td><img src=").append(imageStatusApplication).append(" /></td>");                        
                }
                builder.append("</tr>");
            }
            
            protected boolean beforeExpand(final ModelData model, final Element body, El row, int rowIndex) {
                
                if (isExpanded) {
                    body.setInnerHTML(cachedInnerHTML);
                    return true;
                }
                
                isExpanded = true;
                RowExpanderEvent e = new RowExpanderEvent(this);
                e.setModel(model);
                e.setRowIndex(rowIndex);
                e.setBodyElement(body);

                final RemoteDeploymentServiceAsync deploymentService = mmcModule.getMmcService();
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                    @Override
                    public void onSuccess(XsrfToken xsrfToken) {
                        ((HasRpcToken)deploymentService).setRpcToken(xsrfToken);
                        deploymentService.listDetails((String)model.get("id"), 
                                new AbstractCallback<Map<String, Map<String, Application.Status>>>(errorPanel) {
    
                            @Override
                            protected void onCallSuccess(Map<String, Map<String, Application.Status>> result) {
    
                                final StringBuilder builder = new StringBuilder();
                                builder.append("<table>");
                                
                                for (Map.Entry<String, Map<String, Application.Status>> entry : result.entrySet()) {
                                    
                                    final String server = entry.getKey();
                                    final Map<String, Application.Status> applications = entry.getValue();
                                
                                    if (applications == null) {
                                        appendElement(builder, server, "images/etc/icon-status-red.gif", null, null);
                                        continue;
                                    } else {
                                        for (Map.Entry<String, Application.Status> entry2 : applications.entrySet()) {
                                            final String application = entry2.getKey();
                                            final Application.Status status = entry2.getValue();
                                            //TODO: display the applications status
                                        }                                   
                                    }
                                }                            
                                
                                builder.append("</table>");                            
                                body.setInnerHTML(builder.toString());
                                cachedInnerHTML = builder.toString();
                            }
                        });
                    }
                });
                
                if (fireEvent(Events.BeforeExpand, e)) {
                    body.setInnerHTML("<div />");
                    return true;
                }
                return false;
            }
            
            @Override
            protected void collapseRow(El row) {
                super.collapseRow(row);
                isExpanded = false;
            }
            
        };
        // The status cell is drawn from the whole Deployment bean, not from the "status" property
        // value alone.
        ColumnConfig statusConfig = new ColumnConfig("status", 30);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            @Override
            public Object render(BeanModel deployment, String property, ColumnData config, int rowIndex,
                                 int colIndex, ListStore<BeanModel> serverListStore,
                                 Grid<BeanModel> serverGrid) {
                return ServerUIUtil.renderDeploymentStatus((Deployment)deployment.getBean());
            }
        });
        configs.add(statusConfig);
        
        ColumnConfig sname = new ColumnConfig("name", applicationMessages.name(), 120);
        sname.setRenderer(new FauxLinkRenderer());
        configs.add(sname);

        // "latest.targetNames" and "latest.applications" are nested bean paths into the latest
        // revision, and IterableCellRenderer draws those collections.
        ColumnConfig servers = new ColumnConfig("latest.targetNames", applicationMessages.targets(), 120);
        servers.setRenderer(new IterableCellRenderer());
        configs.add(servers);

        ColumnConfig apps = new ColumnConfig("latest.applications", applicationMessages.applications(), 240);
        apps.setRenderer(new IterableCellRenderer());
        configs.add(apps);

        // Returns the raw "latest.date" value unchanged, so the cell shows whatever that object
        // renders as.
        ColumnConfig modDate = new ColumnConfig("latest.date", applicationMessages.lastModified(), 180);
        modDate.setRenderer(new GridCellRenderer<ModelData>() {
            @Override
            public Object render(ModelData model, String property, ColumnData config,
                                 int rowIndex, int colIndex, ListStore<ModelData> store,
                                 Grid<ModelData> grid) {
                return model.get(property);
            }
        });
        configs.add(modDate);

        ColumnModel columnModel = new ColumnModel(configs);

        BasicGrid<BeanModel> deploymentGrid = new BasicGrid<BeanModel>(store, columnModel);

        // The last-modified column absorbs any spare grid width.
        deploymentGrid.setAutoExpandColumn("latest.date");
        deploymentGrid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent<BeanModel> ge = (GridEvent<BeanModel>)be;

                // Only clicks in column index 2 react. The row's "id" forms the token, so id "d42"
                // gives "deployment/d42". When that token is already current,
                // fireCurrentHistoryState re-dispatches it so the click still triggers navigation.
                if (ge.getColIndex() == 2) {
                    String token = "deployment/" + store.getAt(ge.getRowIndex()).get("id");
                    if (token.equals(History.getToken())) {
                        History.fireCurrentHistoryState();
                    } else {
                        History.newItem(token);
                    }
                }
            }
        });
        
        // A sort change empties the store so rows merged under the old order do not linger, and
        // the following fetch refills it using the new sort field and direction.
        deploymentGrid.addListener(Events.SortChange, new Listener<BaseEvent>() {
            @Override
            public void handleEvent(BaseEvent baseEvent) {
                getGrid().getStore().removeAll();
            }
        });

        return deploymentGrid;
    }
    
    public String getTitle() {
        return applicationMessages.allDeployments();
    }

    /**
     * start and count are passed through unchanged, and the callback is handed straight to list,
     * so the caller receives the PagingLoadResult directly.
     */
    protected void fetch(final int start, final int count,
                         final AsyncCallback<PagingLoadResult<Deployment>> callback) {

        // The list request is made only inside the token callback, after the token is set on the
        // service proxy; sending it earlier would go out without the XSRF token.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            @Override
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteDeploymentServiceAsync deploymentService = mmcModule.getMmcService();
                ((HasRpcToken)deploymentService).setRpcToken(xsrfToken);
                
                // inverse is true only for a descending sort; for example, DESC on "name" asks the
                // server for names in reverse order.
                boolean inverse = getGrid().getStore().getSortDir().equals(Style.SortDir.DESC);
                mmcModule.getMmcService().list(start, count, 
                                               getGrid().getStore().getSortField(), 
                                               inverse, 
                                               callback);   
            }});        
    }
}
