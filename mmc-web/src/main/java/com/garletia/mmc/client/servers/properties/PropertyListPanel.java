/*
 * Shows all of a server's properties in one grid, grouped by each record's "key" value, with a
 * filter field in a toolbar above it. doShowPage builds the store, the filter, the columns and the
 * grid before fetching anything. The fetch runs with a fresh XSRF token, and its reply replaces
 * the store's contents. The bound filter and the grouping then apply to whatever the store holds.
 */
package com.garletia.mmc.client.servers.properties;

import com.extjs.gxt.ui.client.store.GroupingStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GroupingView;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.PropertyMap;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.servers.ServerMenuPanel;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The properties tab of a server: its environment, system and Mule context properties and JVM arguments,
 * grouped by kind, with a filter on names and values.
 */
public class PropertyListPanel extends AbstractFlowComposite {

    private final ServerMenuPanel menuPanel;
    private final Server server;
    private final ServerConstants constants;

    public PropertyListPanel(ServerMenuPanel menuPanel, Server server) {
        this.menuPanel = menuPanel;
        this.server = server;
        this.constants = menuPanel.getMmcModule().getServerConstants();
    }

    @Override
    public void doShowPage() {
        super.doShowPage();

        final GroupingStore<PropertyMap> store = new GroupingStore<PropertyMap>();
        // Grouping uses the same "key" property as the hidden kind column, so the kind appears as
        // the group header instead of a column.
        store.groupBy("key");

        StoreFilterField<PropertyMap> filter = new StoreFilterField<PropertyMap>() {
            @Override
            protected boolean doSelect(Store<PropertyMap> store, PropertyMap parent, PropertyMap record,
                                       String property, String filter) {
                // The filter text is lowercased once and contains() lowercases each value, so
                // matching ignores case: "JAVA" matches a property named "java.home". A record
                // stays if either its name or its value matches.
                String text = filter.toLowerCase();
                return contains(record.getName(), text) || contains(record.getValue(), text);
            }
        };
        filter.setEmptyText(constants.filterTip());
        // Binding ties the field to this store, so typing re-filters the loaded records with
        // doSelect.
        filter.bind(store);
        ToolBar toolbar = new ToolBar();
        toolbar.add(filter);
        panel.add(toolbar);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        columns.add(new ColumnConfig("name", constants.servers_Details_Properties_PropNam(), 300));
        columns.add(new ColumnConfig("value", constants.servers_Details_Properties_PropValue(), 500));
        ColumnConfig kind = new ColumnConfig("key", constants.type(), 150);
        // Hidden because the grouping already shows the kind as each group's header.
        kind.setHidden(true);
        columns.add(kind);

        GroupingView view = new GroupingView();
        // Column widths are scaled to fit the grid's width.
        view.setForceFit(true);
        view.setShowGroupedColumn(false);

        Grid<PropertyMap> grid = new Grid<PropertyMap>(store, new ColumnModel(columns));
        grid.setId("SERVER_PROPERTIES_GRID_ID");
        grid.setView(view);
        // The grid grows with its rows instead of scrolling inside a fixed height.
        grid.setAutoHeight(true);
        grid.setAutoExpandColumn("value");
        panel.add(grid);

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                RemoteMmcServiceAsync service = menuPanel.getMmcModule().getMmcService();
                ((HasRpcToken) service).setRpcToken(xsrfToken);
                service.listAllServerProperties(server.getId(), new AbstractCallback<List<PropertyMap>>(menuPanel) {
                    @Override
                    protected void onCallSuccess(List<PropertyMap> properties) {
                        // Emptying the store first keeps a second reply from duplicating rows.
                        store.removeAll();
                        store.add(properties);
                    }
                });
            }
        });
    }

    /**
     * A null value never matches. An empty filter text matches any non-null value, since
     * indexOf("") is 0.
     */
    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase().indexOf(text) >= 0;
    }
}
