/*
 * Shows the applications page for one cluster. showPage builds a two-column portal holding a
 * deployment-status portlet and a cluster-application-status portlet, both created by the console
 * module's portlet factory and scoped to the cluster's ID. The two portlets are kept in fields
 * that a repeating timer, scheduled at the end of showPage, refreshes once per refresh interval.
 * Dropping a portlet calls recalculateAndSavePosition.
 */
package com.garletia.mmc.client.cluster.applications;

import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.PortalEvent;
import com.extjs.gxt.ui.client.widget.custom.Portal;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.Timer;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.DeploymentStatusPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.client.dashboard.portlet.ClusterApplicationStatusPortlet;
import com.garletia.mmc.client.dashboard.portlet.MMCPortletDefinitionTypes;

import java.util.List;

import org.mule.galaxy.ee.common.panel.AbstractDashboardPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

public class ClusterApplicationsPanel extends AbstractDashboardPanel {

    private final AbstractConsoleModule consoleModule;
    private ClusterData cluster;
    private ErrorPanel errorPanel;

    private AbstractDashboardPortlet applications;
    private AbstractDashboardPortlet deployments;

    public ClusterApplicationsPanel(AbstractConsoleModule consoleModule, ClusterData cluster, ErrorPanel errorPanel) {
        this.consoleModule = consoleModule;
        this.cluster = cluster;
        this.errorPanel = errorPanel;
    }

    public AbstractConsoleModule getConsoleModule() {
        return consoleModule;
    }

    public ClusterData getCluster() {
        return cluster;
    }

    public ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    /**
     * Casts the stored portlets to their concrete types, which relies on the factory returning
     * those types for the two definition types; it must run only after showPage has set both
     * fields.
     */
    private Timer portletRefreshTimer = new Timer() {
        @Override
        public void run() {
            DeploymentStatusPortlet deploymentsPortlet = (DeploymentStatusPortlet) deployments;
            deploymentsPortlet.refresh();
            ClusterApplicationStatusPortlet applicationsPortlet = (ClusterApplicationStatusPortlet) applications;
            applicationsPortlet.refresh();
        }
    };

    @Override
    public void showPage(List<String> params) {
        panel.clear();

        LabelField clusterNameLabel = new LabelField();
        clusterNameLabel.setValue("Cluster Applications");
        clusterNameLabel.setStyleName("field-title");
        panel.add(clusterNameLabel);

        // Replaces the inherited portal on each call, and each of the two columns gets half the
        // width.
        portal = new Portal(getDefaultNumColumn());
        portal.setBorders(false);
        portal.setSpacing(5);
        portal.setColumnWidth(0, 0.5);
        portal.setColumnWidth(1, 0.5);

        portal.addListener(Events.Drop, new Listener<PortalEvent>() {
            public void handleEvent(PortalEvent pe) {
                recalculateAndSavePosition();
            }
        });

        panel.add(portal);

        // The type selects the portlet kind from the factory, and the cluster ID limits the
        // portlet to this cluster.
        PortletDefinition deploymentDefinition = new PortletDefinition();
        deploymentDefinition.setType(MMCPortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET.getId());
        deploymentDefinition.setClusterId(cluster.getId());
        deployments = consoleModule.getDashboardPortletFactory().createRenderer(deploymentDefinition);
        // Fixed in place, so users can neither close nor configure these portlets.
        deployments.setCloseable(false);
        deployments.setConfigurable(false);
        deployments.render();
        // Index 0 of column 0; the applications portlet goes to index 0 of column 1, so the two
        // sit side by side.
        portal.insert(deployments, 0, 0);

        PortletDefinition applicationDefinition = new PortletDefinition();
        applicationDefinition.setType(MMCPortletDefinitionTypes.CLUSTER_APPLICATION_STATUS.getId());
        applicationDefinition.setClusterId(cluster.getId());
        applications = consoleModule.getDashboardPortletFactory().createRenderer(applicationDefinition);
        applications.setCloseable(false);
        applications.setConfigurable(false);
        applications.render();
        portal.insert(applications, 0, 1);

        // With the 60000 returned below, both portlets refresh every 60 seconds, and the first
        // timed refresh comes one full interval after the page is shown.
        portletRefreshTimer.scheduleRepeating(getRefreshInterval());
    }

    protected ToolBar createToolbar() {
        return null;
    }

    @Override
    protected int getRefreshInterval() {
        return 60000;
    }

    @Override
    protected AbstractDashboardPortlet getRenderedPortlet(
            PortletDefinition portletDef) {
        return null;
    }

}
