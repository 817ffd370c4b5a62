/*
 * Maps a portlet definition's type id to the portlet that renders it. It covers the MMC-specific
 * types plus a deployment status portlet with its own column heading, and leaves every other type
 * to the base factory. Each call builds a new portlet instance. The MMC portlets receive the
 * MmcModule held by this factory, while the deployment portlet gets the console module from the
 * base class along with the definition's server id.
 */
package com.garletia.mmc.client.dashboard.portlet;

import com.google.gwt.core.client.GWT;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.BaseDashboardPortletFactory;
import com.garletia.console.client.dashboard.portlet.DeploymentStatusPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionTypes;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.ui.DashboardConstants;

import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;

public class MMCDashboardPortletFactory extends BaseDashboardPortletFactory {

    /**
     * Kept typed as MmcModule because ClusterStatusPortlet's constructor takes that type rather
     * than the generic console module.
     */
    private final MmcModule module;
    private static final DashboardConstants dashboardMessages = GWT.create(DashboardConstants.class);
    
    public MMCDashboardPortletFactory(MmcModule module, PortletDefinitionTypes portletDefinitionTypes, ChartDefinitionTypes chartDefinitionTypes) {
        super(module, portletDefinitionTypes, chartDefinitionTypes);
        this.module = module;
    }

    @Override
    public AbstractDashboardPortlet createRenderer(PortletDefinition portletDef) {
        // Ids are tested one by one with equals, so only an exact, case-sensitive match selects a
        // branch, and the first match wins.
        String type = portletDef.getType();
    	// Only the deployment status portlet uses the server id.
    	String serverId = portletDef.getServerId();
        if (type.equals(PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET.getId())) {
            // An anonymous subclass whose only change is the localized MMC heading for the
            // application column.
            return new DeploymentStatusPortlet(getConsoleModule(), portletDef, PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET, serverId) {
                @Override
                protected String getApplicationColumnLabel() {
                    return dashboardMessages.applications();
                }

            };
        } else if (type.equals(MMCPortletDefinitionTypes.APPLICATION_STATUS.getId())) {
            return new ApplicationStatusPortlet(module, portletDef, MMCPortletDefinitionTypes.APPLICATION_STATUS);
        } else if (type.equals(MMCPortletDefinitionTypes.CLUSTER_APPLICATION_STATUS.getId())) {
            return new ClusterApplicationStatusPortlet(module, portletDef, MMCPortletDefinitionTypes.CLUSTER_APPLICATION_STATUS);
        } else if( type.equals(MMCPortletDefinitionTypes.NODES_CONTROL_PORTLET.getId())) {
        	return new NodesControlPortlet(module, portletDef, MMCPortletDefinitionTypes.NODES_CONTROL_PORTLET);
        } else if( type.equals(MMCPortletDefinitionTypes.CLUSTER_OVERVIEW_PORTLET.getId())) {
        	return new ClusterOverviewPortlet(module, portletDef, MMCPortletDefinitionTypes.CLUSTER_OVERVIEW_PORTLET);
        } else if (type.equals(MMCPortletDefinitionTypes.CLUSTER_METRIC_CHARTING_PORTLET.getId())) {
            // Only the metric charting portlet also needs the chart definition types held by the
            // base factory.
            return new ClusterMetricChartingPortlet(module, portletDef, MMCPortletDefinitionTypes.CLUSTER_METRIC_CHARTING_PORTLET, getChartDefinitionTypes());
        } else if( type.equals(MMCPortletDefinitionTypes.CLUSTER_STATUS.getId())) {
        	return new ClusterStatusPortlet(module, portletDef, MMCPortletDefinitionTypes.CLUSTER_STATUS);
        }

        // Any id not matched above, including the base portlet types, is built by the parent
        // factory.
        return super.createRenderer(portletDef);
    }

}
