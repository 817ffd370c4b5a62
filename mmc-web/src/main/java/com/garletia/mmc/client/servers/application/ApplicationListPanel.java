/*
 * Shows the applications of one server in a grid that refreshes periodically, with a name filter
 * and a toolbar for start, restart and stop. fetch gets an XSRF token, asks the service for the
 * server's whole application set, and hands it back as a single page. The store merger matches
 * rows to beans by application name and treats a row as changed only when its status changes. The
 * toolbar subclass writes STARTED or STOPPED straight into the matching store rows once a command
 * succeeds, so the grid shows the new status before the next refresh.
 */
package com.garletia.mmc.client.servers.application;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Application;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;
import com.garletia.mmc.client.ui.ApplicationConstants;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.field.CompositeSearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.renderer.BooleanCellRenderer;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.store.ListStoreMerger;

public class ApplicationListPanel extends AbstractListPanel<Application>
{

    public static final String PAGE_INFO_TOKEN = "applications/all";

    /**
     * Evaluates to 36000 ms (36 seconds). It is the superclass refresh period and is later read
     * back as the toolbar's interval.
     */
    private static final int REFRESH_PERIOD_MILLIS = 3600000 / 100;

    private final Galaxy galaxy;
    private final String serverId;
    private final RemoteApplicationServiceAsync applicationService;

    /**
     * The same panel is given to the superclass and to the toolbar, so list failures and command
     * failures appear in one place.
     */
    private ErrorPanel errorPanel;
    private static final ApplicationConstants applicationMessages = GWT.create(ApplicationConstants.class);

    /**
     * The store merger uses this to wrap each fetched Application bean in a BeanModel for the
     * grid.
     */
    private static final BeanModelFactory FACTORY = BeanModelLookup.get().getFactory(Application.class);

    public ApplicationListPanel(Galaxy galaxy, String serverId, RemoteApplicationServiceAsync applicationService, ErrorPanel errorPanel)
    {
        super(REFRESH_PERIOD_MILLIS, errorPanel);

        this.galaxy = galaxy;
        this.serverId = serverId;
        this.applicationService = applicationService;
        this.errorPanel = errorPanel;
    }

    @Override
    protected ContentPanel createContentPanel()
    {
        return new PaddedContentPanel();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ExtendedListStore<BeanModel> createStore()
    {
        ExtendedListStore<BeanModel> store = new ExtendedListStore<BeanModel>();
        // With change monitoring on, a model.set on a row (as setStatus does) updates the store
        // and the grid without a reload.
        store.setMonitorChanges(true);
        return store;
    }

    @Override
    protected ListStoreMerger createStoreMerger(ExtendedListStore<BeanModel> store)
    {
        return new ListStoreMerger<Application>(store, true)
        {

            @Override
            protected BeanModel createModel(Application bean)
            {
                return FACTORY.createModel(bean);
            }

            // The bean-side key and the model-side key must both be the application name, or
            // merging would not match rows. Two applications with the same name would share one
            // key.
            @Override
            protected String extractIdentifier(Application bean)
            {
                return bean.getName();
            }

            @Override
            public String extractIdentifier(BeanModel model)
            {
                return model.<String> get("name");
            }

            @Override
            protected boolean hasBeenUpdated(Application oldApplication, Application newApplication)
            {

                // Only a status change counts. For example, STARTED to STOPPED returns true, while
                // a null new status or a change only to domain or configResources returns false.
                return newApplication.getStatus() != null && !newApplication.getStatus().equals(oldApplication.getStatus());
            }
        };
    }

    @Override
    protected Grid<BeanModel> createGrid(ListStore<BeanModel> store)
    {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // Status column with an empty header and a fixed width of 30; its cells are drawn from the
        // whole bean rather than from the status value alone.
        ColumnConfig statusConfig = new ColumnConfig("status", "", 30);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>()
        {

            public Object render(BeanModel model,
                                 String property,
                                 ColumnData config,
                                 int rowIndex,
                                 int colIndex,
                                 ListStore<BeanModel> store,
                                 Grid<BeanModel> grid)
            {

                return MmcUIUtil.renderApplicationStatus(model.<Application> getBean());
            }
        });
        configs.add(statusConfig);

        final ColumnConfig nameConfig = new ColumnConfig("name", applicationMessages.name(), 100);
        configs.add(nameConfig);

        configs.add(new ColumnConfig("domain", applicationMessages.domain(), 100));
        final ColumnConfig redeploymentEnabledColumnConfig = new ColumnConfig("redeploymentEnabled", applicationMessages.redeploymentEnabled(), 125);
        redeploymentEnabledColumnConfig.setRenderer(new BooleanCellRenderer());
        configs.add(redeploymentEnabledColumnConfig);
        final ColumnConfig configResourcesConfig = new ColumnConfig("configResources", applicationMessages.configResources(), 180);
        configResourcesConfig.setRenderer(new IterableCellRenderer());
        configs.add(configResourcesConfig);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, new ColumnModel(configs));
        // The name column takes up any spare grid width.
        grid.setAutoExpandColumn(nameConfig.getId());

        return grid;
    }

    @Override
    protected AbstractListPanel.GridAwareToolbarButtonBar createToolbarButtonBar(Grid<BeanModel> grid)
    {
        // The panel's own refresh timer and period are passed in, so the buttons' disabling
        // callback works with the same timer that refreshes the list.
        return new ApplicationControlToolbarButtonBar(grid, galaxy, applicationService, errorPanel, getTimer(), getRefreshPeriodMillis())
        {
            @Override
            protected void onSuccessfulStart(List<String> successful)
            {
                super.onSuccessfulStart(successful);
                for (String application : successful)
                {
                    setStatus(Application.Status.STARTED, application);
                }
            }

            @Override
            protected void onSuccessfulRestart(List<String> successful)
            {
                super.onSuccessfulRestart(successful);
                for (String application : successful)
                {
                    // A successful restart leaves an application running, so it is marked STARTED,
                    // the same as start.
                    setStatus(Application.Status.STARTED, application);
                }
            }

            @Override
            protected void onSuccessfulStop(List<String> successful)
            {
                super.onSuccessfulStop(successful);
                for (String application : successful)
                {
                    // Only the names extractSuccessful returned are marked; the rest keep their
                    // current status until the next refresh.
                    setStatus(Application.Status.STOPPED, application);
                }
            }
        };
    }

    /**
     * Scans every store model and updates only the first one whose name matches. An unknown name
     * changes nothing.
     */
    @SuppressWarnings("unchecked")
    protected final void setStatus(Application.Status status, String application)
    {
        for (BeanModel model : getStore().getAllModels())
        {
            if (model.get("name").equals(application))
            {
                model.set("status", status);
                return;
            }
        }
    }

    @Override
    protected StoreFilterField<BeanModel> createFilter()
    {
        // The filter matches on the name property only.
        CompositeSearchStoreFilterField.Criteria<String> applicationNameCriteria = new CompositeSearchStoreFilterField.Criteria<String>("name");
        return new CompositeSearchStoreFilterField<BeanModel>(applicationNameCriteria);
    }

    /**
     * offset and limit are ignored. The full set comes back as one page with offset 0 and a total
     * equal to the set's size, and row order follows the set's iteration order.
     */
    @Override
    protected void fetch(int offset, int limit, final AsyncCallback<PagingLoadResult<Application>> callback)
    {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {

            @Override
            public void onSuccess(XsrfToken token)
            {
                ((HasRpcToken)applicationService).setRpcToken(token);
                applicationService.list(serverId, new AsyncCallback<Set<Application>>()
                {
                    public void onSuccess(Set<Application> result)
                    {
                        callback.onSuccess(new BasePagingLoadResult(new ArrayList(result), 0, result.size()));
                    }

                    public void onFailure(Throwable caught)
                    {
                        // A list RPC failure is passed to the paging callback unchanged.
                        callback.onFailure(caught);

                    }
                });
            }
        });

    }
}
