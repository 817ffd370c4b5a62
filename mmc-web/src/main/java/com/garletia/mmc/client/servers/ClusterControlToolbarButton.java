/*
 * A GXT toolbar button whose drop-down menu offers stop and restart actions for the clusters last
 * passed to refreshControlledServers. That refresh records the cluster ids and enables or disables
 * the button and its items, depending on whether all, none or only some clusters report OK status.
 * Selecting an item copies the stored ids and sends either a single-cluster or a multi-cluster
 * request through the async MMC service. On success the result map goes to an overridable hook;
 * failures are left to the callback, which is built with the error panel. refreshControlledServers
 * must run before any menu selection, because clusterIds stays null until then.
 */
package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.core.client.GWT;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ClusterControlToolbarButton extends ToolbarButton {

    private static final ServerConstants serverConstants = GWT.create(ServerConstants.class);

    private final RemoteMmcServiceAsync mmcService;
    private final ErrorPanel errorPanel;

    /**
     * Replaced, not mutated, by each refreshControlledServers call, and null before the first one.
     */
    private List<String> clusterIds;

    /**
     * Kept as fields so that refreshControlledServers can enable or disable each item after the
     * menu has been built.
     */
    private final MenuItem stopItem = new MenuItem(serverConstants.stop());
    private final MenuItem restartItem = new MenuItem(serverConstants.restart());

    public ClusterControlToolbarButton(final String toolbarTitle,
                                       final RemoteMmcServiceAsync mmcService,
                                       final ErrorPanel errorPanel) {
        super(toolbarTitle);
        this.mmcService = mmcService;
        this.errorPanel = errorPanel;
        // Field initializers run before this line, so the menu wraps the same stopItem and
        // restartItem instances that the refresh later toggles.
        setMenu(createControlMenu());
    }

    protected RemoteMmcServiceAsync getMmcService() {
        return mmcService;
    }

    protected ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    private Menu createControlMenu() {

        Menu menu = new Menu();

        stopItem.setId("btn-cluster-stop");
        stopItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {

                // Works on a copy of the stored ids, and does nothing when no clusters were
                // recorded.
                List<String> ids = new ArrayList<String>(getClusterIds());
                if (ids.isEmpty()) {
                    return;
                }

                // One id uses the single-cluster call and more use the batch call: for example,
                // [a] leads to stopCluster("a"), while [a, b] leads to stopClusters.
                if (ids.size() == 1) {
                    stopCluster(ids.iterator().next());
                } else {
                    stopClusters(ids);
                }
            }
        });
        menu.add(stopItem);

        restartItem.setId("btn-cluster-restart");
        restartItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {

                List<String> ids = new ArrayList<String>(getClusterIds());
                if (ids.isEmpty()) {
                    return;
                }

                if (ids.size() == 1) {
                    restartCluster(ids.iterator().next());
                } else {
                    restartClusters(ids);
                }
            }
        });
        menu.add(restartItem);


        return menu;
    } // end of createControlMenu()

    /**
     * Declared final, so subclasses can read the ids but cannot redirect the actions to another
     * list.
     */
    protected final List<String> getClusterIds() {
        return clusterIds;
    }


    /**
     * Check each cluster's status an decide whether this tool bar button and sub menus
     * should be enabled.
     *
     * @param clusters
     */
    public void refreshControlledServers(List<ClusterData> clusters) {

        // Both flags start true, and the loop clears them: an OK cluster clears allUnaccessible
        // and any other status clears allAccessible. For example, a mix of OK and non-OK clears
        // both flags, which disables the button.
        boolean allAccessible = true;
        boolean allUnaccessible = true;
        List<String> refreshedCusterIds = new ArrayList<String>(clusters.size());

        // With no clusters both flags are false, so the button is disabled and the stored ids
        // become an empty list.
        if (clusters.isEmpty()) {
            allAccessible = allUnaccessible = false;
        }

        for (ClusterData cluster : clusters) {
            // a cluster is accessible if its current status is ok
            if (ClusterData.ClusterStatus.OK.equals(cluster.getClusterStatus())) {
                allUnaccessible = false;
            } else {
                allAccessible = false;
            }

            refreshedCusterIds.add(cluster.getId());
        }

        if (allUnaccessible) {
            // if all of the clusters are unaccessible
            // 1. we can't apply controls
            // 2. we can create a new cluster with these servers
            setEnabled(true);
            // When every cluster is non-OK the button stays usable, but neither control item can
            // be chosen.
            stopItem.setEnabled(false);
            restartItem.setEnabled(false);
        } else if (allAccessible) {
            // if all of the servers accessible we can control the cluster
            setEnabled(true);
            stopItem.setEnabled(true);
            restartItem.setEnabled(true);
        } else {
            // in other cases we cant create a new cluster
            // of the servers and we can't apply controls
            setEnabled(false);
        }

        // The ids are stored in every branch, including when the button is disabled, and they keep
        // the input order.
        this.clusterIds = refreshedCusterIds;
    } // end of refreshControlledServers(List<ClusterData>)


    // ================== cluster actions ===========================

    private void stopCluster(final String clusterId) {
        // Only success is overridden here, so a failure goes through AbstractCallback's own
        // handling with the error panel.
        getMmcService().stopCluster(clusterId, new AbstractCallback<Map<String, String>>(getErrorPanel()) {
            @Override
            public void onCallSuccess(Map<String, String> result) {
                onSuccessfulStop(result);
            }
        });
    }

    private void stopClusters(final List<String> clusterIds) {
        getMmcService().stopClusters(clusterIds, new AbstractCallback<Map<String, String>>(getErrorPanel()) {
            @Override
            public void onCallSuccess(Map<String, String> result) {
                onSuccessfulStop(result);
            }
        });
    }

    public void onSuccessfulStart(Map<String, String> result) {
        // hook method
    }

    /**
     * Does nothing by default; subclasses override it to react after either the single or the
     * batch stop succeeds.
     */
    public void onSuccessfulStop(Map<String, String> result) {
        // hook method
    }

    private void restartCluster(final String clusterId) {
        getMmcService().restartCluster(clusterId, new AbstractCallback<Map<String, String>>(getErrorPanel()) {
            @Override
            public void onCallSuccess(Map<String, String> result) {
                onSuccessfulRestart(result);
            }
        });
    }

    private void restartClusters(final List<String> clusterIds) {
        getMmcService().restartClusters(clusterIds, new AbstractCallback<Map<String, String>>(getErrorPanel()) {
            @Override
            public void onCallSuccess(Map<String, String> result) {
                onSuccessfulRestart(result);
            }
        });
    }

    /**
     * Does nothing by default; it receives the result map from both restartCluster and
     * restartClusters.
     */
    public void onSuccessfulRestart(Map<String, String> result) {
        // hook method
    }

} // end of class ClusterControlToolbarButton
