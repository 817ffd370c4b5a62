/*
 * Toolbar bar tied to a grid of flow beans. It holds the flow control menu and a clear-stats
 * button, and adds each one only when the user has the FLOW_CONTROL permission. refreshSelection
 * groups the selected rows by Mule target. It then disables both controls when nothing is selected
 * or the first flow's HA mode is PASSIVE, and otherwise passes the grouping on to both. The static
 * getSelectedFlowIds turns that grouping into ids and is also used by FlowControlMenu.
 */
package com.garletia.mmc.client.flows;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.HAMode;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.client.util.UIUtil;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.panel.AbstractListPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

public class FlowControlToolbarButtonBar extends AbstractListPanel.GridAwareToolbarButtonBar {

    private final RemoteMmcServiceAsync mmcService;

    private final ErrorPanel errorPanel;
    private final FlowControlMenu flowControlMenu;
    private final ClearFlowStatsButton clearStatsButton;

    public FlowControlToolbarButtonBar(Grid<BeanModel> grid, Galaxy galaxy, RemoteMmcServiceAsync mmcService, FlowConstants flowStrings,
            ErrorPanel errorPanel) {
        super(grid);
        this.mmcService = mmcService;
        this.errorPanel = errorPanel;

        // Both controls are built whatever the permission, so refreshSelection can update them
        // even when they were not added.
        clearStatsButton = new ClearFlowStatsButton(mmcService, flowStrings, errorPanel);
              
        flowControlMenu = new FlowControlMenu(galaxy, mmcService, errorPanel);
        flowControlMenu.setToolTip(flowStrings.flows_ControlServerBtn());
        boolean enableFlowControlMenu = galaxy.hasPermission("FLOW_CONTROL");
        
        if (enableFlowControlMenu)
        {
            ToolbarButton flowControl = new ToolbarButton(flowStrings.controlFlows());
            flowControl.setMenu(flowControlMenu);
            add(flowControl);
        }
        
        if (galaxy.hasPermission("FLOW_CONTROL"))
        {
            add(clearStatsButton);
        }
        
        // Sets the controls' state from the grid's selection at construction.
        refreshSelection();
    }

    protected RemoteMmcServiceAsync getMmcService() {
        return mmcService;
    }

    protected ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    /**
     * Example: selected rows A on t1, B on t2 and C on t1 give {t1: [A, C], t2: [B]}, with each
     * list in selection order.
     */
    protected final Map<MuleTargetId, List<Flow>> getSelectedFlows() {
        Map<MuleTargetId, List<Flow>> selectedFlows = new HashMap<MuleTargetId, List<Flow>>();
        for (BeanModel model : getGrid().getSelectionModel().getSelectedItems()) {
            Flow flow = model.getBean();
            MuleTargetId targetId = flow.getMuleTargetId();
            if (selectedFlows.containsKey(targetId)) {
                selectedFlows.get(targetId).add(flow);
            } else {
                List<Flow> flows = new LinkedList<Flow>();
                flows.add(flow);
                selectedFlows.put(targetId, flows);
            }
        }
        return selectedFlows;
    }

    /**
     * Keeps each key and maps each flow to its FlowId in the same order. An empty input gives an
     * empty map.
     */
    public static final Map<MuleTargetId, List<FlowId>> getSelectedFlowIds(Map<MuleTargetId, List<Flow>> selectedFlows) {
        Map<MuleTargetId, List<FlowId>> selectedFlowIds = new HashMap<MuleTargetId, List<FlowId>>();
        for (Map.Entry<MuleTargetId, List<Flow>> entry : selectedFlows.entrySet()) {
            List<FlowId> flowIds = new ArrayList<FlowId>(entry.getValue().size());
            for (Flow flow : entry.getValue()) {
                flowIds.add(flow.getFlowId());
            }
            selectedFlowIds.put(entry.getKey(), flowIds);
        }
        return selectedFlowIds;
    }

    @Override
    protected void refreshSelection() {
        Map<MuleTargetId, List<Flow>> selectedFlows = getSelectedFlows();
        boolean disabled = true;
        if (selectedFlows.size() > 0) {
            // Only the first flow of the first HashMap entry is checked for HA mode, so the choice
            // depends on the map's iteration order.
            List<Flow> selection = selectedFlows.values().iterator().next();
            HAMode haMode = selection.iterator().next().getHAMode();
            disabled = HAMode.PASSIVE.equals(haMode);
        } 
        
        if (disabled) {
            UIUtil.setToolbarButtonState(flowControlMenu, false);
            clearStatsButton.disable();
        } else {
           // Each control applies its own enabling rules to the same grouping.
           flowControlMenu.refreshSelection(selectedFlows);
           clearStatsButton.refreshSelection(selectedFlows);
        }
    }

    /**
     * Empty hooks taking no arguments.
     */
    public void onSuccessfulStart() {
    };

    public void onSuccessfulPause() {
    };

    public void onSuccessfulStop() {
    };
}
