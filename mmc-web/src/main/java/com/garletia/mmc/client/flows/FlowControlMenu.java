/*
 * A drop-down menu with start, pause and stop actions for the selected flows, grouped by Mule
 * target. refreshSelection enables only the items that fit the shared status of the whole
 * selection and stores the selection's ids. When an item is clicked, its listener sends those ids
 * to the async service through a callback wrapped in ToolbarButtonDisablingCallback, which is
 * given this menu, with failures reported to the error panel. After a successful call the matching
 * onSuccessful* hook receives the returned list of ids; the hooks are empty here, so a subclass
 * may override them.
 */
package com.garletia.mmc.client.flows;

import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.core.client.GWT;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Service;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.client.util.UIUtil;
import org.mule.galaxy.ee.web.rpc.MultipleResourceCallback;
import org.mule.galaxy.ee.web.rpc.ToolbarButtonDisablingCallback;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

public class FlowControlMenu extends Menu {

    private final RemoteMmcServiceAsync mmcService;
    private final ErrorPanel errorPanel;
    /**
     * Static, so every menu shares one GWT deferred-binding instance of the localized labels.
     */
    private final static FlowConstants flowStrings = GWT.create(FlowConstants.class);

    private final MenuItem startItem = new MenuItem(flowStrings.start());
    private final MenuItem pauseItem = new MenuItem(flowStrings.pause());
    private final MenuItem stopItem = new MenuItem(flowStrings.stop());

    /**
     * Replaced on every refreshSelection and read only when an item is clicked, so a click acts on
     * the last refreshed selection. The constructor's empty refresh sets it to an empty map, so it
     * is not null before the first click.
     */
    private Map<MuleTargetId, List<FlowId>> selectedFlowIds;
    /**
     * 1000 * 60 * 60 * 2 = 7,200,000, which is two hours if counted in milliseconds. It is passed
     * only to startFlows.
     */
    private long ttl = 1000 * 60 * 60 * 2;

    public FlowControlMenu(Galaxy galaxy, RemoteMmcServiceAsync mmcService, ErrorPanel errorPanel) {
        this.mmcService = mmcService;
        this.errorPanel = errorPanel;

        startItem.setId("start");
        startItem.addSelectionListener(new SelectionListener<MenuEvent>() {

            public void componentSelected(MenuEvent ce) {
                // getSelectedFlowIds is read at click time, not when the listener is created.
                startFlows(getSelectedFlowIds(), ttl);
            }

        });

        pauseItem.setId("pause");
        pauseItem.addSelectionListener(new SelectionListener<MenuEvent>() {

            public void componentSelected(MenuEvent ce) {
                pauseFlows(getSelectedFlowIds());
            }
        });

        stopItem.setId("stop");
        stopItem.addSelectionListener(new SelectionListener<MenuEvent>() {

            public void componentSelected(MenuEvent ce) {
                stopFlows(getSelectedFlowIds());
            }
        });
        setId("control-flow-btn");
        add(startItem);
        add(pauseItem);
        add(stopItem);

        // An empty map leaves the isEmpty guard false, so the toolbar button starts disabled.
        refreshSelection(new HashMap<MuleTargetId, List<Flow>>());
    }

    public FlowControlMenu(Flow flow, Galaxy galaxy, RemoteMmcServiceAsync mmcService, ErrorPanel errorPanel) {
        this(galaxy, mmcService, errorPanel);
        refreshSelection(flow);
    }

    protected Map<MuleTargetId, List<FlowId>> getSelectedFlowIds() {
        return selectedFlowIds;
    }

    protected RemoteMmcServiceAsync getMmcService() {
        return mmcService;
    }

    protected ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    /**
     * Wraps the single flow in a one-entry map keyed by its own target.
     */
    public void refreshSelection(Flow flow) {
        Map<MuleTargetId, List<Flow>> flowsPerServer = new HashMap<MuleTargetId, List<Flow>>();
        List<Flow> flows = new LinkedList<Flow>();
        flows.add(flow);
        flowsPerServer.put(flow.getMuleTargetId(), flows);
        refreshSelection(flowsPerServer);
    }

    /**
     * Each all-* flag starts true, and every flow clears the flags its status contradicts. A
     * status not listed clears none. Example: one RUNNING and one PAUSED flow clear all three
     * flags, so the button is disabled.
     */
    public void refreshSelection(Map<MuleTargetId, List<Flow>> flows) {

        boolean allStarted = true;
        boolean allPaused = true;
        boolean allStopped = true;
        boolean allServices = true;
        for (Map.Entry<MuleTargetId, List<Flow>> entry : flows.entrySet()) {
            for (Flow flow : entry.getValue()) {

                // Pause is offered only when every selected flow is a Service.
                if (!(flow instanceof Service)) {
                    allServices = false;
                }
                switch (flow.getStatus()) {
                case RUNNING:
                    allStopped = false;
                    allPaused = false;
                    break;
                case PAUSED:
                    allStarted = false;
                    allStopped = false;
                    break;
                case STOPPED:
                // STOPPING is treated the same as STOPPED.
                case STOPPING:
                    allStarted = false;
                    allPaused = false;
                    break;
                }
            }
        }

        // An empty map leaves every flag true, so without the isEmpty check nothing selected would
        // enable the menu.
        if (!flows.isEmpty() && (allStarted || allStopped || allPaused)) {
            UIUtil.setToolbarButtonState(this, true);

            // Example: all STOPPED enables only start; all RUNNING Services enables pause and
            // stop.
            startItem.setEnabled(allPaused || allStopped);
            pauseItem.setEnabled(allStarted && allServices);
            stopItem.setEnabled(allStarted);
        } else {
            UIUtil.setToolbarButtonState(this, false);
        }

        // Ids are stored even when the button is disabled.
        selectedFlowIds = FlowControlToolbarButtonBar.getSelectedFlowIds(flows);
    }

    private void startFlows(Map<MuleTargetId, List<FlowId>> serviceIds, long ttl) {
        getMmcService().startFlows(serviceIds, ttl,
                new ToolbarButtonDisablingCallback<List<FlowId>>(new MultipleResourceCallback<FlowId>(getErrorPanel(), "Failed to start") {

                    @Override
                    public void onCallSuccess(List<FlowId> failed) {
                        // The inherited success handling runs before the hook, which receives the
                        // ids the server returned.
                        super.onCallSuccess(failed);
                        onSuccessfulStart(failed);
                    }

                }, this));
    }

    private void pauseFlows(Map<MuleTargetId, List<FlowId>> serviceIds) {
        getMmcService().pauseFlows(serviceIds,
                new ToolbarButtonDisablingCallback<List<FlowId>>(new MultipleResourceCallback<FlowId>(getErrorPanel(), "Failed to restart") {

                    @Override
                    public void onCallSuccess(List<FlowId> failed) {
                        super.onCallSuccess(failed);
                        onSuccessfulPause(failed);
                    }

                }, this));
    }

    private void stopFlows(Map<MuleTargetId, List<FlowId>> serviceIds) {
        getMmcService().stopFlows(serviceIds,
                new ToolbarButtonDisablingCallback<List<FlowId>>(new MultipleResourceCallback<FlowId>(getErrorPanel(),
                        "Failed to stop flow. Are all nodes active? You can stop flows by node using the side panel. Flow") {

                    @Override
                    public void onCallSuccess(List<FlowId> failed) {
                        super.onCallSuccess(failed);
                        onSuccessfulStop(failed);
                    }

                }, this));
    }

    /**
     * Empty; called after a start completes.
     */
    public void onSuccessfulStart(List<FlowId> failed) {
    };

    public void onSuccessfulPause(List<FlowId> failed) {
    };

    public void onSuccessfulStop(List<FlowId> failed) {
    };

}
