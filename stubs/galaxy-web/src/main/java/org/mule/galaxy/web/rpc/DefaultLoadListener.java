/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.event.LoadListener;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * A loader listener that shows a failed load's error in an error panel (and clears old messages when a
 * load starts).
 */
public class DefaultLoadListener extends LoadListener {

    private final ErrorPanel errorPanel;

    public DefaultLoadListener(ErrorPanel errorPanel) {
        this.errorPanel = errorPanel;
    }

    public ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    @Override
    public void loaderLoadException(LoadEvent le) {
        if (errorPanel == null) {
            return;
        }
        Throwable caught = le.exception;
        String message = caught != null && caught.getMessage() != null
                ? caught.getMessage()
                : "Could not load the data" + (caught == null ? "." : ": " + caught.getClass().getName());
        errorPanel.setMessage(message);
    }
}
