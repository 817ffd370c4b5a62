/*
 * Supplies the dashboard's fixed labels: quick-start captions, portlet controls, and the headings
 * and status words used by the deployment, alert, server and server group summaries. It is a GWT
 * Constants interface with no defaults declared, so every accessor resolves by its method name
 * from the module's properties files.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.Constants;

public interface DashboardConstants extends Constants {
    
    String quickstartAlerts();

    String quickstartUsers();
    
    String showThisPanel();

    String portletName();

    String savePortlet();

    String cancelPortlet();

    String removePortlet();

    String configurePortlet();

    String addPortlet();

    String operations();

    String serverGroups();

    String lastData();

    String trendChanges();

    String deploymentStatus();

    String deployments();

    String failed();

    String undeployed();

    String unreconciled();

    String node();

    String name();

    String status();

    String lastModified();

    String totalAlerts();

    String unread();

    String fatal();

    String critical();

    String date();

    String server();

    String totalServers();

    String serversUp();

    String serversDown();

    String uptime();

    String freeMemory();

    String totalMemory();

    String total();

    String serverOS();

    String osVersion();

    String lastRestart();

    String serverGroup();

    String vmVendor();

    String overview();

    String none();
}
