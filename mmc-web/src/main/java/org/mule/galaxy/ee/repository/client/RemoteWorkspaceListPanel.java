/*
 * Admin page listing remote workspaces. Each time the page is shown, it fetches all workspaces
 * asynchronously and, on success, builds a panel with a searchable grid of path and URL. The rows
 * are wrapped as GXT BeanModels in one ListStore, which the grid, the cell-click handler and the
 * search filter all share. Clicking a path cell or the New button navigates through history tokens
 * under 'remote-workspaces/'.
 */
package org.mule.galaxy.ee.repository.client;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.garletia.console.client.AdministrationConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.ee.web.rpc.RemoteWorkspace;
import org.mule.galaxy.web.client.admin.AbstractAdministrationComposite;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class RemoteWorkspaceListPanel extends AbstractAdministrationComposite {
    /**
     * Field initializers run after super(adminPanel) returns, so this cast sees whatever
     * adminPanel holds once the base constructor finishes.
     */
    private Galaxy galaxy = (Galaxy) adminPanel.getGalaxy();

    private static final AdministrationConstants administrationMessages = GWT.create(AdministrationConstants.class);

    public RemoteWorkspaceListPanel(AdministrationPanel adminPanel) {
        super(adminPanel);
    }

    @Override
    public void doShowPage() {
        // Base page setup runs first; the grid is built only when the RPC returns, and each
        // successful call adds a new content panel through panel.add.
        super.doShowPage();
        galaxy.getEnterpriseService()
            .getRemoteWorkspaces(new AbstractCallback<Collection<RemoteWorkspace>>(adminPanel) {
                public void onCallSuccess(Collection<RemoteWorkspace> workspaces) {
                    showRemoteWorkspaces(workspaces);

                }
            });

    }

    private void showRemoteWorkspaces(Collection<RemoteWorkspace> workspaces) {
        ContentPanel cp = new FullContentPanel();
        cp.setHeadingHtml("Remote Workspaces");
        cp.setTopComponent(new InlineHelpPanel(administrationMessages.remoteTip(), 17));

        // Wraps each RemoteWorkspace in a BeanModel, so the columns and the filter can read
        // properties by name, such as 'path' and 'url'.
        BeanModelFactory factory = BeanModelLookup.get().getFactory(RemoteWorkspace.class);
        List<BeanModel> list = factory.createModel(workspaces);

        final ListStore<BeanModel> store = new ListStore<BeanModel>();
        store.add(list);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        // Only the path column gets the link-style renderer, which matches the click handler
        // reacting to column 0.
        ColumnConfig pathConfig = new ColumnConfig("path", "Path", 200);
        pathConfig.setRenderer(new FauxLinkRenderer());
        columns.add(pathConfig);
        columns.add(new ColumnConfig("url", "URL", 200));

        ColumnModel cm = new ColumnModel(columns);

        Grid grid = new Grid(store, cm);
        grid.setStripeRows(true);
        grid.setAutoWidth(true);
        grid.setAutoHeight(true);

        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent) be;
                // Clicks outside the path column are ignored; the row index maps back to the
                // store's bean, and its id forms the token, e.g. id 42 gives
                // 'remote-workspaces/42'.
                if (ge.getColIndex() == 0) {
                    RemoteWorkspace s = store.getAt(ge.getRowIndex()).getBean();
                    History.newItem("remote-workspaces/" + s.getId());
                }
            }

        });

        StoreFilterField<BeanModel> filter = new StoreFilterField<BeanModel>() {

            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent,
                                       BeanModel record, String property, String filter) {

                // Keeps a row when the filter text appears, case-insensitively, in either its path
                // or its URL; for example, filter 'Prod' keeps a row whose path is '/prod/apps'
                // even if its URL lacks the text.
                String path = (String) record.get("path");
                path = path.toLowerCase();
                String url = (String) record.get("url");
                url = url.toLowerCase();

                if (path.indexOf(filter.toLowerCase()) == -1
                    && url.indexOf(filter.toLowerCase()) == -1) {
                    return false;
                }

                return true;
            }

        };

        filter.setName("Search");
        filter.setTriggerStyle("x-form-search-trigger");
        filter.setStyleName("x-form-search-field");
        filter.setFieldLabel("Search");
        filter.setWidth(300);

        // Binding makes the field filter this same store, so the grid shows only the matching
        // rows.
        filter.bind(store);

        ToolBar toolbar = new ToolBar();
        toolbar.add(filter);

        // FillToolItem pushes the New button to the right edge of the toolbar.
        toolbar.add(new FillToolItem());
        toolbar.add(createToolbarHistoryButton("New", "remote-workspaces/new"));

        cp.add(toolbar);
        cp.add(grid);

        panel.add(cp);
    }

}
