/*
 * Runs start, restart and stop actions on the applications selected in a grid, and enables or
 * disables those buttons from the statuses of the selection. On a click, the current selection is
 * grouped into application names per cluster id, and each cluster gets its own asynchronous
 * service call. Each call first gets an XSRF token and sets it on the shared service. The call
 * then runs through a ToolbarButtonDisablingCallback that is handed all three buttons plus the
 * optional timer and interval, and failures are reported to the error panel. Once a call succeeds,
 * the names not reported as failed go to an overridable hook.
 */
package com.garletia.mmc.client.servers.application;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Application;
import com.garletia.mmc.ClusterApplication;
import com.garletia.mmc.client.rpc.RemoteClusterApplicationServiceAsync;
import com.garletia.mmc.client.ui.ApplicationConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.ee.web.rpc.MultipleResourceCallback;
import org.mule.galaxy.ee.web.rpc.ToolbarButtonDisablingCallback;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

public class ClusterApplicationControlToolbarButtonBar extends AbstractListPanel.GridAwareToolbarButtonBar {
	
	/**
	 * Any selected application whose name contains this substring sends refreshSelection to its
	 * last branch, which disables all three buttons.
	 */
	private static final String DEFAULT_AGENT_NAME = "mmc-agent";
	
	private static final ApplicationConstants applicationMessages = GWT.create(ApplicationConstants.class);
    private final ToolbarButton startButton = new ToolbarButton(applicationMessages.start());
    private final ToolbarButton restartButton = new ToolbarButton(applicationMessages.restart());
    private final ToolbarButton stopButton = new ToolbarButton(applicationMessages.stop());
    
    /**
     * Used only to pass on to each ToolbarButtonDisablingCallback; the shorter constructor
     * supplies null here and 0 for interval.
     */
    private final Timer timer;
    private final int interval;
    
	public ClusterApplicationControlToolbarButtonBar(Grid<BeanModel> grid, final Galaxy galaxy, 
			final RemoteClusterApplicationServiceAsync applicationService, final ErrorPanel errorPanel) {
		// Delegates with no timer and a zero interval.
		this(grid, galaxy, applicationService, errorPanel, null, 0);
	}
	
	public ClusterApplicationControlToolbarButtonBar(Grid<BeanModel> grid, final Galaxy galaxy, 
			final RemoteClusterApplicationServiceAsync applicationService, final ErrorPanel errorPanel,
			Timer timer, int interval) {
		super(grid);

		startButton.setToolTip(applicationMessages.startBtn());
        startButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

            @Override
			public void componentSelected(ToolbarButtonEvent ce) {
                // The selection is read when the button is clicked, so the request uses the rows
                // selected at that moment.
                start(applicationService, getSelectedApplicationsPerCluster(), errorPanel);
            }
        });
        
        restartButton.setToolTip(applicationMessages.restartBtn());
        restartButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

            @Override
			public void componentSelected(ToolbarButtonEvent ce) {
                restart(applicationService, getSelectedApplicationsPerCluster(), errorPanel);
            }
        });
        
        stopButton.setToolTip(applicationMessages.stopBtn());
        stopButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

            @Override
			public void componentSelected(ToolbarButtonEvent ce) {
                stop(applicationService, getSelectedApplicationsPerCluster(), errorPanel);
            }
        });
        
		this.timer = timer;
		this.interval = interval;
		
        // Buttons are added only with the APPLICATION_MANAGE permission, but their tooltips and
        // listeners are set in every case, and refreshSelection still toggles buttons that were
        // never added.
        if (galaxy.hasPermission("APPLICATION_MANAGE")) add(startButton);
        if (galaxy.hasPermission("APPLICATION_MANAGE")) add(restartButton);
        if (galaxy.hasPermission("APPLICATION_MANAGE")) add(stopButton);
        
        // Sets the starting state; with nothing selected, all three buttons are disabled.
        refreshSelection();
    }

	/**
	 * Makes one token request and one service call per cluster entry, so an empty map sends
	 * nothing; the calls for different clusters are not ordered relative to each other.
	 */
	protected final void start(final RemoteClusterApplicationServiceAsync applicationService, final Map<String, List<String>> applicationsPerServer, final ErrorPanel errorPanel) {
		for (final Map.Entry<String, List<String>> entry : applicationsPerServer.entrySet()) {
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                public void onSuccess(XsrfToken token) {
                    ((HasRpcToken) applicationService).setRpcToken(token);
                    // The token is set just before the call because the single service instance is
                    // shared by every entry, and each entry sets the token it was just given.
                    applicationService.start(entry.getKey(), entry.getValue(), new ToolbarButtonDisablingCallback<>(
                            new MultipleResourceCallback<String>(errorPanel, false, applicationMessages.failedToStart()) {

                                public void onCallSuccess(List<String> failed) {
                                    super.onCallSuccess(failed);
                                    // A singleton map of only this entry makes extractSuccessful
                                    // see this cluster's names alone; for example, cluster c1 with
                                    // [a, b] and failed [b] leads to onSuccessfulStart([a]).
                                    onSuccessfulStart(extractSuccessful(Collections.singletonMap(entry.getKey(), entry.getValue()), failed));
                                }
                            }, new ToolbarButton[] { startButton, restartButton, stopButton }, timer, interval));
                }
            });
        }
	}
	
	/**
	 * Same per-cluster token-then-call flow as start, using the restart operation, its failure
	 * message and the onSuccessfulRestart hook.
	 */
	protected final void restart(final RemoteClusterApplicationServiceAsync applicationService, final Map<String, List<String>> applicationsPerServer, final ErrorPanel errorPanel) {
		for (final Map.Entry<String, List<String>> entry : applicationsPerServer.entrySet()) {
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                public void onSuccess(XsrfToken token) {
                    ((HasRpcToken) applicationService).setRpcToken(token);
                    applicationService.restart(entry.getKey(), entry.getValue(), new ToolbarButtonDisablingCallback<>(
                            new MultipleResourceCallback<String>(errorPanel, false, applicationMessages.failedToRestart()) {

                                public void onCallSuccess(List<String> failed) {
                                    super.onCallSuccess(failed);
                                    onSuccessfulRestart(extractSuccessful(Collections.singletonMap(entry.getKey(), entry.getValue()), failed));
                                }
                            }, new ToolbarButton[] { startButton, restartButton, stopButton }, timer, interval));
                }
            });
        }
	}

	/**
	 * Same per-cluster token-then-call flow as start, using the stop operation, its failure
	 * message and the onSuccessfulStop hook.
	 */
	protected final void stop(final RemoteClusterApplicationServiceAsync applicationService, final Map<String, List<String>> applicationsPerServer, final ErrorPanel errorPanel) {
		for (final Map.Entry<String, List<String>> entry : applicationsPerServer.entrySet()) {
            XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
                public void onSuccess(XsrfToken token) {
                    ((HasRpcToken) applicationService).setRpcToken(token);
                    applicationService.stop(entry.getKey(), entry.getValue(), new ToolbarButtonDisablingCallback<>(
                            new MultipleResourceCallback<String>(errorPanel, false, applicationMessages.failedToStop()) {

                                public void onCallSuccess(List<String> failed) {
                                    super.onCallSuccess(failed);
                                    onSuccessfulStop(extractSuccessful(Collections.singletonMap(entry.getKey(), entry.getValue()), failed));
                                }
                            }, new ToolbarButton[] { startButton, restartButton, stopButton }, timer, interval));
                }
            });
        }
	}
    
    @Override
	public void refreshSelection() {
    	boolean containsAgent = false;
    	boolean allStarted = true;
    	boolean allStopped = true;
    	
    	final List<ClusterApplication> applications = getSelectedApplications();
    	for (ClusterApplication application : applications) {
    		if (application.getName().contains(DEFAULT_AGENT_NAME))
    			containsAgent = true;
    		if (Application.Status.STARTED.equals(application.getStatus()))
    			allStopped = false;
    		else if (Application.Status.STOPPED.equals(application.getStatus()))
    			allStarted = false;
    	}
    	
    	// The agent application can never be controlled from here
    	if (! containsAgent && allStarted && ! applications.isEmpty()) {
            // Every selected application counts as started, so only restart and stop make sense.
            startButton.setEnabled(false);
            restartButton.setEnabled(true);
            stopButton.setEnabled(true);
    	} else if (! containsAgent && allStopped && ! applications.isEmpty()) {
            // Every selected application is stopped, so only start is offered.
            startButton.setEnabled(true);
            restartButton.setEnabled(false);
            stopButton.setEnabled(false);
    	} else {
            // Covers a mixed selection, any agent application, or an empty selection.
            startButton.setEnabled(false);
            restartButton.setEnabled(false);
            stopButton.setEnabled(false);
    	}
    }
	
	protected final List<ClusterApplication> getSelectedApplications() {
		// Builds a new list from the grid's selected beans, in the order the selection model
		// returns them.
		final List<ClusterApplication> selectedApplications = new ArrayList<ClusterApplication>();
		for (BeanModel bm : getGrid().getSelectionModel().getSelectedItems())
			selectedApplications.add(bm.getBean());
		return (selectedApplications);
	}
	
	protected final Map<String, List<String>> getSelectedApplicationsPerCluster() {
		// Groups names by cluster id. A HashMap is used, so the order of clusters is not defined,
		// while names keep their selection order. For example, a@c1, b@c2 and d@c1 give {c1: [a,
		// d], c2: [b]}; the same name selected twice in one cluster appears twice.
		final Map<String, List<String>> selectedApplicationsPerCluster = new HashMap<String, List<String>>();
		for (ClusterApplication application : getSelectedApplications()) {
			final String clusterId = application.getClusterId();
			final List<String> applications; 
			if (selectedApplicationsPerCluster.containsKey(clusterId))
				applications = selectedApplicationsPerCluster.get(clusterId);
			else {
				applications = new LinkedList<String>();
				selectedApplicationsPerCluster.put(clusterId, applications);
			}
			applications.add(application.getName());
		}
		return (selectedApplicationsPerCluster);
	}

    // Applications of the first map entry that are not among the failed ones
    protected List<String> extractSuccessful(final Map<String, List<String>> applicationsPerServer, final List<String> failed) {
        // An empty map gives an empty list without reading any entry.
        if (applicationsPerServer.size() == 0)
            return Collections.emptyList();
        // Only the first entry is read, and it is copied so that the removals below leave the
        // caller's list unchanged.
        final List<String> all = new LinkedList<String>(applicationsPerServer.entrySet().iterator().next().getValue());
        // Each remove drops only the first matching name, and failed names not in the list are
        // ignored; for example, [a, a] with failed [a] leaves [a].
        for (String application : failed)
            all.remove(application);
        return (all);
    }

    /**
     * Empty hook for subclasses, called once per successful cluster call with the names that did
     * not fail; the restart and stop hooks below work the same way.
     */
    protected void onSuccessfulStart(List<String> successful) {
    }
    
    protected void onSuccessfulRestart(List<String> successful) {
    }
    
    protected void onSuccessfulStop(List<String> successful) {
    }
}
