package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;

/**
 * What the alerts portlet of the dashboard shows for some server groups: the alert counts and a page of the
 * latest raised alerts.
 */
public class AlertPortletInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private AlertStatistics statistics;
    private PagingLoadResult<RaisedAlert> alerts;

    public AlertPortletInfo()
    {
    }

    /**
     * There are no setters, so this constructor is the only way code fills both fields. After the
     * no-arg constructor, both getters return null.
     */
    public AlertPortletInfo(AlertStatistics statistics, PagingLoadResult<RaisedAlert> alerts)
    {
        this.statistics = statistics;
        this.alerts = alerts;
    }

    public AlertStatistics getStatistics()
    {
        return statistics;
    }

    public PagingLoadResult<RaisedAlert> getAlerts()
    {
        return alerts;
    }
}
