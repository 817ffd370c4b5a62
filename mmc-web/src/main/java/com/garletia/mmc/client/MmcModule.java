/*
 * Defines the MMC console module. It builds the top-level tabs and their pages according to the
 * user's permissions, creates and exports remote service proxies, adds administration menu items,
 * and exposes services and localized text bundles to the panels it creates. The tab index fields
 * are static and mutable: createPages rewrites several of them so that visible tabs are numbered
 * without gaps, and any code that reads them afterwards sees the renumbered values. The mmc proxy
 * is created lazily on first request, while the other proxies are created in createServices.
 */
package com.garletia.mmc.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.dashboard.AbstractDashboardMenuPanel;
import com.garletia.console.client.dashboard.AbstractQuickStartPanel;
import com.garletia.console.client.dashboard.DashboardPanel;
import com.garletia.console.client.security.GroupListPanel;
import com.garletia.console.client.security.ManageGroupsForm;
import com.garletia.mmc.client.applications.ApplicationMenuPanel;
import com.garletia.mmc.client.applications.ApplicationsListPanel;
import com.garletia.mmc.client.audit.AuditMenuPanel;
import com.garletia.mmc.client.dashboard.QuickStartPanel;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.flows.StopFlowAuditingPanel;
import com.garletia.mmc.client.rpc.RemoteApplicationService;
import com.garletia.mmc.client.rpc.RemoteApplicationServiceAsync;
import com.garletia.mmc.client.rpc.RemoteClusterApplicationService;
import com.garletia.mmc.client.rpc.RemoteClusterApplicationServiceAsync;
import com.garletia.mmc.client.rpc.RemoteMmcService;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.servers.ServerMenuPanel;
import com.garletia.mmc.client.ui.AdministrationConstants;
import com.garletia.mmc.client.ui.ApplicationConstants;
import com.garletia.mmc.client.ui.DeploymentConstants;
import com.garletia.mmc.client.ui.FlowConstants;
import com.garletia.mmc.client.ui.FlowMessages;
import com.garletia.mmc.client.ui.MmcModuleConstants;
import com.garletia.mmc.client.ui.ServerConstants;
import com.garletia.mmc.client.ui.ServerMessages;
import com.garletia.mmc.client.ui.ServiceConstants;

import org.mule.galaxy.ee.common.rpc.RemoteStatisticsService;
import org.mule.galaxy.ee.common.rpc.RemoteStatisticsServiceAsync;
import org.mule.galaxy.repository.rpc.RemoteRegistryService;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.web.client.PageManager;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.NavMenuItem;

public class MmcModule extends AbstractConsoleModule {
    /**
     * These fields are static and non-final. createPages overwrites SERVERS, DEPLOYMENTS, FLOWS
     * and AUDIT with the positions actually used, so until then they are only defaults; DASHBOARD
     * and ALERTS are not reassigned.
     */
    public static int DASHBOARD_TAB_INDEX = 0;
    public static int SERVERS_TAB_INDEX = 1;
    public static int DEPLOYMENTS_TAB_INDEX = 2;
    public static int FLOWS_TAB_INDEX = 3;
    public static int AUDIT_TAB_INDEX = 4;
    public static int ALERTS_TAB_INDEX = 5;

    /**
     * Created on demand by getMmcService, not in createServices, and null until the first call.
     */
    private RemoteMmcServiceAsync mmcService;
    /**
     * These four proxies are created and exported in createServices and stay null until it has
     * run.
     */
    private RemoteRegistryServiceAsync registryService;
    private RemoteApplicationServiceAsync applicationService;
    private RemoteClusterApplicationServiceAsync clusterApplicationService;
    private RemoteStatisticsServiceAsync statisticsService;

    /**
     * Localized text bundles are created once per class through GWT deferred binding and are
     * shared by all instances.
     */
    private static final ServerConstants serverConstants = GWT.create(ServerConstants.class);
    private static final ServerMessages serverMessages = GWT.create(ServerMessages.class);
    private static final ServiceConstants serviceConstants = GWT.create(ServiceConstants.class);
    private static final FlowConstants flowConstants = GWT.create(FlowConstants.class);
    private static final FlowMessages flowMessages = GWT.create(FlowMessages.class);
    private static final ApplicationConstants applicationConstants = GWT.create(ApplicationConstants.class);
    private static final DeploymentConstants deploymentConstants = GWT.create(DeploymentConstants.class);
    private static final AdministrationConstants adminConstants = GWT.create(AdministrationConstants.class);
    private static final MmcModuleConstants mmcModuleConstants = GWT.create(MmcModuleConstants.class);

    /**
     * Only forwards the alert module to AbstractConsoleModule.
     */
    public MmcModule(AlertModule alertModule) {
        super(alertModule);
    }

    /**
     * Creates the dashboard tab unconditionally, then one tab per held permission in a fixed
     * order: servers, deployments, applications, flows and flow analyzer. Each tab takes the next
     * free index. For example, a user with only READ_ITEM and FLOW_LIST gets dashboard 0,
     * deployments 1 and flows 2.
     */
    @Override
    protected void createPages() {
        PageManager pageManager = getPageManager();
        pageManager.createTab(DASHBOARD_TAB_INDEX, mmcModuleConstants.dashboard(), "dashboard", serverConstants.dashboard_TabTip(), "TAB_HEADER_DASHBOARD_ID");
        // The anonymous subclass supplies the dashboard and quick-start panels. It reads the
        // portlet factory and services from this module through MmcModule.this, so those must be
        // set before these methods run.
        AbstractDashboardMenuPanel dashpanel = new AbstractDashboardMenuPanel(getGalaxy(), DASHBOARD_TAB_INDEX) {
            @Override
            protected DashboardPanel getDashboardPanel() {
                return new DashboardPanel(this, MmcModule.this.getDashboardService(), MmcModule.this.getDashboardPortletFactory(), MmcModule.this.getDashboardPortletFactory().getDashboardMenuTypes());
            }

            @Override
            protected AbstractQuickStartPanel getQuickstartPanel() {
                return new QuickStartPanel(this, MmcModule.this.getMmcService());
            }
        };
        // The dashboard menu panel is initialized at once; unlike the other tabs, no
        // createPageInfo call registers a page for it here.
        dashpanel.init();
       
        // Tabs are numbered consecutively, counting only those the user is permitted to see
        int currentIndex = (DASHBOARD_TAB_INDEX + 1);
        // The servers tab is shown if the user has SERVER_VIEW either globally or for any group,
        // whereas the later tabs check only the global permission.
        if (getGalaxy().hasPermission("SERVER_VIEW") || getGalaxy().hasPermissionForAnyGroup("SERVER_VIEW")) {
            // Assigning the shared static index changes it for every reader. With SERVER_VIEW it
            // becomes 1; without it, the deployments tab takes index 1 instead.
            SERVERS_TAB_INDEX = currentIndex;
            pageManager.createTab(SERVERS_TAB_INDEX, mmcModuleConstants.servers(), "servers/all", serverConstants.servers_TabTip(), "TAB_HEADER_SERVERS_ID");
            pageManager.createPageInfo("servers", new ServerMenuPanel(this), SERVERS_TAB_INDEX);
            currentIndex++;
        }
        if (getGalaxy().hasPermission("READ_ITEM")) {
            DEPLOYMENTS_TAB_INDEX = currentIndex;
            pageManager.createTab(DEPLOYMENTS_TAB_INDEX, "Deployments", "deployments/all", deploymentConstants.deploy_TabTip(), "TAB_HEADER_DEPLOYMENTS_ID");
            pageManager.createPageInfo("deployments", new ApplicationMenuPanel(this), DEPLOYMENTS_TAB_INDEX);
            currentIndex++;
        }

        // The applications tab has no static index field and only consumes a slot of currentIndex.
        if (getGalaxy().hasPermission("APPLICATION_VIEW")) {
            pageManager.createTab(currentIndex, mmcModuleConstants.applications(), "applications", "List deployed applications per deployment", "TAB_HEADER_APPLICATIONS_ID");
            pageManager.createPageInfo("applications", new ApplicationsListPanel(this.mmcService, null), currentIndex);
            currentIndex++;
        }

        if (getGalaxy().hasPermission("FLOW_LIST")) {
            FLOWS_TAB_INDEX = currentIndex;
            pageManager.createTab(FLOWS_TAB_INDEX, mmcModuleConstants.flows(), "flowsByGroup/all", flowConstants.flows_TabTip(), "TAB_HEADER_FLOWS_ID");
            pageManager.createPageInfo("flows", new FlowMenuPanel(this), FLOWS_TAB_INDEX);
            currentIndex++;
        }
        if (getGalaxy().hasPermission("MANAGE_FLOW_AUDIT")) {
            AUDIT_TAB_INDEX = currentIndex;
            pageManager.createTab(AUDIT_TAB_INDEX, mmcModuleConstants.flowAnalyzer(), "audit/all", flowConstants.audit_TabTip(), "TAB_HEADER_AUDIT_ID");
            pageManager.createPageInfo("audit", new AuditMenuPanel(this), AUDIT_TAB_INDEX);
            // The final increment keeps the numbering rule uniform, although nothing reads
            // currentIndex afterwards.
            currentIndex++;
        }
    }

    /**
     * Calls the superclass first, then creates each of the four proxies through deferred binding
     * and exports it under its rpc path with exportService. The mmc proxy is left to
     * getMmcService.
     */
    @Override
    protected void createServices() {
        super.createServices();
        this.registryService = ((RemoteRegistryServiceAsync) GWT.create(RemoteRegistryService.class));
        exportService((ServiceDefTarget) this.registryService, "registry.rpc");

        this.applicationService = ((RemoteApplicationServiceAsync) GWT.create(RemoteApplicationService.class));
        exportService((ServiceDefTarget) this.applicationService, "applicationService.rpc");

        this.clusterApplicationService = ((RemoteClusterApplicationServiceAsync) GWT.create(RemoteClusterApplicationService.class));
        exportService((ServiceDefTarget) this.clusterApplicationService, "clusterApplicationService.rpc");

        this.statisticsService = ((RemoteStatisticsServiceAsync) GWT.create(RemoteStatisticsService.class));
        exportService((ServiceDefTarget) this.statisticsService, "statisticsService.rpc");
    }

    /**
     * Adds menu items only for permissions the user holds: user groups under the manage items, and
     * stopping flow audit under the utility items.
     */
    @Override
    protected void createAdministrationMenuItems() {
        AdministrationPanel adminPanel = getGalaxy().getAdministrationPanel();
        if (getGalaxy().hasPermission("MANAGE_GROUPS")) {
            // ManageGroupsForm receives getServerService, which creates the mmc proxy if it does
            // not exist yet.
            adminPanel.addManageMenuItem(new NavMenuItem(mmcModuleConstants.userGroups(), "groups", new GroupListPanel(adminPanel), new ManageGroupsForm(adminPanel, getServerService())));
        }
        if (getGalaxy().hasPermission("MANAGE_FLOW_AUDIT_ADMIN_FUNCTIONS")) {
            adminPanel.addUtilityMenuItem(new NavMenuItem(mmcModuleConstants.stopFlowAudit(), "stopFlowAudit", new StopFlowAuditingPanel(adminPanel, getMmcService())));
        }

    }

    @Override
    public RemoteRegistryServiceAsync getRegistryService() {
        return this.registryService;
    }

    public RemoteApplicationServiceAsync getApplicationService() {
        return this.applicationService;
    }

    public RemoteStatisticsServiceAsync getStatisticsService() {
        return this.statisticsService;
    }

    /**
     * Creates and exports the proxy on the first call and returns that same instance afterwards,
     * so every caller shares one mmc.rpc proxy.
     */
    public RemoteMmcServiceAsync getMmcService() {
        if (this.mmcService == null) {
            this.mmcService = ((RemoteMmcServiceAsync) GWT.create(RemoteMmcService.class));
            exportService((ServiceDefTarget) this.mmcService, "mmc.rpc");
        }
        return this.mmcService;
    }

    /**
     * Returns the same proxy as getMmcService, so both getters refer to one object.
     */
    @Override
    public RemoteMmcServiceAsync getServerService() {
        return getMmcService();
    }

    /**
     * The bundle getters return the class-wide instances created when the class is loaded.
     */
    public ServerConstants getServerConstants() {
        return serverConstants;
    }

    public ServerMessages getServerMessages() {
        return serverMessages;
    }

    public ServiceConstants getServiceConstants() {
        return serviceConstants;
    }

    public ApplicationConstants getApplicationConstants() {
        return applicationConstants;
    }

    public DeploymentConstants getDeploymentConstants() {
        return deploymentConstants;
    }

    public AdministrationConstants getAdministrationConstants() {
        return adminConstants;
    }

    public FlowConstants getFlowConstants() {
        return flowConstants;
    }

    public FlowMessages getFlowMessages() {
        return flowMessages;
    }

    /**
     * Replaces the proxy stored by createServices; if createServices runs afterwards, it
     * overwrites the value set here.
     */
    public void setClusterApplicationService(RemoteClusterApplicationServiceAsync clusterApplicationService) {
        this.clusterApplicationService = clusterApplicationService;
    }

    public RemoteClusterApplicationServiceAsync getClusterApplicationService() {
        return this.clusterApplicationService;
    }
}
