package org.mule.galaxy.ee.common.panel;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

/**
 * The body of a dashboard portlet: no header or border of its own (the portlet has them), its content filling it.
 */
public class PortletContentPanel extends ContentPanel {

    public PortletContentPanel() {
        super(new FitLayout());
        setHeaderVisible(false);
        setBorders(false);
        setBodyBorder(false);
        // Auto height lets the panel grow with its content instead of taking a fixed height.
        setAutoHeight(true);
        addStyleName("portlet-content-panel");
    }
}
