/*
 * Shows running applications in a paged grid whose rows are refreshed and merged in place, one row
 * per application id. The base list panel calls its overrides to build the store, merger, grid and
 * filter, and to fetch a page. The fetch step first obtains an XSRF token, then asks the
 * deployment service for the page, sorted by the grid store's current sort field and direction.
 * Returned beans become BeanModels whose named properties the column renderers read. Clicking the
 * deployment column moves browser history to a "deployment/<id>" token.
 */
package com.garletia.mmc.client.applications;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Image;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Application;
import com.garletia.mmc.client.rpc.RemoteDeploymentServiceAsync;
import com.garletia.mmc.client.ui.ApplicationConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.RunningApplication;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.ui.field.CompositeSearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.store.ListStoreMerger;

public class ApplicationsListPanel extends AbstractListPanel<RunningApplication>
{
    public static final String PAGE_INFO_TOKEN = "applications/all";

    /**
     * Passed as the base panel's first constructor argument; 600000 ms is ten minutes.
     */
    private static final int REFRESH_PERIOD_MILLIS = 600000;

    /**
     * Used by fetch on every page load; it must also implement HasRpcToken, because fetch casts it
     * to attach the token.
     */
    private RemoteDeploymentServiceAsync deploymentService;

    /**
     * Wraps each RunningApplication bean as a BeanModel, so renderers and the merger can read bean
     * properties by name, such as "id", "serverStatus" or "destination".
     */
    private static final BeanModelFactory FACTORY = BeanModelLookup.get().getFactory(RunningApplication.class);
    private static final ApplicationConstants applicationMessages = GWT.create(ApplicationConstants.class);

    public ApplicationsListPanel(final RemoteDeploymentServiceAsync deploymentService, final ErrorPanel errorPanel)
    {
        // Forwards the refresh period, the value 20 and the error panel to the base panel
        // unchanged.
        super(REFRESH_PERIOD_MILLIS, 20, errorPanel);
        this.deploymentService = deploymentService;
    }

    @Override
    protected ListStoreMerger createStoreMerger(final ExtendedListStore<BeanModel> store)
    {
        // Matches fetched beans to stored rows by application id: both extractIdentifier methods
        // must return the same string for one application, or a refreshed row will not be paired
        // with its stored model.
        return new ListStoreMerger<RunningApplication>(store, true)
        {

            @Override
            protected BeanModel createModel(final RunningApplication object)
            {
                return FACTORY.createModel(object);
            }

            @Override
            protected String extractIdentifier(final RunningApplication object)
            {
                return object.getId();
            }

            @Override
            public String extractIdentifier(final BeanModel model)
            {
                // Reads the bean's id through the model's property map, which must agree with
                // getId() on the bean side.
                return (String)model.get("id");
            }
        };
    }

    @Override
    protected ExtendedListStore<BeanModel> createStore()
    {
        final ExtendedListStore store = new ExtendedListStore();
        // With change monitoring on, the GXT store listens for changes on its models and reports
        // them as updates, so the grid can redraw a row whose model is changed in place.
        store.setMonitorChanges(true);
        return store;
    }

    @Override
    protected Grid<BeanModel> createGrid(final ListStore<BeanModel> store) {
        final List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // Status icon column with an empty header; its renderer ignores the property value and
        // decides the icon from serverStatus and applicationStatus.
        final ColumnConfig applicationStatusColumn = new ColumnConfig("applicationStatus", "", 30);
        applicationStatusColumn.setRenderer(new GridCellRenderer() {
            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                    ListStore store, Grid grid) {
                // The Boolean is unboxed here, so every model must carry a non-null serverStatus.
                boolean serverStatus = (Boolean) model.get("serverStatus");
                // An unreachable server wins over the application state: the black icon is
                // returned without reading applicationStatus.
                if (!serverStatus)
                {
                    Image image = new Image("images/etc/icon-status-black.gif");
                    WidgetComponent component = new WidgetComponent(image);
                    component.setToolTip("Server cannot be reached");
                    return component;
                }

                Application.Status applicationStatus = (Application.Status)model.get("applicationStatus");

                Image image;
                String toolTip;

                // A null status means the application is not found on a reachable server, shown
                // black with its own tooltip.
                if (applicationStatus == null)
                {
                    image = new Image("images/etc/icon-status-black.gif");
                    toolTip = "Application missing";
                }
                else
                {
                    switch (applicationStatus)
                    {
                        case INITIALISED:
                            // The initialised state shows a loading spinner rather than a coloured
                            // dot.
                            image = new Image("images/loading-14x14.gif");
                            toolTip = "Application started";
                            break;
                        case STARTED:
                            image = new Image("images/etc/icon-status-green.gif");
                            toolTip = "Application started";
                            break;
                        case STOPPED:
                            image = new Image("images/etc/icon-status-red.gif");
                            toolTip = "Application stopped";
                            break;
                        // Any other enum constant falls back to the black icon.
                        default:
                            image = new Image("images/etc/icon-status-black.gif");
                            toolTip = "Unknown application state";
                            break;
                    }
                }

                // Each render call builds a new Image and WidgetComponent for its cell.
                WidgetComponent component = new WidgetComponent(image);
                component.setToolTip(toolTip);
                return component;
            }
        });

        configs.add(applicationStatusColumn);

        final ColumnConfig applicationNameColumn = new ColumnConfig("applicationName", "Application Name", 200);

        applicationNameColumn.setRenderer(new GridCellRenderer() {

            public Object render(final ModelData model, final String property, final ColumnData config, final int rowIndex, final int colIndex,
                    final ListStore store, final Grid grid)
            {
                // Name and version live in a nested descriptor model; without one the cell is left
                // empty instead of failing.
                final ModelData applicationDescriptor = (ModelData)model.get("applicationDescriptor");
                if (applicationDescriptor == null)
                {
                    return null;
                }
                return applicationDescriptor.get("name");
            }
        });

        configs.add(applicationNameColumn);

        final ColumnConfig applicationVersionColumn = new ColumnConfig("applicationVersion", "Application Version", 200);

        applicationVersionColumn.setRenderer(new GridCellRenderer() {

            public Object render(final ModelData model, final String property, final ColumnData config, final int rowIndex, final int colIndex,
                    final ListStore store, final Grid grid)
            {
                final ModelData applicationDescriptor = (ModelData)model.get("applicationDescriptor");
                if (applicationDescriptor == null)
                {
                    return null;
                }
                return applicationDescriptor.get("version");
            }
        });

        configs.add(applicationVersionColumn);

        // No renderer: the cell shows the serverName property as it is.
        final ColumnConfig serverColumn = new ColumnConfig("serverName", "Server", 200);

        configs.add(serverColumn);

        final ColumnConfig groupColumn = new ColumnConfig("group", "Group", 200);

        groupColumn.setRenderer(new GridCellRenderer() {

            public Object render(final ModelData model, final String property, final ColumnData config, final int rowIndex, final int colIndex,
                    final ListStore store, final Grid grid)
            {
                final ModelData serverTypeDestination = (ModelData)model.get("destination");
                // The type is compared by its string form, so a stored enum or a stored string
                // both match. For example, a destination of type CLUSTER named "c1" leaves this
                // cell empty and shows "c1" in the cluster column.
                if (serverTypeDestination != null && serverTypeDestination.get("destinationType") != null &&
                        serverTypeDestination.get("destinationType").toString().equals(ServerTypeDestination.DestinationType.GROUP.toString()))
                {
                    return serverTypeDestination.get("name");
                }
                return null;
            }
        });

        configs.add(groupColumn);

        final ColumnConfig clusterColumn = new ColumnConfig("cluster", "Cluster", 200);

        clusterColumn.setRenderer(new GridCellRenderer() {

            public Object render(final ModelData model, final String property, final ColumnData config, final int rowIndex, final int colIndex,
                    final ListStore store, final Grid grid)
            {
                final ModelData serverTypeDestination = (ModelData)model.get("destination");
                if (serverTypeDestination != null && serverTypeDestination.get("destinationType") != null &&
                        serverTypeDestination.get("destinationType").toString().equals(ServerTypeDestination.DestinationType.CLUSTER.toString()))
                {
                    return serverTypeDestination.get("name");
                }
                return null;
            }
        });

        configs.add(clusterColumn);

        // The renderer only makes the cell look like a link; navigation is done by the cell click
        // listener below.
        final ColumnConfig deploymentColumn = new ColumnConfig("deployment", "Deployment", 160);
        deploymentColumn.setRenderer(new FauxLinkRenderer());
        configs.add(deploymentColumn);

        final BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, new ColumnModel(configs));
        // The deployment column takes up whatever width the fixed-width columns leave.
        grid.setAutoExpandColumn("deployment");

        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(final BaseEvent be) {
                GridEvent<BeanModel> ge = (GridEvent<BeanModel>)be;
                // column 6 is the deployment link column
                if (ge.getColIndex() == 6)
                {
                    // The row index refers to the store, so the clicked model gives the
                    // deploymentId for the history token.
                    final String token = "deployment/" + store.getAt(ge.getRowIndex()).get("deploymentId");
                    // GWT's History.newItem adds no entry and fires no event when the token equals
                    // the current one, so re-firing the current state is what lets a second click
                    // on the same deployment navigate again.
                    if (token.equals(History.getToken()))
                    {
                        History.fireCurrentHistoryState();
                    }
                    else
                    {
                        History.newItem(token);
                    }
                }
            }
        });
        return grid;
    }

    @Override
    protected StoreFilterField<BeanModel> createFilter()
    {
        // Filter text is matched against the application descriptor, the server name and the
        // deployment.
        final CompositeSearchStoreFilterField<BeanModel> storeFilter = new CompositeSearchStoreFilterField<BeanModel>(
                new CompositeSearchStoreFilterField.Criteria<BeanModel>("applicationDescriptor"),
                new CompositeSearchStoreFilterField.Criteria<BeanModel>("serverName"),
                new CompositeSearchStoreFilterField.Criteria<BeanModel>("deployment")
        );
        storeFilter.setToolTip(applicationMessages.filterByAppNameServerOrDeployment());
        return storeFilter;
    }

    @Override
    protected void fetch(final int start, final int count, final AsyncCallback<PagingLoadResult<RunningApplication>> callback)
    {
        // The service call runs only inside the token callback, so every fetch waits for a fresh
        // XSRF token before querying.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            @Override
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) deploymentService).setRpcToken(xsrfToken);
                // The service takes a boolean for the direction: true only for descending, false
                // for ascending.
                final boolean inverse = getGrid().getStore().getSortDir().equals(Style.SortDir.DESC);
                // Start and count are passed through unchanged, and the base panel's callback
                // receives the paged result directly.
                deploymentService.listRunningApplications(start,
                        count,
                        getGrid().getStore().getSortField(),
                        inverse,
                        callback);
            }
        });
    }

    @Override
    public String getTitle() {
        // The title text comes from the localized application constants.
        return applicationMessages.allApp();
    }

}
