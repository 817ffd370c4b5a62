/*
 * Holds the MMC dashboard's portlet type descriptors, each pairing an id with a display title,
 * plus string id constants. The application and cluster status titles come from localized
 * constants; the rest use literal English text.
 */
package com.garletia.mmc.client.dashboard.portlet;

import com.google.gwt.core.client.GWT;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.console.portlet.PortletDefinitionTypes;
import com.garletia.mmc.client.ui.DashboardConstants;

public final class MMCPortletDefinitionTypes extends PortletDefinitionTypes {

    /**
     * Declared before the type fields because static fields initialize in textual order, and those
     * fields call it.
     */
    private static final DashboardConstants dashboardMessages = GWT.create(DashboardConstants.class);

    public static final String CLUSTER_METRIC_CHARTING = "CLSUTER_METRIC_CHARTING";
    public static final String NODES_CONTROL = "NODES_CONTROL";
    public static final String CLUSTER_OVERVIEW = "CLUSTER_OVERVIEW"; 

    public static final PortletDefinitionType APPLICATION_STATUS = new PortletDefinitionType("APPLICATION_STATUS", dashboardMessages.applicationsStatus());
    public static final PortletDefinitionType CLUSTER_APPLICATION_STATUS = new PortletDefinitionType("CLUSTER_APPLICATION_STATUS",
            dashboardMessages.clusterApplicationsStatus());
    public static final PortletDefinitionType CLUSTER_STATUS = new PortletDefinitionType("CLUSTER_STATUS", dashboardMessages.clusterStatus());
    public static final PortletDefinitionType CLUSTER_METRIC_CHARTING_PORTLET = new PortletDefinitionType("CLUSTER_METRIC_CHARTING", "Cluster Metrics");
    /**
     * Ids for these two types come from the string constants above, so code can compare against
     * either one.
     */
    public static final PortletDefinitionType NODES_CONTROL_PORTLET = new PortletDefinitionType(NODES_CONTROL, "Nodes Control");
    public static final PortletDefinitionType CLUSTER_OVERVIEW_PORTLET = new PortletDefinitionType(CLUSTER_OVERVIEW, "Cluster Overview");

    /**
     * Registers three of the six descriptors through registerPortletDefinition; the factory in
     * this package matches all six by id.
     */
    public MMCPortletDefinitionTypes() {
        registerPortletDefinition(APPLICATION_STATUS);
        registerPortletDefinition(CLUSTER_APPLICATION_STATUS);
        registerPortletDefinition(CLUSTER_STATUS);
    }
}
