/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.FlowPanel;

/**
 * A flow panel whose children sit side by side on one line.
 */
public class InlineFlowPanel extends FlowPanel {

    public InlineFlowPanel() {
        setStyleName("inline-flow-panel");
    }
}
