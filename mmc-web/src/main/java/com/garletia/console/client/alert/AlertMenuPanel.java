/*
 * Hosts the alerts section: a navigation list plus a main area whose content is swapped for each
 * history token. The constructor registers page tokens with the page manager in groups, each
 * guarded by one permission, and onFirstShow adds navigation items under the same permission
 * checks, so menu entries and routes line up. Every registered page hands back this panel itself
 * after placing its token's widget in the main area. A history listener reselects the first
 * navigation item when an alerts/all token comes back.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.ListView;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.client.AlertsConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.NavMenuItem;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

public class AlertMenuPanel extends MenuPanel implements ValueChangeHandler<String> {

    private ListView<NavMenuItem> listView;
    private AlertModule alertModule;
    private Galaxy galaxy;

    private final AlertsConstants alertsMessages = AlertModule.getAlertsConstants();

    public AlertMenuPanel(AlertModule alertModule) {
        super();
        this.alertModule = alertModule;
        this.galaxy = alertModule.getGalaxy();

        RemoteAlertServiceAsync alertService = alertModule.getAlertService();

        // Routes are registered only when the user holds the matching permission; without it,
        // those tokens get no page from this panel.
        if (galaxy.hasPermission("VIEW_ALERTS")) {
            AlertMenuPanel.this.createPageInfo("alerts/all", new RaisedAlertsListPanel(this, alertModule));
        }

        if (galaxy.hasPermission("MANAGE_ALERT_DEFINITIONS")) {
            // One form instance serves both the "*" token and "new", so editing and creating share
            // the same widgets and state.
            AlertDefinitionForm defForm = new AlertDefinitionForm(this);

            AlertMenuPanel.this.createPageInfo("alerts-manage", new AlertDefinitionListPanel(this));
            AlertMenuPanel.this.createPageInfo("alerts-manage/*", defForm);
            AlertMenuPanel.this.createPageInfo("alerts-manage/new", defForm);
        }

        if (galaxy.hasPermission("MANAGE_ALERT_DESTINATIONS")) {
            AlertMenuPanel.this.createPageInfo("destinations/all", new AlertDestinationPanel(alertModule));
            // This panel is passed as the form's ErrorPanel, so the form's errors are shown on the
            // menu panel.
            AlertDestinationForm alertDestinationForm = new AlertDestinationForm(alertService, this);
            AlertMenuPanel.this.createPageInfo("destinations/*", alertDestinationForm);
            AlertMenuPanel.this.createPageInfo("destinations/new", alertDestinationForm);
        }

        if (galaxy.hasPermission("MANAGE_ALERT_NOTIFICATIONS")) {
            AlertMenuPanel.this.createPageInfo("notifications/all", new AlertNotificationPanel(alertModule));
            AlertNotificationForm alertNotificationForm = new AlertNotificationForm(alertModule, this);
            AlertMenuPanel.this.createPageInfo("notifications/*", alertNotificationForm);
            AlertMenuPanel.this.createPageInfo("notifications/new", alertNotificationForm);
        }

        // Registered once per instance; onValueChange ignores events until the first show has
        // built the list view.
        History.addValueChangeHandler(this);
        setId("alertsTabBody");
    }

    public void showPage(List<String> location) {
        super.showPage(location);
    }

    protected void onFirstShow() {
        super.onFirstShow();

        ContentPanel panel = WidgetHelper.createAccodionWrapperPanel();
        panel.setCollapsible(false);
        panel.setHeaderVisible(false);
        panel.setAutoHeight(true);
        panel.setAutoWidth(true);

        List<NavMenuItem> alertNavItems = new ArrayList<NavMenuItem>();

        if (galaxy.hasPermission("VIEW_ALERTS")) {
            alertNavItems.add(new NavMenuItem(alertsMessages.viewRaisedAlerts(), "alerts/all"));
        }

        if (galaxy.hasPermission("MANAGE_ALERT_DEFINITIONS")) {
            alertNavItems.add(new NavMenuItem(alertsMessages.alertDefinitions(), "alerts-manage"));
        }

        if (galaxy.hasPermission("MANAGE_ALERT_DESTINATIONS")) {
            alertNavItems.add(new NavMenuItem(alertsMessages.alertDestinations(), "destinations/all"));
        }

        if (galaxy.hasPermission("MANAGE_ALERT_NOTIFICATIONS")) {
            alertNavItems.add(new NavMenuItem(alertsMessages.alertNotifications(), "notifications/all"));
        }

        ContentPanel accordionPanel = WidgetHelper.createPanelWithListView(
                alertsMessages.alerts(), alertNavItems, "ALERT_PANEL_LIST_ID");

        // Takes the list view as the first child of the panel built by createPanelWithListView;
        // setDefaultSelection works through this reference.
        listView = (ListView<NavMenuItem>) accordionPanel.getWidget(0);
        panel.add(accordionPanel);

        addMenuItem(panel);

        // Index 0 is whichever item survived the permission checks first: the raised-alerts item
        // when VIEW_ALERTS is held, otherwise the next permitted one.
        setDefaultSelection();
    }

    /**
     * Registers a page whose instance is always this panel; the token's widget is put in the main
     * area lazily, when the page manager asks for the instance.
     */
    public void createPageInfo(String token, final WidgetHelper composite) {
        final AlertMenuPanel aPanel = this;
        PageInfo page = new PageInfo(token, alertModule.getTabIndex()) {
            public Widget createInstance() {
                return null; // the instance is supplied by getInstance()
            }

            public Widget getInstance() {
                // The identity check skips setMain when that widget is already shown, so
                // revisiting the same token does not swap the same widget in again.
                if (aPanel.getMain() != composite) {
                    aPanel.setMain(composite);
                }
                return aPanel;
            }
        };

        alertModule.getGalaxy().getPageManager().addPage(page);
    }

    public void onValueChange(ValueChangeEvent<String> stringValueChangeEvent) {
        // Before the first show listView is still null, so the selection reset is skipped until
        // onFirstShow has created it.
        if (!isFirstShow()) {
            String token = stringValueChangeEvent.getValue();
            // Uses contains rather than equals, so any token that includes alerts/all also resets
            // the selection to the first item.
            if (token.contains("alerts/all")) {
                setDefaultSelection();
            }
        }
    }

    public AlertModule getAlertModule() {
        return alertModule;
    }

    private void setDefaultSelection() {
        this.listView.getSelectionModel().select(0, false);
    }
}
