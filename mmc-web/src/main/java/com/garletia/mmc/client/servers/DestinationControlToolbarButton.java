package com.garletia.mmc.client.servers;

import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.core.client.GWT;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.ServerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * ToolbarButton with a menu to control Mule destinations (stop, restart).
 * 
 */
public class DestinationControlToolbarButton extends ToolbarButton {

    private static final ServerConstants serverConstants = GWT.create(ServerConstants.class);
    private final RemoteMmcServiceAsync mmcService;
    private final ErrorPanel errorPanel;
    private List<String> serverIds;
    private List<String> clusterIds;
    private final MenuItem stopItem = new MenuItem(serverConstants.stop());
    private final MenuItem restartItem = new MenuItem(serverConstants.restart());

    /**
     * Instantiate a DestinationControlToolbarButton.
     * 
     * @param toolbarTitle
     *            the title of the ToolbarButton
     * @param mmcService
     *            the service used to contact the controlled Mule destinations.
     * @param errorPanel
     *            the panel responsible to display any error.
     */
    public DestinationControlToolbarButton(String toolbarTitle, RemoteMmcServiceAsync mmcService, ErrorPanel errorPanel) {
        super(toolbarTitle);
        this.mmcService = mmcService;
        this.errorPanel = errorPanel;
        // The menu is built once here. Its items are fields so refreshControlledDestinations can
        // toggle them later.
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

        // Fixed ids let the menu items be located by id.
        stopItem.setId("btn-destination-stop");
        stopItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                // Copies both lists at click time. The call is sent when either list has ids, so a
                // single cluster with no servers still triggers it.
                List<String> svrIds = new ArrayList<String>(getServerIds());
                List<String> clstrIds = new ArrayList<String>(getClusterIds());
                if (svrIds.isEmpty() && clstrIds.isEmpty()) {
                    return;
                }
                stopDestinations(svrIds, clstrIds);
            }
        });
        menu.add(stopItem);

        restartItem.setId("btn-destination-restart");
        restartItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                List<String> svrIds = new ArrayList<String>(getServerIds());
                List<String> clstrIds = new ArrayList<String>(getClusterIds());
                if (svrIds.isEmpty() && clstrIds.isEmpty()) {
                    return;
                }
                restartDestinations(svrIds, clstrIds);
            }
        });
        menu.add(restartItem);

        return menu;
    }

    /**
     * @return the servers that are currently controlled.
     */
    protected final List<String> getServerIds() {
        // Null until refreshControlledDestinations first runs.
        return serverIds;
    }

    /**
     * @return the clusters that are currently controlled.
     */
    protected final List<String> getClusterIds() {
        return clusterIds;
    }

    /**
     * Refresh the state of the buttons as a function of the Mule destinations that are to be controlled. The method
     * enables or disables controls depending on the state of the destinations.
     * 
     * @param muleServerTypeDestinations
     *            Mule server type destinations.
     */
    public void refreshControlledDestinations(List<MuleServerTypeDestination> muleServerTypeDestinations) {
        // OK counts as reachable. WARN on a cluster also counts as reachable but sets
        // partialCluster. Any other status counts as unreachable. An empty list clears both flags
        // and disables the button.
        boolean allAccessible = true;
        boolean allStandalone = true;
        boolean allUnaccessible = true;
        boolean partialCluster = false;
        List<String> refreshedServerIds = new ArrayList<String>(muleServerTypeDestinations.size());
        List<String> refreshedClusterIds = new ArrayList<String>(muleServerTypeDestinations.size());
        if (muleServerTypeDestinations.isEmpty()) {
            allAccessible = false;
            allUnaccessible = false;
        }
        for (MuleServerTypeDestination destination : muleServerTypeDestinations) {
            if (MuleServerTypeDestination.DestinationStatus.OK.equals(destination.getStatus())) {
                allUnaccessible = false;
            } else if (destination.isCluster()
                    && MuleServerTypeDestination.DestinationStatus.WARN.equals(destination.getStatus())) {
                allUnaccessible = false;
                partialCluster = true;
            } else {
                allAccessible = false;
            }
            // One non-standalone destination disables the whole button, whatever the statuses.
            if (!destination.isStandalone()) {
                allStandalone = false;
            }

            // Ids are split by isCluster and passed to the service as separate lists.
            if (destination.isCluster()) {
                refreshedClusterIds.add(destination.getId());
            } else {
                refreshedServerIds.add(destination.getId());
            }
        }

        // All unreachable: the button stays enabled but both items are disabled.
        if (allUnaccessible && allStandalone) {
            // Stopped.
            setEnabled(true);
            stopItem.setEnabled(false);
            restartItem.setEnabled(false);
        } else if (allAccessible && allStandalone) {
            // Running.
            setEnabled(true);
            stopItem.setEnabled(true);
            // A cluster in WARN blocks restart but still allows stop. For example, one OK cluster
            // and one WARN cluster enable stop and disable restart.
            restartItem.setEnabled(!partialCluster);
        } else {
            // Mixed state or non-standalone destinations are selected.
            setEnabled(false);
        }

        // Both lists are replaced together after the states are set.
        serverIds = refreshedServerIds;
        clusterIds = refreshedClusterIds;

    }

    private void stopDestinations(List<String> serverIds, List<String> clusterIds) {
        getMmcService().stopDestinations(
                serverIds,
                clusterIds,
                new AbstractCallback<List<Map<String, String>>>(getErrorPanel()) {
                    @Override
                    public void onCallSuccess(List<Map<String, String>> result) {
                        onSuccessfulStop(result);
                    }
                });
    }

    private void restartDestinations(List<String> serverIds, List<String> clusterIds) {
        getMmcService().restartDestinations(
                serverIds,
                clusterIds,
                new AbstractCallback<List<Map<String, String>>>(getErrorPanel()) {
                    @Override
                    public void onCallSuccess(List<Map<String, String>> result) {
                        onSuccessfulRestart(result);
                    }
                });
    }

    /**
     * Invoked after mule server type destinations were successfully stopped. Default is to do nothing.
     * 
     * @param result
     *            result from stopping the Mule server type destinations.
     */
    public void onSuccessfulStop(List<Map<String, String>> result) {
    }

    /**
     * Invoked after mule server type destinations were successfully restarted. Default is to do nothing.
     * 
     * @param result
     *            result from restarting the Mule server type destinations.
     */
    public void onSuccessfulRestart(List<Map<String, String>> result) {
    }
}
