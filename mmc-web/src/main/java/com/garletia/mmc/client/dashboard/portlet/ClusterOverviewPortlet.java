/*
 * Shows a collapsible summary of one cluster on the dashboard: the time it last restarted and the
 * names of its server groups. The constructor takes the cluster id from the portlet definition and
 * builds the value widgets, so getRenderPanel can place them in a table and start the first load.
 * Each load asks the remote MMC service for the cluster's data, and the success handler writes it
 * straight into those widgets through setTableValues. doRefresh reruns the same loader, which
 * exists only once getRenderPanel has run, and subclasses can add rows through
 * appendSummaryFields.
 */
package com.garletia.mmc.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.BaseLoader;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.ServerDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ClusterOverviewPortlet extends AbstractDashboardPortlet implements ServerDashboardPortlet {

    private Label startTimeLabel;
    private FlowPanel groupsContainer;
    private BaseLoader<ClusterData> loader;
    private String clusterId;
    private static final DashboardConstants dashboardConstants = GWT.create(DashboardConstants.class);

    @Override
    public int getHeight() {
        return -1;
    }

    public ClusterOverviewPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType) {
        super(consoleModule, portletDefinition, portletDefinitionType);
        // The cluster id is read once here, so every later load and refresh queries this same
        // cluster.
        this.clusterId = portletDefinition.getClusterId();
        setHeaderVisible(false);
        
        // Both value widgets exist before rendering, so they show the "N/A" placeholder or nothing
        // until the first successful load replaces them; the DOM ids let them be found by id.
        startTimeLabel = getDefaultLabel("CLUSTER_OVERVIEW_PORTLET_LAST_RESTART_ID");
        groupsContainer = getDefaultFlowPanel("CLUSTER_OVERVIEW_PORTLET_LABEL_SERVER_GROUP_ID");
    }

    @Override
    protected ContentPanel getRenderPanel() {
        ContentPanel contentPanel = super.getRenderPanel();

        // Cluster overview
        FieldSet summaryFieldSet = new FieldSet();
        summaryFieldSet.setHeadingHtml(dashboardConstants.overview());
        summaryFieldSet.setCollapsible(true);

        LayoutContainer c = getTableDataContainer(8);
        // Each row is added as a left-column caption followed by its value widget, so the order of
        // the add calls sets the layout.
        c.add(WidgetHelper.leftColumnLabel(dashboardConstants.lastRestart(), "CLUSTER_OVERVIEW_PORTLET_LABEL_LAST_RESTART_ID"));
        c.add(startTimeLabel);

        // Rows added by subclasses land after the restart row and before the server-group row.
        appendSummaryFields(c);
        
        c.add(WidgetHelper.leftColumnLabel(dashboardConstants.serverGroup(), "CLUSTER_OVERVIEW_PORTLET_SERVER_GROUP_ID"));
        // The groups panel spans three columns, which gives a long comma-separated list room.
        c.add(groupsContainer, WidgetHelper.colspan(3));

        summaryFieldSet.add((Widget) c);
        contentPanel.add((Widget) summaryFieldSet);

        final RemoteMmcServiceAsync svc = getConsoleModule().getServerService();
        RpcProxy<ClusterData> proxy = new RpcProxy<ClusterData>() {
            protected void load(Object loadConfig, final AsyncCallback<ClusterData> callback) {
                // The success handler fills the widgets directly from the returned ClusterData
                // instead of going through the loader callback; failure handling is left to
                // AbstractCallback, which gets this portlet as its owner.
                svc.getClusterOverviewPortlet(clusterId, new AbstractCallback<ClusterData>(ClusterOverviewPortlet.this) {
                    @Override
                    public void onCallSuccess(ClusterData cluster) {
                        setTableValues(cluster);
                    }
                });
            }
        };
        BeanModelReader reader = new BeanModelReader();
        // Kept in a field because doRefresh calls load on it again.
        loader = new BaseLoader(proxy, (DataReader) reader);
        // Starts the first fetch as soon as the panel is built.
        loader.load();

        return contentPanel;
    }

    /**
     * Empty by default, so this portlet shows only the restart time and the groups.
     */
    protected void appendSummaryFields(LayoutContainer c) {
    }

    @Override
    public String getRequiredPermission() {
        return "APPLICATION_VIEW";
    }

    protected void setTableValues(ClusterData cluster) {
    	
    	// Cleared first so that each refresh replaces the group list instead of appending to it.
    	groupsContainer.clear();
        if(cluster.getGroups() == null || cluster.getGroups().size()==0) {
        	groupsContainer.add(new Label(dashboardConstants.none()));
        } else {
        	// size counts names written so far, starting at 1, so a separator follows every name
        	// except the last; groups A, B, C give the labels "A", ", ", "B", ", ", "C".
        	int size =  1;
        	for(ServerGroup g : cluster.getGroups()) {
        		groupsContainer.add(new Label(g.getName()));
	        	if(size < cluster.getGroups().size()) {
	        		groupsContainer.add(new Label(", "));
	        	}
	        	size++;
        	}
        }

        if (cluster != null) {
            // Formatted with GWT's medium date-time pattern for the current locale.
            String dateStr = DateTimeFormat.getMediumDateTimeFormat().format(cluster.getLastRestarted());

            startTimeLabel.setText(defaultIfNull(dateStr));
        }
    }

    /**
     * Falls back to the same "N/A" text the labels start with, so a missing value looks like one
     * that was never loaded.
     */
    private String defaultIfNull(String s) {
        if (s == null) {
            return "N/A";
        }

        return s;
    }

    @Override
    protected void doRefresh() {
        // Reruns the original proxy call, so a refresh takes the same path as the first load and
        // rewrites the labels.
        loader.load();
    }


    /**
     * Final and protected, so subclasses can build their own summary labels with the same
     * placeholder and DOM id.
     */
    protected final Label getDefaultLabel(String id) {
        final Label result = new Label("N/A");
        result.getElement().setId(id);
        return result;
    }

    private FlowPanel getDefaultFlowPanel(String id) {
        // Created as an InlineFlowPanel but returned as a FlowPanel, since callers only clear it
        // and add labels.
        final FlowPanel result = new InlineFlowPanel();
        result.getElement().setId(id);
        return result;
    }
}
