/*
 * Drives audit capture for the selected flows from three toolbar buttons, keeping one shared
 * status that decides what each click does. Clicks group the selected flows by server target and
 * either call the remote service (start, stop, clear) or change state locally (pause, continue,
 * close). Every path ends in onStatusChanged or onClear, which receive only the flows that did not
 * fail. onStatusChanged records the status on each flow and sets the button labels and enablement.
 * Session ids returned by start are kept for the later stop call.
 */
package com.garletia.mmc.client.audit;

import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.garletia.mmc.AuditStartedResponse;
import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.ee.web.client.util.UIUtil;
import org.mule.galaxy.ee.web.rpc.MultipleResourceCallback;
import org.mule.galaxy.ee.web.rpc.ToolbarButtonDisablingCallback;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class AuditControlToolbarButtonBar extends ToolbarButtonBar {
    /**
     * Kept in seconds; start receives milliseconds, so the default 600 becomes 600000.
     */
    private static final long DEFAULT_AUDIT_TTL = 10 * 60; // 10 minutes, in seconds
    private ToolbarButton startPauseButton;
    private ToolbarButton stopCloseButton;
    private ToolbarButton clearButton;
    private List<Flow> selectedFlows = new LinkedList<Flow>();
    private FlowConstants flowMessages;
    /**
     * Starts as DISABLED, so the first start/pause click issues a remote start.
     */
    private AuditStatus status = AuditStatus.DISABLED;
    private long auditTTL = DEFAULT_AUDIT_TTL;
    /**
     * Set from a successful start response and sent with stop; null before any start and after
     * stop is issued.
     */
    private List<Integer> activeAuditSessionIds;

    public AuditControlToolbarButtonBar(final Galaxy galaxy, final RemoteMmcServiceAsync mmcService,
            FlowConstants flowMessages, final ErrorPanel errorPanel) {
        this.flowMessages = flowMessages;

        startPauseButton = new ToolbarButton(flowMessages.start());
        stopCloseButton = new ToolbarButton(flowMessages.stop());
        clearButton = new ToolbarButton(flowMessages.clear());

        startPauseButton.setToolTip(flowMessages.flows_Details_Audit_StartBtn());
        startPauseButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                if (isStopped()) {
                    // Seconds are converted to milliseconds here, e.g. a TTL of 30 is sent as
                    // 30000.
                    start(mmcService, getSelectedFlowsPerServer(), errorPanel, (auditTTL * 1000));
                } else if (isStarted()) {
                    pause(mmcService, getSelectedFlowsPerServer(), errorPanel);
                } else if (isPaused()) {
                    continueWhenPaused(mmcService, getSelectedFlowsPerServer(), errorPanel);
                }
            }
        });

        stopCloseButton.setToolTip(flowMessages.flows_Details_Audit_StopBtn());
        stopCloseButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                if (isStarted() || isPaused()) {
                    stop(mmcService, getSelectedFlowsPerServer(), errorPanel);
                } else {
                    // Reached when the status is neither CAPTURING nor PAUSED, such as after
                    // TIME_ELAPSED when the button reads close. No remote call is made; all
                    // selected flows are set to DISABLED locally.
                    onStatusChanged(AuditStatus.DISABLED, extractSuccessful(getSelectedFlowsPerServer(),
                            Collections.<FlowId> emptyList()));
                }
            }
        });
        // All three buttons start disabled; setSelectedFlows, setAuditTtl, reset or a status
        // change enable them.
        stopCloseButton.setEnabled(false);

        clearButton.setToolTip(flowMessages.flows_Details_Audit_ClearBtn());
        clearButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                clear(mmcService, getSelectedFlowsPerServer(), errorPanel);
            }
        });
        clearButton.setEnabled(false);

        startPauseButton.setEnabled(false);

        add(new FillToolItem());
        add(startPauseButton);
        add(stopCloseButton);
        add(clearButton);
    }

    public boolean isPaused() {
        return status == AuditStatus.PAUSED;
    }

    public boolean isStarted() {
        return status == AuditStatus.CAPTURING;
    }

    public boolean isStopped() {
        return status == AuditStatus.DISABLED;
    }

    /**
     * Flattens the per-server lists and removes each failed id. List.remove drops only the first
     * occurrence, so a duplicated id is removed once. Example: {A:[f1,f2], B:[f3]} with failed
     * [f2] gives [f1,f3]. An empty map gives an empty list whatever is in failed.
     */
    protected List<FlowId> extractSuccessful(Map<MuleTargetId, List<FlowId>> flowIdsPerServer, List<FlowId> failed) {
        if (flowIdsPerServer.size() == 0) {
            return Collections.emptyList();
        }

        List<FlowId> all = new LinkedList<FlowId>();
        for (Map.Entry<MuleTargetId, List<FlowId>> entry : flowIdsPerServer.entrySet()) {
            all.addAll(entry.getValue());
        }

        for (FlowId flowId : failed) {
            all.remove(flowId);
        }
        return all;
    }

    protected final void start(final RemoteMmcServiceAsync mmcService,
            final Map<MuleTargetId, List<FlowId>> flowIdsPerServer, final ErrorPanel errorPanel, final long auditTTL) {
        mmcService.startAuditing(flowIdsPerServer, auditTTL, new ToolbarButtonDisablingCallback<AuditStartedResponse>(
                new AbstractCallback<AuditStartedResponse>(errorPanel) {
                    public void onCallSuccess(AuditStartedResponse response) {
                        // Flows that were not captured are reported, but the remaining flows still
                        // move to CAPTURING.
                        if (!response.getFlowsNotCaptured().isEmpty()) {
                            setErrorMessage(UIUtil.getFailureMessage("Failed to start",
                                    response.getFlowsNotCaptured()));
                        }
                        // Stored so that a later stop can name the sessions opened by this start.
                        activeAuditSessionIds = response.getAuditSessionIds();
                        onStatusChanged(AuditStatus.CAPTURING,
                                extractSuccessful(flowIdsPerServer, response.getFlowsNotCaptured()));
                    }
                }, startPauseButton));
    }

    protected final void pause(final RemoteMmcServiceAsync mmcService,
            final Map<MuleTargetId, List<FlowId>> flowIdsPerServer, final ErrorPanel errorPanel) {
        // No remote call is made; every selected flow is marked PAUSED locally.
        onStatusChanged(AuditStatus.PAUSED, extractSuccessful(flowIdsPerServer, Collections.<FlowId> emptyList()));
    }

    protected final void continueWhenPaused(final RemoteMmcServiceAsync mmcService,
            final Map<MuleTargetId, List<FlowId>> flowIdsPerServer, final ErrorPanel errorPanel) {
        // Resumes from PAUSED locally without a remote call.
        onStatusChanged(AuditStatus.CAPTURING, extractSuccessful(flowIdsPerServer, Collections.<FlowId> emptyList()));
    }

    protected final void stop(final RemoteMmcServiceAsync mmcService,
            final Map<MuleTargetId, List<FlowId>> flowIdsPerServer, final ErrorPanel errorPanel) {
        mmcService.stopAuditing(flowIdsPerServer, activeAuditSessionIds, false,
                new ToolbarButtonDisablingCallback<List<FlowId>>(new MultipleResourceCallback<FlowId>(errorPanel,
                        "Failed to stop") {
                    public void onCallSuccess(java.util.List<FlowId> failed) {
                        super.onCallSuccess(failed);
                        // The flows reported as failed keep their previous status; the rest become
                        // DISABLED.
                        onStatusChanged(AuditStatus.DISABLED, extractSuccessful(flowIdsPerServer, failed));
                    }
                }, startPauseButton));
        // Runs right after the call is issued, before any response arrives. The ids have already
        // been passed to stopAuditing.
        activeAuditSessionIds = null;
    }

    protected final void clear(final RemoteMmcServiceAsync mmcService,
            final Map<MuleTargetId, List<FlowId>> flowIdsPerServer, final ErrorPanel errorPanel) {
        mmcService.clearAuditMessages(flowIdsPerServer, new ToolbarButtonDisablingCallback<List<FlowId>>(
                new MultipleResourceCallback<FlowId>(errorPanel, "Failed to stop") {
                    public void onCallSuccess(java.util.List<FlowId> failed) {
                        super.onCallSuccess(failed);
                        // onClear receives only the flows whose messages were cleared, which lets
                        // subclasses refresh them.
                        onClear(extractSuccessful(flowIdsPerServer, failed));
                    }
                }, clearButton));
    }

    /**
     * Stores the status, marks each listed flow, then sets the buttons. For DISABLED only the
     * baseline on the next lines applies, so button labels and the stop and clear enablement stay
     * as they were.
     */
    protected void onStatusChanged(AuditStatus newStatus, List<FlowId> flowIds) {
        this.status = newStatus;
        for (FlowId flowId : flowIds) {
            setFlowStatus(flowId, newStatus);
        }
        // This is the baseline. CAPTURING and PAUSED then force the start button on even for an
        // empty list, and TIME_ELAPSED forces it off.
        startPauseButton.setEnabled(!flowIds.isEmpty());
        if (newStatus == AuditStatus.CAPTURING) {
            stopCloseButton.setEnabled(true);
            stopCloseButton.setText(flowMessages.stop());
            clearButton.setEnabled(true);
            startPauseButton.setEnabled(true);
            // While capturing, the start/pause button reads freeze, and the next click goes to
            // pause.
            startPauseButton.setText(flowMessages.freeze());
        } else if (newStatus == AuditStatus.PAUSED) {
            stopCloseButton.setEnabled(true);
            clearButton.setEnabled(true);
            startPauseButton.setText(flowMessages.continueMsg());
            startPauseButton.setEnabled(true);
        } else if (newStatus == AuditStatus.TIME_ELAPSED) {
            // After the TTL elapses, the stop button becomes close. Clicking it then takes the
            // local DISABLED branch.
            stopCloseButton.setText(flowMessages.close());
            stopCloseButton.setEnabled(true);
            clearButton.setEnabled(true);
            startPauseButton.setEnabled(false);
        }
    }

    protected void onClear(List<FlowId> successful) {
    }

    /**
     * Linear search that updates only the first matching flow. Ids not in the current selection
     * are ignored.
     */
    protected final void setFlowStatus(FlowId flowId, AuditStatus status) {
        for (Flow flow : selectedFlows) {
            if (flow.getFlowId().equals(flowId)) {
                flow.setAuditStatus(status);
                return;
            }
        }
    }

    protected final List<Flow> getSelectedFlows() {
        return selectedFlows;
    }

    public void setSelectedFlows(List<Flow> selectedFlows) {
        // The caller's list is stored as given. Start is enabled only when the list is non-empty
        // and the TTL is not zero.
        this.selectedFlows = selectedFlows;

        startPauseButton.setEnabled(!selectedFlows.isEmpty() && auditTTL != 0L);
    }

    /**
     * Groups flow ids by target, keeping selection order within each target; target order follows
     * the HashMap. An empty selection gives an empty map.
     */
    protected final Map<MuleTargetId, List<FlowId>> getSelectedFlowsPerServer() {
        Map<MuleTargetId, List<FlowId>> selectedFlowsPerServer = new HashMap<MuleTargetId, List<FlowId>>();
        for (Flow flow : getSelectedFlows()) {
            MuleTargetId serverId = flow.getMuleTargetId();
            List<FlowId> flowIds;
            if (selectedFlowsPerServer.containsKey(serverId)) {
                flowIds = selectedFlowsPerServer.get(serverId);
            } else {
                flowIds = new LinkedList<FlowId>();
                selectedFlowsPerServer.put(serverId, flowIds);
            }
            flowIds.add(flow.getFlowId());
        }
        return selectedFlowsPerServer;
    }

    public void reset() {
        // Returns the toolbar to DISABLED without contacting the server. Unlike setSelectedFlows,
        // this check ignores the TTL.
        startPauseButton.setEnabled(!getSelectedFlows().isEmpty());
        stopCloseButton.setEnabled(false);
        clearButton.setEnabled(false);
        startPauseButton.setText(flowMessages.start());
        status = AuditStatus.DISABLED;
    }

    public void setAuditTtl(long auditTtl) {
        this.auditTTL = auditTtl;
        // A TTL of zero keeps start disabled whatever the selection.
        startPauseButton.setEnabled(!selectedFlows.isEmpty() && this.auditTTL != 0L);
    }

    public void fireStop() {
        // Nothing to stop when DISABLED, and a PAUSED audit is left alone.
        if (isStopped() || isPaused()) {
            return;
        }
        // Goes through the stop button's listener. While capturing this issues a remote stop;
        // after TIME_ELAPSED it closes locally.
        stopCloseButton.fireEvent(Events.Select);
    }

    public void fireElapsed() {
        // Marks every selected flow TIME_ELAPSED locally, which disables start and turns stop into
        // close.
        onStatusChanged(AuditStatus.TIME_ELAPSED, extractSuccessful(getSelectedFlowsPerServer(), Collections
                .<FlowId> emptyList()));
    }
}
