package com.garletia.console.client.dashboard.portlet;

/**
 * Marks a portlet that can be shown on the dashboard of a single server or cluster.
 */
public interface ServerDashboardPortlet {

}
