/*
 * Builds the detail page for one server. showPage fetches the server over RPC, then showServer
 * builds a content panel with an inline help area on top and a tab panel below. Some tabs appear
 * only with a permission, and the applications tab also needs a Mule 3+ standalone server.
 * tabNames is filled in the same order as the tabs, so ShowableTabListener can turn the second
 * path parameter into a tab. A repeating timer fetches the server again every 10 seconds and
 * enables or disables the tabs in onlinePanels by health status; hidePage stops it.
 */
package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.ReloadableTabPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.alert.RaisedAlertsListPanel;
import com.garletia.console.client.dashboard.BaseServerDashboardPanel;
import com.garletia.console.client.dashboard.portlet.DashboardPortlet;
import com.garletia.console.client.dashboard.portlet.DeploymentStatusPortlet;
import com.garletia.console.client.filesystem.FileBrowsePanel;
import com.garletia.console.client.server.AbstractServerInfoPanel;
import com.garletia.console.client.server.jmx.JMXBrowsePanel;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.servers.application.ApplicationListPanel;
import com.garletia.mmc.client.servers.memory.MemoryPanel;
import com.garletia.mmc.client.servers.osresources.OSResourcePanel;
import com.garletia.mmc.client.servers.pool.PoolListPanel;
import com.garletia.mmc.client.servers.properties.PropertyListPanel;
import com.garletia.mmc.client.servers.threads.ThreadListPanel;
import com.garletia.mmc.client.ui.AlertsConstants;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.SecureShellDetails;
import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;
import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ShowableTabListener;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class ServerInfoPanel extends AbstractServerInfoPanel {
	
	/**
	 * Each tab name is recorded through addTab. selectTab hands the second path parameter to the
	 * tab listener, which also holds tabNames, so these strings are the values that can select a
	 * tab.
	 */
	private static final String SETTINGS_TAB_NAME = "settings";
	private static final String JMX_TAB_NAME = "jmx";
	private static final String OSRESOURCES_TAB_NAME = "osresources";
	private static final String PROPERTIES_TAB_NAME = "properties";
	private static final String FILES_TAB_NAME = "files";
	private static final String POOLS_TAB_NAME = "pools";
	private static final String THREADS_TAB_NAME = "threads";
	private static final String MEMORY_TAB_NAME = "memory";
	private static final String ALERTS_TAB_NAME = "alerts";
    private static final String APPLICATIONS_TAB_NAME = "applications";
    private static final String DASHBOARD_TAB_NAME = "dashboard";
	
	private MmcModule mmcModule;
	/**
	 * Path parameters from showPage: index 0 is the server id and index 1, if present, a tab name.
	 */
	private List<String> params;
	private ServerSettingsPanel serverSettingsPanel;
	private BaseServerDashboardPanel serverDashboardPanel;
	/**
	 * Kept parallel to the items of tabPanel: the name at index i belongs to the tab at index i.
	 * showServer rebuilds it with the tabs.
	 */
	private List<String> tabNames;
	/**
	 * Null until the first showServer, so selectTab does nothing before the page is built.
	 */
	private ShowableTabListener tabListener;

	/**
	 * Id of the server now shown. hidePage sets it to null, so a later showPage for the same id
	 * loads the page again instead of only switching tab.
	 */
	private String serverId;
	private Server server;
	private final ServerMenuPanel menuPanel;
	private TabPanel tabPanel;
	private TabItem settingsTabItem;
	public static final ServerConstants serverStrings = GWT.create(ServerConstants.class);
	public static String SERVER_PANEL_LABEL = serverStrings.serverDetails();
	private ContentPanel contentPanel;
	private InlineHelpPanel currentHelp;
	/**
	 * Tabs that need a live server. They are disabled while health is "fail" or "Unknown". Alerts
	 * and settings are left out, so they stay usable when the server is down.
	 */
	private List<TabItem> onlinePanels = new ArrayList<TabItem>(); 
	/**
	 * Enabled only when the fetched server has secure shell details; onHealthUpdate sets this on
	 * each health update that has a health record.
	 */
	private final TabItem sshTabItem = new TabItem("SSH");
	private static final AlertsConstants alertsMessages = GWT.create(AlertsConstants.class);
	
	public ServerInfoPanel(ServerMenuPanel menuPanel) {
		this.menuPanel = menuPanel;
		this.mmcModule = menuPanel.getMmcModule();
		this.tabNames = new ArrayList<String>();
	}
	
    /**
     * Each run gets a fresh XSRF token and sets it on the service before calling getServer, so
     * every refresh carries its own token. showPage schedules this every 10000 ms.
     */
    private Timer serverRefreshTimer = new Timer() {
        @Override
        public void run() {
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                
                @Override
                public void onSuccess(XsrfToken xsrfToken) {
                    RemoteServerServiceAsync serverService = menuPanel.getMmcModule().getMmcService();
                    ((HasRpcToken)serverService).setRpcToken(xsrfToken);
                    serverService.getServer(serverId, new AbstractCallback<Server>(menuPanel) {
                        @Override
                        public void onCallSuccess(Server s) {
                            serverDashboardPanel.updateServerStatus(s);
                            // The settings panel is refreshed only while its tab is selected;
                            // otherwise the new data reaches it only through the dashboard and
                            // health updates.
                            if (ServerInfoPanel.this.tabPanel.getSelectedItem()==settingsTabItem)
                                ServerInfoPanel.this.serverSettingsPanel.refresh(s);
                            onHealthUpdate(s);
                        }
                    });
                }
            });            
        }
    };
    private RaisedAlertsListPanel alertsPanel;

	
    /**
     * If the first parameter matches the server already shown, only the tab selection changes and
     * nothing is fetched. For example, ["42", "memory"] while server 42 is shown just passes
     * "memory" to the tab listener. With empty params the previous serverId is kept and fetched
     * again.
     */
    public void showPage(List<String> params) {
        this.params = params;
        if (params.size()>0) {
            String nextId = (String) params.get(0);
            if (nextId.equals(serverId)) {
                selectTab();
                return;
            } else {
                serverId = nextId;
            }
        }
        // The old page is removed at once; the new one is added only when the asynchronous fetch
        // succeeds.
        this.panel.clear();
        
        menuPanel.getMmcModule().getMmcService().getServer(serverId, new AbstractCallback<Server>(menuPanel) {
            public void onCallSuccess(Server s) {
                server = s;
                showServer();
                onHealthUpdate(s);
            }
            
            // A missing server sends the user to "servers/all" with a message; any other error
            // goes to the callback's normal failure handling.
            public void onCallFailure(Throwable exception) {
                if (exception instanceof ItemNotFoundException) {
                    menuPanel.getMmcModule().getGalaxy().setMessageAndGoto("servers/all", serverStrings.specifiedServerDoesNotExist());
                } else {
                    super.onFailure(exception);
                }
            }
        });
        
        // A GWT Timer cancels any earlier schedule when it is scheduled again, so repeated
        // showPage calls do not stack refreshes.
        serverRefreshTimer.scheduleRepeating(10000);
    }
    
    public void hidePage() {
        super.hidePage();

        if (tabListener != null) {
            tabListener.hidePage();
        }
        // Cleared so that the next showPage always rebuilds the page, even for the same id.
        serverId = null;
        serverRefreshTimer.cancel();
    }

    @SuppressWarnings("deprecation")
    public void showServer() {

        // Every call creates new panels and new tabNames and onlinePanels lists, so the indexes of
        // names and tabs start together from zero.
        contentPanel = new FullContentPanel();
        contentPanel.setHeadingHtml(SERVER_PANEL_LABEL + ": " + this.server.getName());

        tabPanel = new ReloadableTabPanel();
        tabNames = new ArrayList<String>();
        onlinePanels = new ArrayList<TabItem>();
        tabPanel.addStyleName("x-tab-panel-header_sub1");
        tabPanel.setAutoHeight(true);

        currentHelp = new InlineHelpPanel(serverStrings.servers_Details_Settings_Tip(), 25);
        contentPanel.add(currentHelp);

        
        // The deployment status portlet is shown only if the base rules allow it and the server is
        // Mule 3 or later and standalone; all other portlets follow the base rules unchanged.
        serverDashboardPanel = new BaseServerDashboardPanel(menuPanel.getMmcModule(), server, menuPanel)
        {
            @Override
            protected boolean isPortletAllowed(DashboardPortlet portlet) {
                boolean allowed = super.isPortletAllowed(portlet);
                
                if ( portlet instanceof DeploymentStatusPortlet ){
                    return allowed && ServerInfoPanel.this.server.isAtLeastMule3() && ServerInfoPanel.this.server.isStandalone();
                }
                
                return allowed;
            }
        };
        
        final TabItem dashboardTabItem = new TabItem(serverStrings.dashboard());
        dashboardTabItem.add(serverDashboardPanel);
        // Each tab's Select listener calls setHelp to swap the help text above the tabs to match
        // that tab.
        dashboardTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(mmcModule.getServerConstants().servers_Tip()));
            }
        });
        // The dashboard is always added first, so it is the tab selected at index 0 when no tab
        // name is given.
        this.addTab(DASHBOARD_TAB_NAME, dashboardTabItem);
        onlinePanels.add(dashboardTabItem);
		
        // The applications tab needs all three: Mule 3 or later, a standalone server and the
        // APPLICATION_VIEW permission.
        if (this.server.isAtLeastMule3() && this.server.isStandalone() && mmcModule.getGalaxy().hasPermission("APPLICATION_VIEW")) {
            ApplicationListPanel applicationsPanel =
                    new ApplicationListPanel(mmcModule.getGalaxy(), serverId, mmcModule.getApplicationService(), menuPanel);

            final TabItem applicationsTabItem = new TabItem(serverStrings.applications());
            applicationsTabItem.add(applicationsPanel);
            applicationsTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent be) {
                    setHelp(new InlineHelpPanel(mmcModule.getServerConstants().servers_Details_Applications_Tip()));
                }
            });

            this.addTab(APPLICATIONS_TAB_NAME, applicationsTabItem);
            onlinePanels.add(applicationsTabItem);
        }

        if (mmcModule.getGalaxy().hasPermission("VIEW_ALERTS")) {
            // Stored in a field so getAlertsPanel can return it. It stays null when the user lacks
            // VIEW_ALERTS.
            this.alertsPanel = new RaisedAlertsListPanel(
                    this.menuPanel, mmcModule.getAlertModule(),
                    server);
            final TabItem alertTabItem = new TabItem(serverStrings.alerts());
            alertTabItem.add(alertsPanel);
            alertTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent be) {
                    setHelp(new InlineHelpPanel(alertsMessages.tip()));
                }
            });

            // Not added to onlinePanels, so the alerts tab stays enabled when the server is
            // unhealthy.
            this.addTab(ALERTS_TAB_NAME, alertTabItem);
        }

        MemoryPanel memoryPanel = new MemoryPanel(this.menuPanel, server);
        final TabItem memoryTabItem = new TabItem(serverStrings.memory());
        memoryTabItem.add(memoryPanel);
        memoryTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(serverStrings.servers_Details_Memory_Tip(), 20));
            }
        });
        this.addTab(MEMORY_TAB_NAME, memoryTabItem);
        onlinePanels.add(memoryTabItem);

        if (mmcModule.getGalaxy().hasPermission("SERVER_THREADS_VIEW")) {
            ThreadListPanel threadsPanel = new ThreadListPanel(this.menuPanel, this.server);
            final TabItem threadsTabItem = new TabItem(serverStrings.threads());
            threadsTabItem.add(threadsPanel);
            threadsTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent be) {
                    setHelp(new InlineHelpPanel(serverStrings.servers_Details_Threads_Tip(), 23));
                }
            });
            this.addTab(THREADS_TAB_NAME, threadsTabItem);
            onlinePanels.add(threadsTabItem);
        }

        PoolListPanel poolsPanel = new PoolListPanel(this.menuPanel, serverId);
        final TabItem poolsTabItem = new TabItem(serverStrings.pools());
        poolsTabItem.add(poolsPanel);
        poolsTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(serverStrings.servers_Details_Pools_Tip()));
            }
        });
        this.addTab(POOLS_TAB_NAME, poolsTabItem);
        onlinePanels.add(poolsTabItem);

        if (mmcModule.getGalaxy().hasPermission("SERVER_FILES_VIEW")) {
            FileBrowsePanel fileBrowsePanel =
                    new FileBrowsePanel(server, menuPanel, mmcModule.getGalaxy(), mmcModule.getFileService());
            final TabItem fileBrowseTabItem = new TabItem(serverStrings.files());
            fileBrowseTabItem.add(fileBrowsePanel);
            fileBrowseTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent be) {
                    setHelp(new InlineHelpPanel(serverStrings.servers_Details_Files_Tip(), 26));
                }
            });
            this.addTab(FILES_TAB_NAME, fileBrowseTabItem);
            onlinePanels.add(fileBrowseTabItem);
        }

        PropertyListPanel propertiesPanel =
                new PropertyListPanel(this.menuPanel, server);
        final TabItem propertiesTabItem = new TabItem(serverStrings.properties());
        propertiesTabItem.add(propertiesPanel);
        propertiesTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(serverStrings.servers_Details_Properties_Tip()));
            }
        });
        this.addTab(PROPERTIES_TAB_NAME, propertiesTabItem);
        onlinePanels.add(propertiesTabItem);

        OSResourcePanel osResourcesPanel = new OSResourcePanel(this.menuPanel, server);
        final TabItem osResourceTabItem = new TabItem(serverStrings.osResources());
        osResourceTabItem.add(osResourcesPanel);
        osResourceTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(serverStrings.servers_Details_OSResources_Tip(), 20));
            }
        });
        this.addTab(OSRESOURCES_TAB_NAME, osResourceTabItem);
        onlinePanels.add(osResourceTabItem);

        JMXBrowsePanel jmxBrowsePanel = new JMXBrowsePanel(menuPanel.getMmcModule().getMmcService(), serverId);
        final TabItem jmxTabItem = new TabItem(serverStrings.jmx());
        jmxTabItem.add(jmxBrowsePanel);
        jmxTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(serverStrings.servers_Details_JMX_Tip()));
            }
        });
        this.addTab(JMX_TAB_NAME, jmxTabItem);
        onlinePanels.add(jmxTabItem);

        // The settings tab is added last and is not in onlinePanels; showOnlinePanel moves the
        // selection here when it disables the other tabs.
        this.serverSettingsPanel = new ServerSettingsPanel(this, this.menuPanel, server);
        
        settingsTabItem = new TabItem(serverStrings.settings());
        settingsTabItem.add(serverSettingsPanel);
        settingsTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(serverStrings.servers_Details_Settings_Tip()));
            }
        });
        this.addTab(SETTINGS_TAB_NAME, settingsTabItem);

        // The listener gets the base path "server/<id>" together with the current params and the
        // tab names, so it can link tab changes to the page path.
        this.tabListener = new ShowableTabListener(this.tabPanel, this.menuPanel, "server/" + serverId, this.params, this.tabNames);
        this.tabPanel.addListener(Events.Select, this.tabListener);

        // A tab is selected before tabPanel is added to the content panel, so the page first shows
        // the tab the path asks for.
        selectTab();

        contentPanel.add(tabPanel);

        panel.add(contentPanel);
	}
	
    /**
     * The tab and its name must be added together to keep tabPanel and tabNames aligned by index.
     */
    private void addTab(String tabName, TabItem tabItem) {
        this.tabPanel.add(tabItem);
        this.tabNames.add(tabName);
    }
	
    /**
     * Refreshes the listener's params first, so a tab change while the same server is shown uses
     * the latest path.
     */
    private void selectTab() {
        if (this.tabListener != null) {

            this.tabListener.setParams(this.params);
            if (this.params.size() > 1) {
                String tabName = this.params.get(1);
                this.tabListener.showTab(tabName);
            } else {
                // With no tab name in the path, the first tab, the dashboard, is selected.
                this.tabPanel.setSelection((TabItem)this.tabPanel.getItem(0));
            }
        }
    }
    
    /**
     * No health record is treated like a failed server. "fail" or "Unknown" disables the online
     * tabs and "ok" enables them. Any other status leaves the tab state as it is. A missing health
     * record returns before the SSH tab is updated.
     */
    private void onHealthUpdate(Server s) {

        ServerHealth h = s.getHealth();
        if(h == null) {
            showOnlinePanel();
            return;
        }

        if("fail".equals(h.getLastStatus()) || "Unknown".equals(h.getLastStatus())) {
                showOnlinePanel();
        } else if ("ok".equals(h.getLastStatus())) {
            toggleTabItems(true);
        }
        
        SecureShellDetails secureShellDetails = s.getSecureShellDetails();
        sshTabItem.setEnabled(secureShellDetails != null);
    }

    private void showOnlinePanel() {
        // If the selected tab is about to be disabled, the selection moves to settings first, so a
        // disabled tab is not left showing.
        if (onlinePanels.contains(tabPanel.getSelectedItem())) {
            tabPanel.setSelection(settingsTabItem);
        }
        toggleTabItems(false);
    }

    /**
     * Returns null until showServer has created the settings panel.
     */
    public FlowPanel getSummaryPanel() {
        return serverSettingsPanel;
    }

    private void toggleTabItems(boolean value) {
        // Passes every tab in onlinePanels with true when the server is healthy and false
        // otherwise.
        WidgetUtil.setComponentState(onlinePanels, value);

    }

    private void setHelp(InlineHelpPanel helpPanel) {
        // The new help panel goes in at index 0, so it stays above the tab panel. layout(true)
        // forces the content panel to arrange its children again after the swap.
        this.contentPanel.remove(currentHelp);
        currentHelp = helpPanel;
        this.contentPanel.insert(helpPanel, 0);
        this.contentPanel.layout(true);
    }

    public ContentPanel getContentPanel() {
        return contentPanel;
    }

    public void setContentPanel(ContentPanel contentPanel) {
        this.contentPanel = contentPanel;
    }

    /**
     * Null when the alerts tab was not built because the user lacks VIEW_ALERTS.
     */
    public RaisedAlertsListPanel getAlertsPanel()
    {
        return this.alertsPanel;
    }
}
