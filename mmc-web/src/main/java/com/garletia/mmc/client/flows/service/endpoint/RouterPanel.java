/*
 * Shows one router: a single row of four counters read from the router, then a grid of its
 * endpoints with a text filter and a checkbox on each row. Each endpoint is wrapped as a BeanModel
 * in one ListStore. The filter field and the checkbox selection model are both bound to that
 * store. The same selection model drives the grid's checkboxes, getSelectedEndpoints and the
 * listeners added through addSelectedEndpointChangedListener. A parent panel can therefore read
 * the checked Endpoint beans and react whenever the checks change.
 */
package com.garletia.mmc.client.flows.service.endpoint;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.user.client.ui.Label;
import com.garletia.mmc.Endpoint;
import com.garletia.mmc.Router;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.util.MmcUIUtil;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

public class RouterPanel extends PaddedContentPanel {

    /**
     * One instance serves as the checkbox column, a grid plugin, the grid's selection model and
     * the source for getSelectedEndpoints, so checks made in the grid are exactly what callers
     * read back.
     */
    private final CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
    private final Router router;

    public RouterPanel(final MmcModule mmcModule, final FlowMenuPanel serviceListPanel, final Router router) {

        this.router = router;
        TableLayout layout = new TableLayout(2);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        layout.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);

        LayoutContainer summaryTable = new LayoutContainer();
        summaryTable.setStyleName("padded-panel");

        // Nine cells fit one spacer plus four label/value pairs (1 + 4 × 2 = 9), so the whole
        // summary stays on a single row.
        TableLayout summaryLayout = new TableLayout(9);
        summaryLayout.setCellPadding(4);
        summaryLayout.setCellSpacing(2);
        summaryLayout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        summaryLayout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);

        summaryTable.setLayout(summaryLayout);
        summaryTable.add(WidgetHelper.newSpacer("5"));
        summaryTable.add(WidgetHelper.leftColumnLabel("Total Received:"));
        summaryTable.add(new Label(String.valueOf(router.getTotalRecorded())));
        summaryTable.add(WidgetHelper.leftColumnLabel("Total Routed:"));
        summaryTable.add(new Label(String.valueOf(router.getTotalRouted())));
        summaryTable.add(WidgetHelper.leftColumnLabel("Not Routed:"));
        summaryTable.add(new Label(String.valueOf(router.getNotRouted())));
        summaryTable.add(WidgetHelper.leftColumnLabel("Caught Messages:"));
        summaryTable.add(new Label(String.valueOf(router.getCaughtMessages())));
        add(summaryTable);

        // Endpoints go through the BeanModel factory for Endpoint so that grid columns and the
        // filter can read bean properties by name, such as "type" or "connector". The wrapped
        // Endpoint stays reachable through getBean.
        List<BeanModel> models = new ArrayList<BeanModel>(router.getEndpoints().size());
        BeanModelFactory factory = BeanModelLookup.get().getFactory(Endpoint.class);
        for (Object o : router.getEndpoints()) {
            models.add(factory.createModel(o));
        }
        ListStore<BeanModel> store = new ListStore<BeanModel>();
        store.add(models);

        // A row is kept when the typed text appears anywhere, ignoring case, in its connector or
        // its type. For example, "VM" keeps a row whose connector is "vmConnector". The property
        // argument is not consulted.
        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {
            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record, String property,
                                       String filter) {
                String connector = record.get("connector");
                connector = connector.toLowerCase();
                String type = record.get("type");
                type = type.toLowerCase();

                return connector.indexOf(filter.toLowerCase()) != -1 || type.indexOf(filter.toLowerCase()) != -1;
            }
        };
        filter.bind(store);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        selectionModel.bind(store);
        // The checkbox column is added first, so it sits leftmost, before the status icon.
        columns.add(selectionModel.getColumn());

        // The header is empty and the cell is built by MmcUIUtil from the whole Endpoint bean, not
        // from the raw "status" value.
        ColumnConfig statusConfig = new ColumnConfig("status", "", 30);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel endpoint, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> serverListStore, Grid<BeanModel> serverGrid) {
                return MmcUIUtil.renderEndpointStatus((Endpoint) endpoint.getBean());
            }
        });
        columns.add(statusConfig);

        ColumnConfig type = new ColumnConfig("type", "Type", 100);
        columns.add(type);

        ColumnConfig address = new ColumnConfig("address", "Address", 200);
        columns.add(address);

        ColumnConfig connector = new ColumnConfig("connector", "Connector", 150);
        columns.add(connector);

        ColumnConfig filtered = new ColumnConfig("filtered", "Filtered", 80);
        columns.add(filtered);

        ColumnConfig synchronous = new ColumnConfig("synchronous", "Synchronous", 80);
        columns.add(synchronous);

        ColumnConfig tx = new ColumnConfig("tx", "Transactions", 80);
        columns.add(tx);

        ColumnModel cm = new ColumnModel(columns);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);
        // A GXT CheckBoxSelectionModel has to be both a plugin and the grid's selection model
        // before its header and row checkboxes respond to clicks.
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);
        // The Type column takes up any width the fixed column sizes leave over.
        grid.setAutoExpandColumn("type");

        add(filter);
        add(grid);

        layout(true);
    }

    public Router getRouter() {
        return router;
    }

    /**
     * Unwraps the currently checked rows back into Endpoint beans and returns them in a new list,
     * which is empty when nothing is checked.
     */
    public List<Endpoint> getSelectedEndpoints() {
        List<BeanModel> selected = selectionModel.getSelectedItems();
        List<Endpoint> selectedEndpoints = new ArrayList<Endpoint>();
        for (BeanModel endpointModel : selected) {
            selectedEndpoints.add((Endpoint) endpointModel.getBean());
        }
        return selectedEndpoints;
    }

    /**
     * The listener fires on every checkbox change in this grid. RoutersPanel uses it to
     * re-evaluate its Control Endpoints button.
     */
    public void addSelectedEndpointChangedListener(SelectionChangedListener<BeanModel> selectionChangedListener) {
        selectionModel.addSelectionChangedListener(selectionChangedListener);
    }
}
