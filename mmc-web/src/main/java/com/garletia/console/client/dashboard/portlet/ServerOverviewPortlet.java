/*
 * Dashboard portlet that shows one server's OS name and version, last restart, uptime, VM vendor
 * and server groups. The constructor creates the value labels and panels with fixed DOM ids and an
 * "N/A" placeholder. getRenderPanel lays them out beside their captions in a collapsible field set
 * and starts a loader. The loader's proxy first gets an XSRF token, then asks the server service
 * for the overview, and setTableValues writes the result into the widgets. doRefresh reruns that
 * loader, so getRenderPanel must run before any refresh.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.BaseLoader;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.DashboardConstants;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.mmc.Server;

import java.util.Map;

import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ServerOverviewPortlet extends AbstractDashboardPortlet implements ServerDashboardPortlet {

    private Label vmVendor;
    private Label uptimeLabel;
    private Label startTimeLabel;
    private Label osNameLabel;
    private Label osVersionLabel;
    private FlowPanel deploymentContainer;
    private FlowPanel groupsContainer;
    private BaseLoader loader;

    /**
     * Shared by all instances because it is static; GWT.create supplies the localized caption
     * strings used for every row label.
     */
    private final static DashboardConstants dashboardConstanst = GWT.create(DashboardConstants.class);

    @Override
    public int getHeight() {
        return -1;
    }

    /**
     * Widgets are built here rather than at render time so they exist before setTableValues writes
     * into them. Each gets a stable element id.
     */
    public ServerOverviewPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType, String serverId) {
        super(consoleModule, portletDefinition, portletDefinitionType, serverId);
        setHeaderVisible(false);
        vmVendor = getDefaultLabel("SERVER_OVERVIEW_PORTLET_VM_VENDOR_ID");
        uptimeLabel = getDefaultLabel("SERVER_OVERVIEW_PORTLET_UPTIME_ID");
        startTimeLabel = getDefaultLabel("SERVER_OVERVIEW_PORTLET_LAST_RESTART_ID");
        osNameLabel = getDefaultLabel("SERVER_OVERVIEW_PORTLET_SERVER_OS_ID");
        osVersionLabel = getDefaultLabel("SERVER_OVERVIEW_PORTLET_OS_VERSION_ID");
        deploymentContainer = getDefaultFlowPanel("SERVER_OVERVIEW_PORTLET_DEPLOYMENT_GROUP_ID");
        groupsContainer = getDefaultFlowPanel("SERVER_OVERVIEW_PORTLET_LABEL_SERVER_GROUP_ID");
    }

    /**
     * Adds the caption and value pairs in a fixed order: OS, OS version, last restart, uptime, VM
     * vendor, then any subclass rows, then server groups.
     */
    @Override
    protected ContentPanel getRenderPanel() {
        ContentPanel contentPanel = super.getRenderPanel();
        final FieldSet summaryFieldSet = new FieldSet();
        summaryFieldSet.setHeadingHtml(dashboardConstanst.overview());
        summaryFieldSet.setCollapsible(true);
        LayoutContainer c = getTableDataContainer(8);

        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.serverOS(), "SERVER_OVERVIEW_PORTLET_LABEL_SERVER_OS_ID"));
        c.add(osNameLabel);
        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.osVersion(), "SERVER_OVERVIEW_PORTLET_LABEL_OS_VERSION_ID"));
        c.add(osVersionLabel);

        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.lastRestart(), "SERVER_OVERVIEW_PORTLET_LABEL_LAST_RESTART_ID"));
        c.add(startTimeLabel);
        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.uptime(), "SERVER_OVERVIEW_PORTLET_LABEL_UPTIME_ID"));
        c.add(uptimeLabel);
        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.vmVendor(), "SERVER_OVERVIEW_PORTLET_LABEL_VM_VENDOR_ID"));
        c.add(vmVendor);

        // Hook placed before the groups row, so rows a subclass adds appear between the VM vendor
        // and the server groups.
        appendSummaryFields(c);

        c.add(WidgetHelper.leftColumnLabel(dashboardConstanst.serverGroup(), "SERVER_OVERVIEW_PORTLET_SERVER_GROUP_ID"));
        // The groups panel is the last row and takes a wider cell than the single value labels
        // above it.
        c.add(groupsContainer, WidgetHelper.colspan(3));

        summaryFieldSet.add(c);
        contentPanel.add(summaryFieldSet);

        // Captured by the anonymous proxy below, so every load, including later refreshes, goes
        // through this same service stub.
        RemoteServerServiceAsync svc = getConsoleModule().getServerService();

        RpcProxy<Server> proxy = new RpcProxy<Server>() {
            protected void load(Object loadConfig, final AsyncCallback<Server> callback) {
                // The token is fetched and attached to the stub right before each call, so every
                // overview request carries a current XSRF token.
                XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                    public void onSuccess(XsrfToken xsrfToken) {
                        ((HasRpcToken) svc).setRpcToken(xsrfToken);
                        svc.getServerOverviewPortlet(getServerId(), new AbstractCallback<Server>(ServerOverviewPortlet.this) {
                            public void onCallSuccess(Server server) {
                                // The result is written straight into the widgets from this RPC
                                // callback.
                                setTableValues(server);
                            }
                        });
                    }
                });
            }
        };

        BeanModelReader reader = new BeanModelReader();
        // The loader is kept in a field because doRefresh calls load on it again.
        loader = new BaseLoader(proxy, reader);
        loader.load();

        return contentPanel;
    }

    /**
     * Empty by default; subclasses override it to add their own rows to the table container.
     */
    protected void appendSummaryFields(LayoutContainer c) {
    }

    @Override
    public String getRequiredPermission() {
        return null;
    }

    /**
     * Each list container is cleared and rebuilt on every load, so refreshes never pile up
     * entries. An empty or null list shows the localized "none" text.
     */
    protected void setTableValues(Server server) {
        RuntimeInformation runtime = server.getRuntimeInfo();

        deploymentContainer.clear();
        if (server.getDeployments() == null || server.getDeployments().size() == 0) {
            deploymentContainer.add(new Label(dashboardConstanst.none()));
        } else {
            // size is the 1-based position of the current entry. A comma label is added only while
            // it is below the list size, so three entries render as "A, B, C" with two separators.
            int size = 1;
            for (Map.Entry<String, String> entry : server.getDeployments().entrySet()) {
                // The link text is the map value and the history token is "deployment/" plus the
                // map key.
                deploymentContainer.add(new Hyperlink(entry.getValue(), "deployment/" + entry.getKey()));
                if (size < server.getDeployments().size()) {
                    deploymentContainer.add(new Label(", "));
                }
                ++size;
            }
        }
        groupsContainer.clear();
        if (server.getGroups() == null || server.getGroups().size() == 0) {
            groupsContainer.add(new Label(dashboardConstanst.none()));
        } else {
            int size = 1;
            for (ServerGroup g : server.getGroups()) {
                groupsContainer.add(new Label(g.getName()));
                if (size < server.getGroups().size()) {
                    groupsContainer.add(new Label(", "));
                }
                ++size;
            }
        }
        // With no runtime information the five labels keep whatever they showed before, which is
        // "N/A" on the first load.
        if (runtime != null) {
            osNameLabel.setText(runtime.getOsName());
            osVersionLabel.setText(runtime.getOsVersion());
            vmVendor.setText(runtime.getVmVendor());
            // The formatters' output goes through defaultIfNull, so a null result shows "N/A"
            // instead of an empty label.
            uptimeLabel.setText(defaultIfNull(CommonUIUtil.timestampToDisplaySize(runtime.getUptime())));
            startTimeLabel.setText(defaultIfNull(CommonUIUtil.longToDate(runtime.getStartTime())));
        }
    }

    private String defaultIfNull(String s) {
        if (s == null) {
            return "N/A";
        }
        return s;
    }

    /**
     * Reuses the loader created in getRenderPanel. Before the first render that field is still
     * null.
     */
    protected void doRefresh() {
        loader.load();
    }

    /**
     * Protected and final, so subclasses can create extra value labels, for example in
     * appendSummaryFields, with the same placeholder and an explicit element id.
     */
    protected final Label getDefaultLabel(String id) {
        Label result = new Label("N/A");
        result.getElement().setId(id);
        return result;
    }

    private FlowPanel getDefaultFlowPanel(String id) {
        // An InlineFlowPanel is used so that entries and comma separators sit on one line.
        FlowPanel result = new InlineFlowPanel();
        result.getElement().setId(id);
        return result;
    }

}
