/*
 * Base class for console client modules: initialize stores the galaxy, creates the dashboard and
 * file RPC proxies, then lets subclasses build pages and administration menu items, in that order.
 * Subclasses supply the server and registry services and the two creation hooks, and use addTab
 * and getPageManager to register pages. The chart and portlet factories are plain properties set
 * from outside.
 */
package com.garletia.console.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.dashboard.RemoteDashboardService;
import com.garletia.console.client.dashboard.RemoteDashboardServiceAsync;
import com.garletia.console.client.dashboard.portlet.DashboardPortletFactory;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;

import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.charts.ChartImageFactory;
import org.mule.galaxy.ee.common.charts.config.ChartConfigurationFactory;
import org.mule.galaxy.ee.common.rpc.RemoteFileService;
import org.mule.galaxy.ee.common.rpc.RemoteFileServiceAsync;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.GalaxyModule;
import org.mule.galaxy.web.client.PageManager;

public abstract class AbstractConsoleModule implements GalaxyModule {

    private ConsoleGalaxy galaxy;
    
    private RemoteDashboardServiceAsync dashboardService;
    private RemoteFileServiceAsync fileService;
    private AlertModule alertModule;
    private ChartImageFactory chartImageFactory;
    private ChartConfigurationFactory chartConfigurationFactory;
    private DashboardPortletFactory dashboardPortletFactory;
	private ChartDefinitionTypes chartDefinitionTypes;

    public AbstractConsoleModule(AlertModule alertModule) {
        this.alertModule = alertModule;
    }

    @Override
    public void initialize(Galaxy galaxy) {
        // The cast throws ClassCastException unless the host passes a ConsoleGalaxy; until this
        // line runs, getGalaxy and getPageManager have nothing to work with.
        this.galaxy = (ConsoleGalaxy)galaxy;

        // Services come first so that createPages and createAdministrationMenuItems in subclasses
        // can already use getDashboardService and getFileService, which return null before this
        // step.
        createServices();
        createPages();
        createAdministrationMenuItems();
    }
    
    @Override
    public final ConsoleGalaxy getGalaxy() {
        return galaxy;
    }

    public final AlertModule getAlertModule() {
        return alertModule;
    }

    public final RemoteDashboardServiceAsync getDashboardService() {
        return dashboardService;
    }

    public final RemoteFileServiceAsync getFileService() {
        return fileService;
    }

    /**
     * Abstract, unlike the file and dashboard services, so each subclass decides how its server
     * and registry proxies are created.
     */
    public abstract RemoteMmcServiceAsync getServerService();

    public abstract RemoteRegistryServiceAsync getRegistryService();

    public ChartImageFactory getChartImageFactory() {
        return chartImageFactory;
    }

    public void setChartImageFactory(ChartImageFactory chartImageFactory) {
        this.chartImageFactory = chartImageFactory;
    }

    public ChartConfigurationFactory getChartConfigurationFactory() {
        return chartConfigurationFactory;
    }

    public void setChartConfigurationFactory(ChartConfigurationFactory chartConfigurationFactory) {
        this.chartConfigurationFactory = chartConfigurationFactory;
    }

    public DashboardPortletFactory getDashboardPortletFactory() {
        return dashboardPortletFactory;
    }

    public void setDashboardPortletFactory(DashboardPortletFactory dashboardPortletFactory) {
        this.dashboardPortletFactory = dashboardPortletFactory;
    }

    /**
     * An override that skips this call leaves getDashboardService and getFileService returning
     * null.
     */
    protected void createServices() {
        // Create services
        dashboardService = (RemoteDashboardServiceAsync) GWT.create(RemoteDashboardService.class);
        exportService((ServiceDefTarget) dashboardService, "dashboard.rpc");
        
        fileService = (RemoteFileServiceAsync) GWT.create(RemoteFileService.class);
        exportService((ServiceDefTarget) fileService, "fileService.rpc");
    }

    protected final void exportService(ServiceDefTarget remoteServiceTarget, String entryPoint) {
        // The URL steps one level up from the module base: a base URL B ending in a slash and the
        // entry point dashboard.rpc give B + "../handler/dashboard.rpc", a handler directory
        // beside the module directory.
        remoteServiceTarget.setServiceEntryPoint(GWT.getModuleBaseURL()+"../handler/" + entryPoint);
    }

    protected abstract void createPages();

    protected abstract void createAdministrationMenuItems();
    
    
    protected final PageManager getPageManager() {
        // galaxy is null until initialize runs, so calling this earlier throws
        // NullPointerException.
        return galaxy.getPageManager();
    }

    protected final void addTab(Widget widget, String name, String token, String tooltip) {
        PageManager pageManager = getPageManager();
        // The tab index returned here is what ties the page registered under the token to the new
        // tab.
        int index = pageManager.createTab(name, token, tooltip);
        pageManager.createPageInfo(token, widget, index);
    }

	public void setChartDefinitionTypes(ChartDefinitionTypes chartDefinitionTypes) {
		this.chartDefinitionTypes = chartDefinitionTypes;
	}

	public ChartDefinitionTypes getChartDefinitionTypes() {
		return chartDefinitionTypes;
	}
}
