/*
 * Builds a listing of alert notifications each time the page is shown, but only after an XSRF
 * token has been obtained and attached to the alert service. Rows come from an RPC proxy that asks
 * the service for every notification; they are read into bean models and kept in a client-side
 * store. A toolbar search field filters that store by name or destination, and a button opens the
 * form for a new notification. Clicking a name cell navigates to that notification's own history
 * token, and the finished content panel is added to the inherited panel container.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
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
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertNotification;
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

/**
 * Alert notifications listing panel.
 */
public class AlertNotificationPanel extends AbstractFlowComposite
{
    /**
     * Taken from the alert module once in the constructor; the same proxy receives the XSRF token
     * and serves every grid load.
     */
    private final RemoteAlertServiceAsync alertService;
    private final AlertModule alertModule;

    /**
     * GWT.create yields the generated implementation of the constants interface that supplies the
     * help tip and button texts.
     */
    private static final AlertsConstants alertsConstants = GWT.create(AlertsConstants.class);

    /**
     * Ctor.
     * 
     * @param alertModule the alert module which is using this panel.
     */
    public AlertNotificationPanel(final AlertModule alertModule)
    {
        super();

        this.alertModule = alertModule;
        this.alertService = this.alertModule.getAlertService();
    }

    /**
     * @return the alert server service.
     */
    protected final RemoteAlertServiceAsync getAlertService()
    {
        return this.alertService;
    }

    /**
     * Shows the widgets of this panel.
     */
    @Override
    public void doShowPage()
    {
        // The superclass step runs at once, but everything below waits for the asynchronous token
        // request, so the listing is built only after that request returns.
        super.doShowPage();

        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            @Override
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                FullContentPanel cp = new FullContentPanel();
                cp.setId("ALERT_NOTIFICATION_PANEL_ID");
                cp.setHeading("Alert Notifications");
                InlineHelpPanel help = new InlineHelpPanel(alertsConstants.tip());
                help.setId("ALERT_NOTIFICATION_PANEL_HELP_ID");
                cp.setTopComponent(help);

                RpcProxy<List<AlertNotification>> proxy = new RpcProxy<List<AlertNotification>>()
                {
                    @Override
                    protected void load(Object loadConfig, AsyncCallback<List<AlertNotification>> callback)
                    {
                        // The load configuration is ignored, so every load fetches the full
                        // notification list from the service.
                        alertService.getAlertNotifications(callback);
                    }
                };

                BeanModelReader reader = new BeanModelReader();
                BaseListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy,
                        reader);

                // Sorting is done on the loaded rows in the browser instead of asking the server
                // again.
                loader.setRemoteSort(false);
                // Starting the load before the store exists works because the RPC answer arrives
                // asynchronously, after this callback has finished and the store below is
                // listening to the loader.
                loader.load();
                final ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

                ToolbarButtonBar toolbar = new ToolbarButtonBar();
                toolbar.setId("ALERT_NOTIFICATION_TOOLBAR_ID");

                SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>()
                {
                    @Override
                    protected boolean doSelect(Store<BeanModel> newStore,
                                               BeanModel parent,
                                               BeanModel record,
                                               String property,
                                               String filter)
                    {

                        // Case-insensitive substring match on name or destination; for example the
                        // filter "Mail" keeps a row named "ops-mail" and also a row whose
                        // destination contains "mail".
                        String name = record.get("name");
                        name = name.toLowerCase();

                        String destination = record.get("destination");
                        destination = destination.toLowerCase();

                        return name.indexOf(filter.toLowerCase()) != -1
                               || destination.indexOf(filter.toLowerCase()) != -1;
                    }
                };
                filter.bind(store);
                toolbar.add(filter);
                toolbar.add(new FillToolItem());

                // Toolbar button that navigates to the notifications/new history token to open the
                // creation form.
                ToolbarButton newAlertDestinationButton = WidgetHelper.createToolbarHistoryButton(alertsConstants.newNotification(),
                        "notifications/new", "", alertsConstants.createANewNotification());

                newAlertDestinationButton.setId("ALERT_NOTIFICATION_PANEL_BUTTON_NEW_ID");
                toolbar.add(newAlertDestinationButton);
                cp.add(toolbar);

                List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

                ColumnConfig name = new ColumnConfig("name", AlertHeader.NAME.getName(), 250);
                name.setRenderer(new FauxLinkRenderer());
                columns.add(name);

                ColumnConfig destination = new ColumnConfig("destination", AlertHeader.DESTINATION.getName(), 200);
                columns.add(destination);

                ColumnModel cm = new ColumnModel(columns);
                BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);
                grid.setId("ALERT_NOTIFICATION_PANEL_GRID_ID");
                // The destination column takes whatever width the grid has left, while the name
                // column stays at 250 pixels.
                grid.setAutoExpandColumn("destination");
                grid.addListener(Events.CellClick, new Listener<BaseEvent>()
                {
                    public void handleEvent(BaseEvent be)
                    {
                        GridEvent<?> ge = (GridEvent<?>) be;
                        int prop = ge.getColIndex();
                        int index = ge.getRowIndex();
                        // Only column 0, the name column drawn as a link, navigates; the row index
                        // is looked up in the store that feeds the grid, and the bean's id
                        // completes the token, e.g. id 42 gives notifications/42.
                        if (prop == 0)
                        {
                            AlertNotification alertNotification = (AlertNotification) store.getAt(index).getBean();
                            History.newItem("notifications/" + alertNotification.getId());
                        }
                    }
                });
                cp.add(grid);
                // panel is the container inherited from the superclass; adding the content panel
                // to it puts the finished listing on the page.
                panel.add(cp);
            }
        });
    }
}
