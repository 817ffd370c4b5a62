/*
 * Fills the dashboard's quick-start area with permission-gated entries: a server-registration item
 * that shows a discovered-server count, and a new-deployment item. After these, the superclass
 * adds its own items. All texts come from GWT-generated constants and messages bundles.
 */
package com.garletia.mmc.client.dashboard;

import com.extjs.gxt.ui.client.widget.Html;
import com.google.gwt.core.client.GWT;
import com.garletia.console.client.dashboard.AbstractDashboardMenuPanel;
import com.garletia.console.client.dashboard.AbstractQuickStartPanel;
import com.garletia.mmc.client.ui.DashboardConstants;
import com.garletia.mmc.client.ui.DashboardMessages;

import org.mule.galaxy.ee.common.rpc.RemoteDiscoveryServiceAsync;
import org.mule.galaxy.web.client.ui.ClickableImage;

public class QuickStartPanel extends AbstractQuickStartPanel {

    /**
     * GWT.create returns the generated localized implementation, shared as a static field by all
     * instances.
     */
    private static final DashboardConstants dashboardConstants = GWT.create(DashboardConstants.class);
    private static final DashboardMessages dashboardMessages = GWT.create(DashboardMessages.class);

    public QuickStartPanel(AbstractDashboardMenuPanel dashboardMenuPanel, RemoteDiscoveryServiceAsync discoveryService) {
    	// The messages bundle is also passed to the superclass.
    	super(dashboardMenuPanel, discoveryService, dashboardMessages);
    }

    @Override
    protected void initializeItems() {
        // The server item appears only with SERVER_REGISTER permission; serverStringValue is set
        // before addElement, and getDiscoveredCount runs only after the element exists.
        if (dashboardMenuPanel.getGalaxy().hasPermission("SERVER_REGISTER")) {
            serverStringValue = serverStringValue();
            addElement(new ClickableImage("images/dashboard/server-icon.png",
                    "discovery"), serverStringValue);
            getDiscoveredCount();
        }
        // With DEPLOYMENT_MODIFY permission, the deployment icon links to the "deployment/new"
        // target.
        if (dashboardMenuPanel.getGalaxy().hasPermission("DEPLOYMENT_MODIFY")) {
            addElement(new ClickableImage("images/dashboard/deployment-icon.png",
                    "deployment/new"), new Html(dashboardConstants.quickstartDeployments()));
        }
        //call up the tree
        super.initializeItems();
    }

    @Override
    protected String genericUserGuidText() {
        return dashboardConstants.quickstartHelp();
    }

	@Override
	protected String getQuickStartTitle() {
		return dashboardConstants.quickstartTitle();
	}

	@Override
	protected String getServerMessage(String num) {
		// The count arrives as a string and is inserted into the localized tip.
		return dashboardMessages.quickstartServerTip(num);
	}
}
