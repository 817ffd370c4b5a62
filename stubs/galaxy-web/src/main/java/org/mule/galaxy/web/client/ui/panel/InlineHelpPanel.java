/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;

/**
 * A line of help text above a page's content; the optional height (pixels) keeps room for it.
 */
public class InlineHelpPanel extends LayoutContainer {

    public InlineHelpPanel(String text) {
        this(text, -1);
    }

    public InlineHelpPanel(String text, int height) {
        setStyleName("inline-help-panel");
        Html html = new Html(text);
        html.setStyleName("help-text");
        add(html);
        if (height > 0) {
            setHeight(height);
        }
    }
}
