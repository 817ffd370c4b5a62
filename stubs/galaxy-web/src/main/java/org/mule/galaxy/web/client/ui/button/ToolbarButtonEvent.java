/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.button;

import com.extjs.gxt.ui.client.event.ButtonEvent;

/**
 * The event a toolbar button fires when it is clicked.
 */
public class ToolbarButtonEvent extends ButtonEvent {

    public ToolbarButtonEvent(ToolbarButton button) {
        super(button);
    }

    public ToolbarButton getToolbarButton() {
        return (ToolbarButton) getButton();
    }
}
