/*
 * Provides the restart and stop toolbar for a grid of clusters, and adds the buttons only for
 * users with the APPLICATION_MANAGE permission. Each selection refresh reads the selected
 * ClusterData beans from the grid, uses their statuses to decide whether the bar and its buttons
 * are enabled, and caches their IDs. A button click copies those cached IDs and sends them to the
 * remote MMC service asynchronously. On success the result goes to an overridable hook, so
 * subclasses or anonymous callers can react to stop and restart outcomes.
 */
package com.garletia.mmc.client.cluster;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ApplicationConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ClusterControlToolbarButtonBar extends AbstractListPanel.GridAwareToolbarButtonBar {
    private static final String DEFAULT_AGENT_NAME = "mmc-agent";
    private final static ApplicationConstants applicationMessages = GWT.create(ApplicationConstants.class);

    private final ToolbarButton restartButton = new ToolbarButton(applicationMessages.restart());
    private final ToolbarButton stopButton = new ToolbarButton(applicationMessages.stop());

    private final Timer timer;
    private final int interval;
    private RemoteMmcServiceAsync mmcService;
    private List<String> clusterIds;
    private final ErrorPanel errorPanel;

    /**
     * Delegates with no timer and an interval of 0.
     */
    public ClusterControlToolbarButtonBar(final Grid<BeanModel> grid, Galaxy galaxy, RemoteMmcServiceAsync mmcService,
                                          ErrorPanel errorPanel) {
        this(grid, galaxy, mmcService, errorPanel, null, 0);
    }
    
    public ClusterControlToolbarButtonBar(final Grid<BeanModel> grid, Galaxy galaxy, RemoteMmcServiceAsync mmcService,
                                          ErrorPanel errorPanel, Timer timer, int interval) {
        super(grid);
        this.mmcService = mmcService;
        this.errorPanel = errorPanel;

        restartButton.setToolTip(applicationMessages.restartBtn());
        restartButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent menuEvent) {
                // Copies the IDs cached by the last refresh, which are non-null because the
                // constructor ends with a refresh; with nothing selected the click does nothing.
                List<String> ids = new ArrayList<String>(getClusterIds());
                if (ids.isEmpty()) {
                    return;
                }
                restartClusters(ids);
            }
        });

        stopButton.setToolTip(applicationMessages.stopBtn());
        stopButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent menuEvent) {
                // Same guard as restart: an empty selection sends no stop request.
                List<String> ids = new ArrayList<String>(getClusterIds());
                if (ids.isEmpty()) {
                    return;
                }
                stopClusters(ids);
            }
        });
        
        this.timer = timer;
        this.interval = interval;

        // Without the permission neither button is added, but the enable logic below still runs on
        // every refresh.
        if (galaxy.hasPermission("APPLICATION_MANAGE")) {
            add(restartButton);
        }

        if (galaxy.hasPermission("APPLICATION_MANAGE")) {
            add(stopButton);
        }

        // Fills clusterIds and sets the enabled state from the grid's selection at construction,
        // before any click can read the IDs.
        refreshSelection();
    }

    protected final List<String> getClusterIds() {
        return clusterIds;
    }

    protected ErrorPanel getErrorPanel() {
        return errorPanel;
    }
    
    /**
     * Derives the bar state from the statuses. Example: one OK and one non-OK cluster clear both
     * flags, so the whole bar is disabled; two non-OK clusters leave only allUnaccessible set, so
     * the bar is enabled with both buttons off. An empty list clears both flags up front and also
     * disables the bar.
     */
    public void refreshControlledClusters(List<ClusterData> clusters) {
        boolean allAccessible = true, allUnaccessible = true;
        List<String> refreshedCusterIds = new ArrayList<String>(clusters.size());
        
        if (clusters.isEmpty()) {
            allAccessible = false;
            allUnaccessible = false;
        }
        
        for (ClusterData cluster : clusters) {
            if (ClusterData.ClusterStatus.OK.equals(cluster.getClusterStatus())) {
                allUnaccessible = false;
            } else {
                allAccessible = false;
            }
            refreshedCusterIds.add(cluster.getId());
        }

        // the bar is only enabled when all selected clusters share the same accessibility
        if (allUnaccessible) {
            setEnabled(true);
            stopButton.setEnabled(false);
            restartButton.setEnabled(false);
        } else if (allAccessible){
            setEnabled(true);
            stopButton.setEnabled(true);
            restartButton.setEnabled(true);
        } else {
            setEnabled(false);
        }
        // The IDs are stored in every case, including a disabled bar, so the cache always matches
        // the latest selection.
        clusterIds = refreshedCusterIds;
    }

    private void stopClusters(List<String> clusterIds) {
        // The callback is built with the error panel, and on success the returned map is passed to
        // onSuccessfulStop.
        getMmcService().stopClusters(clusterIds, new AbstractCallback<Map<String, String>>(getErrorPanel()) {
            @Override
            public void onCallSuccess(Map<String, String> result) {
                onSuccessfulStop(result);
            }
        });
    }

    private void restartClusters(List<String> clusterIds) {
        getMmcService().restartClusters(clusterIds, new AbstractCallback<Map<String, String>>(getErrorPanel()) {
            @Override
            public void onCallSuccess(Map<String, String> result) {
                onSuccessfulRestart(result);
            }
        });
    }

    /**
     * Each selected row's bean is cast to ClusterData, so the grid must hold ClusterData beans; an
     * empty selection yields an empty list.
     */
    protected final List<ClusterData> getSelectedClusters() {
        List<ClusterData> selectedClusters = new ArrayList<ClusterData>();
        
        for (BeanModel model : getGrid().getSelectionModel().getSelectedItems()) {
            selectedClusters.add((ClusterData) model.getBean());
        }
        
        return selectedClusters;
    }

    protected RemoteMmcServiceAsync getMmcService() {
        return mmcService;
    }

    /**
     * Template method for caller to inject logic to be executed upon successful execution of Start Clusters call.
     *
     * @param result Mapping of Cluster IDs to messages
     */
    public void onSuccessfulStart(Map<String, String> result) {
    }

    /**
     * Template method for caller to inject logic to be executed upon successful execution of Stop Clusters call.
     *
     * @param result Mapping of Cluster IDs to messages
     */
    public void onSuccessfulStop(Map<String, String> result) {
    }

    /**
     * Template method for caller to inject logic to be executed upon successful execution of Restart Clusters call.
     *
     * @param result Mapping of Cluster IDs to messages
     */
    public void onSuccessfulRestart(Map<String, String> result) {
    }

    @Override
    protected void refreshSelection() {
        // Rebuilds the cached IDs and enabled state from the grid's current selection each time it
        // is called.
        refreshControlledClusters(getSelectedClusters());
    }
}
