package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;

/**
 * What the header of the web client shows about alerts: how many raised alerts are unread, and the alerts
 * raised since the user last looked.
 */
public class AlertSummary implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long totalUnreadAlerts;
    private PagingLoadResult<RaisedAlert> newAlertsForUser;

    public AlertSummary()
    {
    }

    /**
     * The unread count covers all alerts, while the paging result may hold only one page of them.
     * There are no setters, so this constructor is the only way code fills the fields.
     */
    public AlertSummary(long totalUnreadAlerts, PagingLoadResult<RaisedAlert> newAlertsForUser)
    {
        this.totalUnreadAlerts = totalUnreadAlerts;
        this.newAlertsForUser = newAlertsForUser;
    }

    public long getTotalUnreadAlerts()
    {
        return totalUnreadAlerts;
    }

    public PagingLoadResult<RaisedAlert> getNewAlertsForUser()
    {
        return newAlertsForUser;
    }
}
