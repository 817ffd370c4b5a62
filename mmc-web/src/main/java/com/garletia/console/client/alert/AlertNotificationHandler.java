/*
 * Polls the alert service on a repeating timer and turns each returned summary into a header link
 * and pop-up messages in the notification area of the shared Galaxy object. Each poll first
 * obtains an XSRF token and attaches it to the service before asking for the raised-alert summary,
 * whose result goes to showNewAlerts. The unread count is replaced on every poll, while the
 * new-alert count keeps growing until resetNewAlertCount is called. Clicking the header link
 * reloads an alerts list panel if the current page holds one.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.InfoConfig;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertSummary;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.client.server.AbstractServerInfoPanel;

import java.util.List;

import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

/**
 * Handler for servers alerts notification.
 */
public class AlertNotificationHandler
{
    private Galaxy galaxy;
    private RemoteAlertServiceAsync mmcService;
    private RefreshTimer timer;
    /**
     * Running total of new alerts over all polls since the last resetNewAlertCount call; each poll
     * adds to it rather than replacing it.
     */
    private int newAlertsCount = 0;
    /**
     * Unread total from the latest summary, overwritten by each poll and by setUnreadAlertCount.
     */
    private long unreadAlertCount = 0L;

    /**
     * Ctor
     */
    public AlertNotificationHandler(Galaxy galaxy, RemoteAlertServiceAsync mmcService)
    {
        this.galaxy = galaxy;
        this.mmcService = mmcService;

        this.timer = new RefreshTimer();
        // GWT timers first fire after one period, so the first poll runs 10 seconds after
        // construction and then every 10 seconds; nothing here cancels it.
        timer.scheduleRepeating(10000);
    }

    public void refreshAlerts()
    {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {

            @Override
            public void onSuccess(XsrfToken xsrfToken)
            {

                ((HasRpcToken) mmcService).setRpcToken(xsrfToken);
                // This request carries the token set just above; a failure is only logged, so the
                // notification area keeps whatever it showed before.
                mmcService.getRaisedAlertSummaryForUser(0, 10,
                        new AsyncCallback<AlertSummary>()
                        {
                            public void onSuccess(AlertSummary alertSummary)
                            {
                                showNewAlerts(alertSummary);
                            }

                            public void onFailure(Throwable throwable)
                            {
                                GWT.log("Could not retrieve alerts.", throwable);
                            }
                        });
            }
        });
    }

    protected void showNewAlerts(AlertSummary alertSummary)
    {
        unreadAlertCount = alertSummary.getTotalUnreadAlerts();
        InlineFlowPanel alertNotificationArea = galaxy.getAlertNotificationArea();
        // Cleared first so the link from the previous poll never lingers, including when the
        // unread count has dropped to zero.
        alertNotificationArea.clear();
        if (unreadAlertCount > 0)
        {
            alertNotificationArea.setStyleName("alert-header-icon");
            // Example: 3 unread with a running new count of 2 gives "3 Unread Alerts (2 new)"; 1
            // unread with no new alerts gives "1 Unread Alert".
            StringBuilder alertsText = new StringBuilder(unreadAlertCount + " Unread Alert");
            if (unreadAlertCount > 1)
            {
                alertsText.append("s");
            }
            List<RaisedAlert> alerts = alertSummary.getNewAlertsForUser().getData();
            newAlertsCount += alerts.size();

            // Because the total accumulates across polls, the suffix is left off only while it is
            // still zero.
            if (newAlertsCount > 0)
            {
                alertsText.append(" (").append(newAlertsCount).append(" new)");
            }

            // The link changes the history token, and its click handler also reloads an alerts
            // list that is already on screen.
            Anchor alertAnchor = new Anchor(alertsText.toString(), "#alerts/all");
            alertAnchor.addClickHandler(new ClickHandler()
            {
                @Override
                public void onClick(ClickEvent event)
                {
                    refreshRaisedAlertsListPanelIfAny();
                }
            });
            alertNotificationArea.add(alertAnchor);
            alertNotificationArea.add(WidgetHelper.newSpacerPipe());

            List<RaisedAlert> alertList = alertSummary.getNewAlertsForUser().getData();
            // One pop-up per new alert, each shown for 4000 ms; the title gains the server name
            // when there is one, e.g. "Alert for node1".
            for (RaisedAlert alert : alertList)
            {
                String title = "Alert";
                if (alert.getServerName() != null)
                {
                    title += " for " + alert.getServerName();
                }
                InfoConfig info = new InfoConfig(title, alert.getSummary());
                info.display = 4000;
                Info.display(info);
            }
        }
        else
        {
            alertNotificationArea.removeStyleName("alert-header-icon");
        }
    }

    private void refreshRaisedAlertsListPanelIfAny()
    {
        RaisedAlertsListPanel panel = getRaisedAlertsListPanel();
        if (panel != null)
        {
            panel.loadAndRefresh();
        }
    }

    /**
     * On the alerts menu page it first pushes the alerts/all token if another sub-page is shown;
     * on a server page it returns that page's embedded alerts panel; otherwise it returns null and
     * nothing is reloaded.
     */
    private RaisedAlertsListPanel getRaisedAlertsListPanel()
    {
        Widget currentPage = galaxy.getPageManager().getCurrentPage().getInstance();
        if (currentPage instanceof AlertMenuPanel)
        {
            if (!(((AlertMenuPanel) currentPage).getMain() instanceof RaisedAlertsListPanel))
            {
                History.newItem("alerts/all");
            }
            return (RaisedAlertsListPanel) ((AlertMenuPanel) currentPage).getMain();

        }
        else if (currentPage instanceof MenuPanel
                && ((MenuPanel) currentPage).getMain() instanceof AbstractServerInfoPanel)
        {
            AbstractServerInfoPanel serverInfoPanel = (AbstractServerInfoPanel) ((MenuPanel) currentPage).getMain();
            return serverInfoPanel.getAlertsPanel();
        }
        return null;
    }

    private class RefreshTimer extends Timer
    {
        public void run()
        {
            refreshAlerts();
        }
    }

    /**
     * Starts the new-alert total over; until this is called, every poll adds to it.
     */
    public void resetNewAlertCount()
    {
        newAlertsCount = 0;
    }

    public long getUnreadAlertCount()
    {
        return unreadAlertCount;
    }

    public void setUnreadAlertCount(long unreadAlertCount)
    {
        this.unreadAlertCount = unreadAlertCount;
    }
}
