/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Layout;

/**
 * A headerless content panel with padding round its body.
 */
public class PaddedContentPanel extends ContentPanel {

    public PaddedContentPanel() {
        setHeaderVisible(false);
        setBodyBorder(false);
        setBodyStyleName("padded-panel");
    }

    public PaddedContentPanel(Layout layout) {
        this();
        setLayout(layout);
    }

    public PaddedContentPanel(String heading) {
        this();
        setHeaderVisible(true);
        setHeading(heading);
    }

    /** Sets the heading (HTML), as setHeadingHtml does. */
    public void setHeading(String heading) {
        setHeadingHtml(heading);
    }
}
