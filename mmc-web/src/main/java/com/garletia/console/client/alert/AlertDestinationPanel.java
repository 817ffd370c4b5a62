/*
 * Lists all alert destinations in a grid each time the page is shown, with a text filter and a
 * toolbar button that leads to creating a new destination. Every show first gets an XSRF token and
 * sets it on the alert service, and only inside that callback builds the loader, store, toolbar
 * and grid. Data flows from getAlertDestinations through an RpcProxy and a BeanModelReader into
 * one ListStore of BeanModels shared by the filter and the grid. Clicking a destination's name
 * moves through History to that destination's edit page.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertDestinationType;
import com.garletia.console.client.AlertsConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;

public class AlertDestinationPanel extends AbstractFlowComposite {
    /**
     * Taken from the module at construction; the same async proxy gets the XSRF token before each
     * load.
     */
    private final RemoteAlertServiceAsync alertService;
    private final AlertModule alertModule;
    private static final AlertsConstants alertsConstants = GWT.create(AlertsConstants.class);

    public AlertDestinationPanel(AlertModule alertModule) {
        this.alertModule = alertModule;
        this.alertService = alertModule.getAlertService();
    }

    protected final RemoteAlertServiceAsync getAlertService() {
        return alertService;
    }

    @Override
    public void doShowPage() {
        super.doShowPage();


        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) AlertDestinationPanel.this.alertService).setRpcToken(xsrfToken);

                final BeanModelReader reader = new BeanModelReader();

                RpcProxy<List<AlertDestination>> proxy = new RpcProxy<List<AlertDestination>>() {

                    @Override
                    protected void load(Object loadConfig, AsyncCallback<List<AlertDestination>> callback) {
                        // Ignores loadConfig and always fetches the full list; sorting stays
                        // client-side because remote sort is off.
                        alertService.getAlertDestinations(callback);
                    }
                };

                // BeanModelReader wraps each AlertDestination as a BeanModel whose bean
                // properties, such as name and type, can be read by name; the raw DataReader cast
                // satisfies the loader's generic signature.
                BaseListLoader<ListLoadResult<BeanModel>> loader =
                        new BaseListLoader<ListLoadResult<BeanModel>>(proxy, (DataReader) reader);

                loader.setRemoteSort(false);
                // Loading starts before the store exists, but because the RPC result comes back
                // asynchronously, the store created next is registered with the loader in time to
                // receive it.
                loader.load();

                final ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

                FullContentPanel cp = new FullContentPanel();
                cp.setId("ALERT_DESTINATION_PANEL_ID");
                cp.setHeading("Alert Destinations");

                InlineHelpPanel help = new InlineHelpPanel(AlertDestinationPanel.alertsConstants.tip());
                help.setId("ALERT_DESTINATION_PANEL_HELP_ID");
                cp.setTopComponent(help);

                ToolbarButtonBar toolbar = new ToolbarButtonBar();
                toolbar.setId("ALERT_DESTINATION_TOOLBAR_ID");
                SearchStoreFilterField<BeanModel> filter =
                        new SearchStoreFilterField<BeanModel>() {
                            @Override
                            protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record,
                                                       String property, String filter) {
                                // Matches as a case-insensitive substring of either the name or
                                // the type's string form; a record named "Ops Mail" passes filter
                                // "MAIL" because "ops mail" contains "mail".
                                String name = record.get("name");
                                name = name.toLowerCase();

                                // Requires every record to carry a non-null name and type, since
                                // both are lower-cased.
                                AlertDestinationType type = (AlertDestinationType) record.get("type");
                                String stype = type.toString();
                                stype = stype.toLowerCase();

                                return name.indexOf(filter.toLowerCase()) != -1 ||
                                        stype.indexOf(filter.toLowerCase()) != -1;
                            }
                        };
                filter.setId("ALERT_DESTINATION_PANEL_SEARCH_ID");
                filter.bind(store);
                toolbar.add(filter);

                toolbar.add(new FillToolItem());

                // History button for the "destinations/new" token, which AlertMenuPanel maps to
                // its shared AlertDestinationForm.
                ToolbarButton newAlertDestinationButton =
                        WidgetHelper.createToolbarHistoryButton(AlertDestinationPanel.alertsConstants.newDestination(), "destinations/new",
                                "", AlertDestinationPanel.alertsConstants.createANewDestination());
                newAlertDestinationButton.setId("ALERT_DESTINATION_PANEL_BUTTON_NEW_ID");
                toolbar.add(newAlertDestinationButton);

                cp.add((Widget) toolbar);

                List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

                // Column ids "name" and "type" are bean property names read through the BeanModel.
                ColumnConfig name = new ColumnConfig("name", AlertHeader.NAME.getName(), 250);
                name.setRenderer(new FauxLinkRenderer());
                columns.add(name);

                ColumnConfig type = new ColumnConfig("type", AlertHeader.TYPE.getName(), 200);
                columns.add(type);

                ColumnModel cm = new ColumnModel(columns);

                BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);
                grid.setId("ALERT_DESTINATION_PANEL_GRID_ID");
                // The type column takes whatever width is left after the fixed 250-pixel name
                // column.
                grid.setAutoExpandColumn("type");
                grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
                    public void handleEvent(BaseEvent be) {

                        GridEvent<?> ge = (GridEvent<?>) be;
                        // Only clicks in column 0, the link-styled name column, navigate; the row
                        // index picks the bean from the store, and the "destinations/" plus id
                        // token opens the edit form for that destination.
                        if (ge.getColIndex() == 0) {
                            AlertDestination alertDestination = ((BeanModel) store.getAt(ge.getRowIndex())).getBean();
                            History.newItem("destinations/" + alertDestination.getId());
                        }
                    }
                });
                cp.add((Widget) grid);

                panel.add(cp);
            }
        });
    }
}
