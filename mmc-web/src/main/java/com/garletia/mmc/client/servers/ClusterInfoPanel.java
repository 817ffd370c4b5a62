/*
 * Displays a single cluster's page. showPage takes the cluster id from the first page parameter
 * and fetches the cluster asynchronously. On success, showServer builds a heading, an inline help
 * panel, and dashboard and applications tabs. A repeating timer then refetches the cluster every
 * 10 seconds until hidePage cancels it. The second page parameter, read through
 * ShowableTabListener, chooses the visible tab, and selecting a tab swaps the help panel through
 * setHelp.
 */
package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.ReloadableTabPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.client.alert.RaisedAlertsListPanel;
import com.garletia.console.client.server.AbstractServerInfoPanel;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.client.MmcModule;
import com.garletia.mmc.client.cluster.applications.ClusterApplicationsPanel;
import com.garletia.mmc.client.cluster.dashboard.ClusterDashboardPanel;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.Arrays;
import java.util.List;

import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ShowableTabListener;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class ClusterInfoPanel extends AbstractServerInfoPanel {

    private MmcModule mmcModule;
    private List<String> params;
    private ServerSettingsPanel serverSettingsPanel;
    private ClusterDashboardPanel clusterDashboardPanel;
    private List<String> tabNames;
    private ShowableTabListener tabListener;
    /**
     * Id of the cluster on screen. hidePage nulls it so that a later showPage does a full reload.
     */
    private String clusterId;
    private ClusterData cluster;
    private final ServerMenuPanel menuPanel;
    private TabPanel tabPanel;
    private TabItem settingsTabItem;
    /**
     * Static, so every instance shares it, and each constructor call overwrites it. The failure
     * callback in showPage reads it.
     */
    private static ServerConstants serverConstants;
    private ContentPanel contentPanel;
    private InlineHelpPanel currentHelp;
    public ClusterInfoPanel(ServerMenuPanel menuPanel) {
        this.menuPanel = menuPanel;
        this.mmcModule = menuPanel.getMmcModule();
        this.tabNames = Arrays.asList("dashboard", "applications");
        serverConstants = menuPanel.getMmcModule().getServerConstants();
    }

    @Override
    public void showPage(List<String> params) {
        this.params = params;
        // With an empty parameter list the id is left unchanged, and the page reloads whatever
        // clusterId already holds.
        if (params.size() > 0) {
            String nextId = params.get(0);
            // When the same cluster is requested again, only the tab selection changes. Nothing is
            // refetched and the timer is not rescheduled.
            if (nextId.equals(clusterId)) {
                selectTab();
                return;
            }
            clusterId = nextId;
        }
        // The panel is emptied before the request is sent. New content is added only by the
        // success callback, so the page stays blank until the cluster arrives.
        panel.clear();
        menuPanel.getMmcModule().getMmcService().getClusterById(clusterId,
                new AbstractCallback<ClusterData>(menuPanel) {
                    public void onCallSuccess(ClusterData cl) {
                        cluster = cl;
                        showServer();
                        onHealthUpdate(cl);
                    }

                    @Override
                    public void onCallFailure(Throwable exception) {
                        // An unknown cluster id sends the user to servers/all with a message. Any
                        // other failure goes to the default callback handling.
                        if (exception instanceof ItemNotFoundException) {
                            menuPanel.getMmcModule()
                                    .getGalaxy()
                                    .setMessageAndGoto("servers/all", serverConstants.specifiedServerDoesNotExist());
                        } else {
                            super.onFailure(exception);

                        }
                    }
                });
        // 10000 ms, so the timer refetches the cluster every 10 seconds. It is scheduled as soon
        // as the request is sent, not when the request returns.
        serverRefreshTimer.scheduleRepeating(10000);
    }

    @Override
    public void hidePage() {
        super.hidePage();

        if (tabListener != null) {
            tabListener.hidePage();
        }
        // Clearing the id stops a later showPage with the same id from taking the tab-only
        // shortcut, so the cluster is fetched again.
        clusterId = null;
        serverRefreshTimer.cancel();
    }

    /**
     * Each tick refetches the cluster held in clusterId and passes the result to onHealthUpdate.
     */
    private Timer serverRefreshTimer = new Timer() {
        public void run() {
            menuPanel.getMmcModule().getMmcService()
                    .getClusterById(clusterId, new AbstractCallback<ClusterData>(menuPanel) {
                        public void onCallSuccess(ClusterData cluster) {

                            if (tabPanel.getSelectedItem() == settingsTabItem) {

                            }
                            onHealthUpdate(cluster);
                        }
                    });
        }
    };
    private RaisedAlertsListPanel alertsPanel;

    /**
     * Must run only after cluster has been set, because the heading reads the cluster's name.
     */
    public void showServer() {
        this.contentPanel = new FullContentPanel();
        contentPanel.setHeadingHtml(serverConstants.CLUSTER_PANEL_LABEL() + cluster.getName());

        this.tabPanel = new ReloadableTabPanel();
        tabPanel.addStyleName("x-tab-panel-header_sub1");
        tabPanel.setAutoHeight(true);
        currentHelp = new InlineHelpPanel(serverConstants.servers_Details_Settings_Tip(), 25);
        contentPanel.add((Widget) currentHelp);
        // DashboardTab
        clusterDashboardPanel = new ClusterDashboardPanel(menuPanel.getMmcModule(), cluster, menuPanel) {
        };
        TabItem dashboardTabItem = new TabItem(serverConstants.dashboard());
        dashboardTabItem.add(clusterDashboardPanel);
        // Selecting this tab replaces the help panel with the cluster tip.
        dashboardTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(mmcModule.getServerConstants().clusters_Tip()));

            }


        });


        // Tabs are added in the same order as tabNames (dashboard, then applications), and the tab
        // listener is built from both.
        tabPanel.add(dashboardTabItem);

        // ApplicationTab
        ClusterApplicationsPanel clusterApplicationsPanel = new ClusterApplicationsPanel(menuPanel.getMmcModule(), cluster, menuPanel) ;
        TabItem applicationsTabItem = new TabItem(serverConstants.applications());
        applicationsTabItem.add(clusterApplicationsPanel);
        applicationsTabItem.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent be) {
                setHelp(new InlineHelpPanel(mmcModule.getServerConstants().clusters_Tip()));

            }


        });


        tabPanel.add(applicationsTabItem);

        // The listener gets the base path "cluster/" plus the id, the page parameters and the tab
        // names, so it can show a tab by name.
        tabListener = new ShowableTabListener(tabPanel, menuPanel, "cluster/" + clusterId, params, tabNames);
        tabPanel.addListener(Events.Select, tabListener);
        selectTab();

        contentPanel.add((Widget) tabPanel);

        panel.add(contentPanel);
    }

    private void selectTab() {
        // tabListener is null until showServer has run, so a call before the first fetch completes
        // does nothing. With a second parameter, that tab is shown by name; otherwise the first
        // tab, the dashboard, is selected.
        if (tabListener != null) {
            tabListener.setParams(params);
            if (params.size() > 1) {
                String tabName = params.get(1);
                tabListener.showTab(tabName);
            } else {
                tabPanel.setSelection((TabItem) tabPanel.getItem(0));
            }
        }
    }

    private void onHealthUpdate(ClusterData cluster) {
    }


    public FlowPanel getSummaryPanel() {
        return serverSettingsPanel;
    }

    private void setHelp(InlineHelpPanel helpPanel) {
        // contentPanel must already exist. The old help is removed and the new one is inserted at
        // index 0, above the tabs, and layout(true) forces a re-render.
        contentPanel.remove((Widget) currentHelp);
        currentHelp = helpPanel;
        contentPanel.insert(helpPanel, 0);
        contentPanel.layout(true);
    }

    public ContentPanel getContentPanel() {
        return contentPanel;
    }

    public void setContentPanel(ContentPanel contentPanel) {
        this.contentPanel = contentPanel;
    }

    @Override
    public RaisedAlertsListPanel getAlertsPanel() {
        return alertsPanel;
    }
}
