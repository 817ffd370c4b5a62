/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Layout;

/**
 * A content panel with the application's plain body style.
 */
public class BasicContentPanel extends ContentPanel {

    public BasicContentPanel() {
        setBodyBorder(false);
        addStyleName("basic-content-panel");
    }

    public BasicContentPanel(Layout layout) {
        this();
        setLayout(layout);
    }

    /** Sets the heading (HTML), as setHeadingHtml does. */
    public void setHeading(String heading) {
        setHeadingHtml(heading);
    }
}
