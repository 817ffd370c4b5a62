/*
 * Registers page tokens for the deployments tab with the Galaxy page manager. Two tokens show the
 * deployment list and two show the deployment form. Each widget is created once and shared by its
 * tokens. A page's getInstance makes its widget the panel's main content and returns this same
 * panel, so changing token swaps the content rather than building a new page.
 */
package com.garletia.mmc.client.applications;

import com.google.gwt.user.client.ui.Widget;
import com.garletia.mmc.client.MmcModule;

import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.PageManager;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

/**
 * The deployments tab: the list of deployments, and the form that creates or edits one.
 */
public class ApplicationMenuPanel extends MenuPanel {

    private final MmcModule mmcModule;

    public ApplicationMenuPanel(MmcModule mmcModule) {
        // The list and form are created after the superclass constructor, and their constructors
        // receive this panel.
        super(false);
        this.mmcModule = mmcModule;

        DeploymentListPanel deploymentListPanel = new DeploymentListPanel(mmcModule, this);
        DeploymentForm deploymentForm = new DeploymentForm(mmcModule, this);
        createPageInfo(DeploymentListPanel.PAGE_INFO_TOKEN, deploymentListPanel);
        createPageInfo("deployments", deploymentListPanel);
        createPageInfo("deployment/new", deploymentForm);
        createPageInfo("deployment/*", deploymentForm);
        setId("deploymentsTabBody");
    }

    public MmcModule getMmcModule() {
        return mmcModule;
    }

    public void createPageInfo(String token, final Widget composite) {
        final ApplicationMenuPanel aPanel = this;
        PageInfo page = new PageInfo(token, MmcModule.DEPLOYMENTS_TAB_INDEX) {
            // Returns null; the page manager is given the shared panel through getInstance
            // instead.
            public Widget createInstance() {
                return null;
            }

            public Widget getInstance() {
                aPanel.setMain(composite);
                return aPanel;
            }
        };

        PageManager pageManager = mmcModule.getGalaxy().getPageManager();
        pageManager.addPage(page);
    }
}
