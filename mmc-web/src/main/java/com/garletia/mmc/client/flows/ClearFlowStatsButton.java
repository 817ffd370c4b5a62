/*
 * A toolbar button that clears the statistics of a set of flows grouped by their server or cluster
 * target. refreshSelection rebuilds the map of flow ids per target from the caller's selection. It
 * enables the button only when that map holds at least one id. A click fetches an XSRF token and
 * then sends a copy of the map in one clearFlowStatistics call. The second constructor fixes the
 * selection to a single flow and gives the button other text and id.
 */
package com.garletia.mmc.client.flows;

import com.extjs.gxt.ui.client.event.SelectionListener;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.rpc.MultipleResourceCallback;
import org.mule.galaxy.ee.web.rpc.ToolbarButtonDisablingCallback;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * Clears the statistics of the selected flows, on each flow's server or cluster; enabled while some flow is
 * selected, disabled while the call runs.
 */
public class ClearFlowStatsButton extends ToolbarButton {

    /**
     * Holds only targets that have at least one flow id; an empty map means there is nothing to
     * clear and keeps the button disabled.
     */
    private final Map<MuleTargetId, List<FlowId>> selectedFlowIds = new HashMap<MuleTargetId, List<FlowId>>();

    public ClearFlowStatsButton(final RemoteMmcServiceAsync mmcService, final FlowConstants flowConstants,
                                final ErrorPanel errorPanel) {
        super(flowConstants.flows_ClearStatsBtn());
        setId("FLOW_BUTTON_CLEAR_STATS_ID");
        addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                clearStatistics(mmcService, errorPanel);
            }
        });
        // Starts disabled until refreshSelection is given a non-empty selection.
        disable();
    }

    /** The button of one flow's page. */
    public ClearFlowStatsButton(Flow flow, RemoteMmcServiceAsync mmcService, FlowConstants flowConstants,
                                ErrorPanel errorPanel) {
        this(mmcService, flowConstants, errorPanel);
        setText(flowConstants.flows_Details_ClearStatsBtn());
        setId("FLOW_DETAILS_BUTTON_CLEAR_STATS_ID");
        Map<MuleTargetId, List<Flow>> selection = new HashMap<MuleTargetId, List<Flow>>();
        selection.put(flow.getMuleTargetId(), Collections.singletonList(flow));
        // Makes the single flow the whole selection, which also enables the button.
        refreshSelection(selection);
    }

    public void refreshSelection(Map<MuleTargetId, List<Flow>> flows) {
        selectedFlowIds.clear();
        for (Map.Entry<MuleTargetId, List<Flow>> entry : flows.entrySet()) {
            List<FlowId> ids = new ArrayList<FlowId>();
            for (Flow flow : entry.getValue()) {
                ids.add(flow.getFlowId());
            }
            // Targets whose flow list is empty are dropped. For example, {A: [f1, f2], B: []}
            // becomes {A: [id1, id2]}, and the button is enabled.
            if (!ids.isEmpty()) {
                selectedFlowIds.put(entry.getKey(), ids);
            }
        }
        setEnabled(!selectedFlowIds.isEmpty());
    }

    private void clearStatistics(final RemoteMmcServiceAsync mmcService, final ErrorPanel errorPanel) {
        // Copied so that a later refreshSelection, which clears the field, cannot change what this
        // call sends.
        final Map<MuleTargetId, List<FlowId>> flows = new HashMap<MuleTargetId, List<FlowId>>(selectedFlowIds);
        if (flows.isEmpty()) {
            return;
        }
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {
            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) mmcService).setRpcToken(xsrfToken);
                // The outer callback is given this button, and the inner callback gets the error
                // panel and a message prefix for flows whose statistics could not be cleared.
                mmcService.clearFlowStatistics(flows, new ToolbarButtonDisablingCallback<List<FlowId>>(
                    new MultipleResourceCallback<FlowId>(errorPanel, "Could not clear the statistics of"),
                    new ToolbarButton[] {ClearFlowStatsButton.this}));
            }
        });
    }
}
