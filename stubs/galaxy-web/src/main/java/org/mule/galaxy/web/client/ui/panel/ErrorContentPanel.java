/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.user.client.ui.Widget;

/**
 * A box of messages: shown while it holds any, hidden when emptied or closed.
 */
public class ErrorContentPanel extends LayoutContainer {

    public ErrorContentPanel() {
        setStyleName("error-panel");
    }

    public void addMessage(Widget message) {
        add(message);
        show();
        if (isRendered()) {
            layout(true);
        }
    }

    public void removeMessage(Widget message) {
        remove(message);
        if (getItemCount() == 0) {
            hide();
        }
    }

    /** Removes every message and hides the box. */
    public void close() {
        removeAll();
        hide();
    }
}
