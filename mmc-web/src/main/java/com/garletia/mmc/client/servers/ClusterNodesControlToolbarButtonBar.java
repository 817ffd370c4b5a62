package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.Server;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * GalaxyToolbarButtonBar to control Active cluster nodes.
 *
 */
public class ClusterNodesControlToolbarButtonBar extends AbstractListPanel.GridAwareToolbarButtonBar {

    private static final ServerConstants serverConstants = GWT.create(ServerConstants.class);
    private final ToolbarButton restartButton = new ToolbarButton(serverConstants.restart());
    private final ToolbarButton stopButton = new ToolbarButton(serverConstants.stop());
    private final ToolbarButton removeFromClusterButton = new ToolbarButton(
            serverConstants.removeFromCluster());
    private List<String> clusterIds;
    private final RemoteMmcServiceAsync mmcService;
    private final ErrorPanel errorPanel;
    private String clusterId;

    /**
     * Instantiate a ClusterNodesControlToolbarButtonBar.
     * 
     * @param clusterId
     *            the id of the cluster whose nodes are controlled
     * @param grid
     *            the grid holding the currently selected nodes
     * @param galaxy
     *            used to check the permissions of the current user
     * @param mmcService
     *            the service used to contact the controlled nodes.
     * @param errorPanel
     *            the panel responsible to display any error.
     */
    public ClusterNodesControlToolbarButtonBar(final String clusterId, Grid<BeanModel> grid, Galaxy galaxy,
            final RemoteMmcServiceAsync mmcService, final ErrorPanel errorPanel) {
        // Delegates with no timer and an interval of 0.
        this(clusterId, grid, galaxy, mmcService, errorPanel, null, 0);
    }

    /**
     * Instantiate a ClusterNodesControlToolbarButtonBar.
     * 
     * @param clusterId
     *            the id of the cluster whose nodes are controlled
     * @param grid
     *            the grid holding the currently selected nodes
     * @param galaxy
     *            used to check the permissions of the current user
     * @param mmcService
     *            the service used to contact the controlled nodes.
     * @param errorPanel
     *            the panel responsible to display any error.
     */
    public ClusterNodesControlToolbarButtonBar(final String clusterId, Grid<BeanModel> grid, Galaxy galaxy,
            final RemoteMmcServiceAsync mmcService, final ErrorPanel errorPanel, Timer timer, int interval) {
        super(grid);
        this.clusterId = clusterId;
        this.errorPanel = errorPanel;
        this.mmcService = mmcService;
        restartButton.setToolTip(serverConstants.restart());
        restartButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent toolbarButtonEvent) {
                // Works on a copy of the controlled ids taken at click time. No call is sent when
                // no nodes are controlled.
                List<String> ids = new ArrayList<String>(getClusterIds());
                if (ids.isEmpty()) {
                    return;
                }

                // A single id goes through the single-server call; two or more go through the
                // batch call.
                if (ids.size() == 1) {
                    restartServer(ids.iterator().next());
                } else {
                    restartServers(ids);
                }

            }
        });

        stopButton.setToolTip(serverConstants.stop());
        stopButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent toolbarButtonEvent) {
                List<String> ids = new ArrayList<String>(getClusterIds());
                if (ids.isEmpty()) {
                    return;
                }

                if (ids.size() == 1) {
                    stopServer(ids.iterator().next());
                } else {
                    stopServers(ids);
                }

            }
        });

        removeFromClusterButton.setToolTip(serverConstants.servers_removeFromClusterBtn());

        removeFromClusterButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
                    @Override
                    public void handleEvent(MessageBoxEvent ce) {
                        Button btn = ce.getButtonClicked();

                        // Only the "yes" button of the confirmation proceeds; any other way of
                        // closing the box sends nothing.
                        if ("yes".equals(btn.getItemId())) {
                            // Disabled while the removal request is pending so further clicks send
                            // no second request; both callback paths enable it again.
                            removeFromClusterButton.disable();
                            // Sends the ids stored by the last refreshControlledServers, not the
                            // current grid selection.
                            mmcService.removeFromCluster(new ArrayList<String>(getClusterIds()), clusterId,
                                    new AbstractCallback<ClusterData>(errorPanel) {
                                        public void onCallSuccess(ClusterData o) {
                                            removeFromClusterButton.enable();
                                        };

                                        protected void onCallFailure(Throwable caught) {
                                            // Lets the base callback report to the error panel
                                            // first, then alerts the user. The exception message
                                            // is appended only when it is non-null.
                                            super.onCallFailure(caught);
                                            removeFromClusterButton.enable();
                                            MessageBox.alert(serverConstants.removeNodesFromCluster(),
                                                    serverConstants.couldNotRemoveNodesFromCluster()
                                                            + (caught.getMessage() != null ?
                                                                " " + caught.getMessage() : ""), null);
                                        }
                                    });
                        }
                    };
                };

                MessageBox.confirm(serverConstants.removeNodesFromCluster(),
                        serverConstants.removeNodesFromCluster_warning(), l);

            }
        }
        );

        // A button is added only when the user holds its permission. Without it the button is
        // never shown, though refresh methods still toggle its state.
        if (galaxy.hasPermission("APPLICATION_MANAGE"))
            add(restartButton);
        if (galaxy.hasPermission("APPLICATION_MANAGE"))
            add(stopButton);

        if (galaxy.hasPermission("SERVER_DISBAND_CLUSTER"))
            add(removeFromClusterButton);
    }

    @Override
    public void refreshSelection() {
        // Restart and stop need at least one selected node, all with an OK status. For example,
        // three selected nodes with one not OK disable both. Removal only needs a non-empty
        // selection, whatever the status.
        boolean allStarted = true;
        List<Server> nodes = getSelectedNodes();
        for (Server node : nodes) {
            if (!ServerUIUtil.serverStatusOk(node)) {
                allStarted = false;
            }
        }

        // An empty selection leaves allStarted true, so emptiness is checked separately.
        if (allStarted && !nodes.isEmpty()) {
            restartButton.setEnabled(true);
            stopButton.setEnabled(true);
        } else {
            restartButton.setEnabled(false);
            stopButton.setEnabled(false);
        }

        if (!nodes.isEmpty()) {
            removeFromClusterButton.setEnabled(true);
        } else {
            removeFromClusterButton.setEnabled(false);
        }
    }

    /**
     * Returns the selected nodes in the grid.
     * 
     * @return the selected nodes in the grid.
     */
    protected final List<Server> getSelectedNodes() {
        List<Server> selectedNodes = new ArrayList<Server>();
        for (BeanModel model : getGrid().getSelectionModel().getSelectedItems()) {
            // Every model in the grid must wrap a Server; any other bean makes this cast throw.
            selectedNodes.add((Server) model.getBean());
        }
        return selectedNodes;
    }

    /**
     * Refresh the state of the buttons as a function of the nodes that are to be controlled. The method enables
     * or disables controls depending on the state of the servers.
     * 
     * @param servers
     */
    public void refreshControlledServers(List<Server> servers) {
        // Health sorts the servers into all reachable, all unreachable or mixed. An empty list
        // clears both flags, so it takes the mixed branch and disables the whole bar. For example,
        // two servers with one healthy is mixed.
        boolean allAccessible = true;
        boolean allUnaccessible = true;
        List<String> refreshedClusterIds = new ArrayList<String>(servers.size());
        if (servers.isEmpty()) {
            allAccessible = false;
            allUnaccessible = false;
        }
        for (Server server : servers) {
            if (ServerUIUtil.isLastStatusOk(server.getHealth())) {
                allUnaccessible = false;
            } else {
                allAccessible = false;
            }
            refreshedClusterIds.add(server.getId());
        }

        // With every server unreachable the bar stays enabled but all three buttons are disabled.
        if (allUnaccessible) {
            // Stopped.
            setEnabled(true);
            stopButton.setEnabled(false);
            restartButton.setEnabled(false);
            removeFromClusterButton.setEnabled(false);
        } else if (allAccessible) {
            // Running.
            setEnabled(true);
            stopButton.setEnabled(true);
            restartButton.setEnabled(true);
            // Removal is enabled only with a non-empty grid selection; otherwise its state is left
            // unchanged.
            if (!getSelectedNodes().isEmpty()) {
                removeFromClusterButton.setEnabled(true);
            }
        } else {
            // Mixed state.
            setEnabled(false);
        }
        // Assigned after the button states, as a new list each call, so lists already copied by
        // click handlers keep their contents.
        clusterIds = refreshedClusterIds;

    }

    /**
     * Failures are handled only by the base callback with the error panel; success hands the
     * result to onSuccessfulStop.
     */
    private void stopServer(String serverId) {
        getMmcService().stop(
                serverId,
                new AbstractCallback<Map<String, String>>(getErrorPanel()) {
                    @Override
                    public void onCallSuccess(Map<String, String> result) {
                        onSuccessfulStop(result);
                    }
                });
    }

    private void stopServers(List<String> serverIds) {
        getMmcService().stopServers(
                serverIds,
                new AbstractCallback<Map<String, String>>(getErrorPanel()) {
                    @Override
                    public void onCallSuccess(Map<String, String> result) {
                        onSuccessfulStop(result);
                    }
                });
    }

    private void restartServer(String serverId) {
        getMmcService().restart(
                serverId,
                new AbstractCallback<Map<String, String>>(getErrorPanel()) {
                    @Override
                    public void onCallSuccess(Map<String, String> result) {
                        onSuccessfulRestart(result);
                    }
                });
    }

    private void restartServers(List<String> serverIds) {
        getMmcService().restartServers(
                serverIds,
                new AbstractCallback<Map<String, String>>(getErrorPanel()) {
                    @Override
                    public void onCallSuccess(Map<String, String> result) {
                        onSuccessfulRestart(result);
                    }
                });
    }

    /**
     * Invoked after servers were successfully started. Default is to do nothing.
     * 
     * @param result
     *            result from starting clusterIds.
     */
    public void onSuccessfulStart(Map<String, String> result) {
    }

    /**
     * Invoked after servers were successfully stopped. Default is to do nothing.
     * 
     * @param result
     *            result from stopping clusterIds.
     */
    public void onSuccessfulStop(Map<String, String> result) {
    }

    /**
     * Invoked after servers were successfully restarted. Default is to do nothing.
     * 
     * @param result
     *            result from restarting clusterIds.
     */
    public void onSuccessfulRestart(Map<String, String> result) {
    }

    /**
     * @return the ids of the nodes that are currently controlled.
     */
    protected final List<String> getClusterIds() {
        // Returns the stored list itself, so callers copy it before use. It is null until
        // refreshControlledServers first runs.
        return clusterIds;
    }

    protected RemoteMmcServiceAsync getMmcService() {
        return mmcService;
    }

    protected ErrorPanel getErrorPanel() {
        return errorPanel;
    }
}
