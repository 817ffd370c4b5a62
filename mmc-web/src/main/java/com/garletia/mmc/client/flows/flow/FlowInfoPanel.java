/*
 * Flow-specific info panel that inherits the shared flow-construct info layout and only swaps in a
 * FlowSummaryPanel as the summary widget, built from the menu panel and flow it is given.
 */
package com.garletia.mmc.client.flows.flow;

import com.google.gwt.user.client.ui.Widget;
import com.garletia.mmc.Flow;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.flows.flowconstruct.FlowConstructInfoPanel;

public class FlowInfoPanel extends FlowConstructInfoPanel {

    public static final String TOKEN = "flow";

    public FlowInfoPanel(FlowMenuPanel menuPanel) {
        super(menuPanel);
    }

    @Override
    protected Widget createSummaryPanel(FlowMenuPanel flowTabPanel,
                                        Flow flow) {
        return new FlowSummaryPanel(flowTabPanel, flow);
    }

}
