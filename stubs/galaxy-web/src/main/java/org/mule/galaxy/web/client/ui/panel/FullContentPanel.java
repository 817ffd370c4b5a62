/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.ContentPanel;

/**
 * A content panel that takes the full width of the page.
 */
public class FullContentPanel extends ContentPanel {

    public FullContentPanel() {
        addStyleName("x-panel-container-full");
        setBodyBorder(false);
        setAutoWidth(true);
    }

    /** Sets the heading (HTML), as setHeadingHtml does. */
    public void setHeading(String heading) {
        setHeadingHtml(heading);
    }
}
