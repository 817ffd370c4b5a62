/*
 * A marker interface with no members, which the deployment status portlet implements.
 */
package com.garletia.console.client.dashboard.portlet;

public interface GlobalDashboardPortlet {

}
